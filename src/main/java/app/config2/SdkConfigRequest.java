/*
 * Request type that overrides BaseRequest's API version with "5.0.0" and builds its action JSON
 * from "sdkConfig" and "obtain".
 */
package app.config2;

import org.json.JSONException;
import org.json.JSONObject;

import app.request.BaseRequest;

public final class SdkConfigRequest extends BaseRequest {

    @Override
    protected final String getApiVersion() {
        return "5.0.0";
    }

    @Override
    protected final JSONObject getActionJson() throws JSONException {
        return buildAction("sdkConfig", "obtain");
    }

}
