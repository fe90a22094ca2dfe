/*
 * Parses only the error field into status; a missing key gives 0.
 */
package app.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCodeResponse extends BaseResponse {

	// Example: {"error": <code>}
	@Override
	public void parse(String jsonData) throws JSONException {
		final JSONObject json = new JSONObject(jsonData);
		status = json.optInt("error");
	}
	
}
