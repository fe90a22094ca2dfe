package io.bravotia.philips.model;

import org.json.JSONObject;

/**
 * The purifier account's credentials (the signed-in user of the purifier cloud).
 */
public class PhilipsUser {
    public String userId;
    public String accessToken;

    /** Reads the user from a token answer: {"data": {"enduser_id", "access_token"}}. */
    public void parse(JSONObject response) {
        JSONObject data = response.optJSONObject("data");
        if (data == null) return;
        userId = data.optString("enduser_id", null);
        accessToken = data.optString("access_token", null);
    }
}
