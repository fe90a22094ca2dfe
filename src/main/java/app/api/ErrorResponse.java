/*
 * Reads an error body whose integer error_num becomes the status directly; a missing field gives
 * 0, which counts as SUCCESS.
 */
package app.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorResponse extends BaseResponse {

    @Override
    public void parse(String jsonString) throws JSONException {
        JSONObject j = new JSONObject(jsonString);
        status = j.optInt("error_num");
    }

}
