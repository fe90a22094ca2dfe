/*
 * Reads the required price string; getString throws JSONException when price is missing, so status
 * is then left unset.
 */
package app.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PriceResponse extends BaseResponse {

	public String price;
	
	@Override
	public void parse(String jsonData) throws JSONException {
		final JSONObject json = new JSONObject(jsonData);
		price = json.getString("price");
		status = SUCCESS;
	}

}
