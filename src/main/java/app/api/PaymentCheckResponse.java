package app.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the payment check: whether the app token has paid.
 */
public class PaymentCheckResponse extends BaseResponse {
    private boolean paid;

    @Override
    public void parse(String jsonString) throws JSONException {
        JSONObject j = new JSONObject(jsonString);
        status = j.optInt("error_num");
        paid = j.optBoolean("paid");
    }

    /**
     * False unless the server answered and said paid.
     */
    public boolean isPaid() {
        return isSuccess() && paid;
    }
}
