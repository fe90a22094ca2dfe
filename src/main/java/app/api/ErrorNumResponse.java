/*
 * Sets status from the error_num field alone; a missing key gives 0.
 */
package app.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorNumResponse extends BaseResponse {

    @Override
    public void parse(String jsonData) throws JSONException {
        final JSONObject json = new JSONObject(jsonData);
        status = json.optInt("error_num");
    }
}
