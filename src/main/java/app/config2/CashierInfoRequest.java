/*
 * Request type that gives BaseRequest an action JSON built by buildAction from "cashier" and
 * "main".
 */
package app.config2;

import org.json.JSONException;
import org.json.JSONObject;

import app.request.BaseRequest;

public final class CashierInfoRequest extends BaseRequest {
    @Override
    protected final JSONObject getActionJson() throws JSONException {
        return buildAction( "cashier", "main");
    }
}
