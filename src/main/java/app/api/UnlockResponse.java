package app.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the unlock call: error_num 0 unlocks, 1 and 2 carry a message to show.
 */
public class UnlockResponse extends BaseResponse {
    private String message;

    @Override
    public void parse(String jsonString) throws JSONException {
        JSONObject j = new JSONObject(jsonString);
        status = j.optInt("error_num");
        message = j.optString("message");
    }

    public String getMessage() {
        return message;
    }
}
