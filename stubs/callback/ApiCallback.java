package callback;

import org.json.JSONObject;

/**
 * Stand-in for the device cloud SDK's request callback: the answer of a request that succeeded, an
 * answer whose "meta" reports a failure, or a transport failure with its code and reason.
 */
public interface ApiCallback {
    void onSuccess(JSONObject response);

    void onErrorResponse(JSONObject response);

    void onError(int errorCode, String reason);
}
