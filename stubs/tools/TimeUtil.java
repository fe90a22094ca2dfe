package tools;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the device-cloud SDK's helpers that read an appliance's setup answer. */
public final class TimeUtil {
    private TimeUtil() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** The "code" of an answer such as {"code":100,"data":{...}}; -1 when there is none. */
    public static int parseCode(String answer) {
        try {
            return new JSONObject(answer).optInt("code", -1);
        } catch (JSONException e) {
            return -1;
        }
    }
}
