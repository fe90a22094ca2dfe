/*
 * Extracts the timeId string. A missing or empty value sets EMPTY_RESPONSE instead of SUCCESS, and
 * getTimeId then returns that null or empty value.
 */
package app.api;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeIdResponse extends BaseResponse {
    private String timeId;

    @Override
    public void parse(String jsonString) throws JSONException {
        JSONObject j = new JSONObject(jsonString);
        // The null fallback makes an absent key yield null rather than a default string.
        timeId = j.optString("timeId", null);
        if (TextUtils.isEmpty(timeId)) {
            status = EMPTY_RESPONSE;
        }
        else {
            status = BaseResponse.SUCCESS;
        }
    }

    public String getTimeId() {
        return timeId;
    }



}
