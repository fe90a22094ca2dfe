/*
 * Abstract base for parsed API responses. A subclass supplies parse, and callers pass the raw body
 * to handleResponse and the HTTP code to handleHttpCode. Both of these write the shared status
 * field that isSuccess and getStatus report. Status starts at 1001, which matches none of the
 * named constants, so a response that is never parsed or never marked successful does not count as
 * a success.
 */
package app.api;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;

import org.json.JSONException;

import app.util2.ViewUtils;
import app.util2.Log2;

public abstract class BaseResponse {
    public static final int SUCCESS = 0;
    public static final int PARSE_ERROR = 1000;
    public static final int EMPTY_RESPONSE = 1002; // response content is empty
    public static final int REQUEST_NOT_MODIFIED = 1003;
    public static final int WRONG_HTTP_CODE = 1004;

    protected int status = 1001;

    public abstract void parse(String jsonString) throws JSONException;

    public final boolean isSuccess() {
        return status==SUCCESS;
    }

    public void handleResponse(byte[] body, Charset charset) {
        String logTag = getClass().getSimpleName();
        try {
            if (ViewUtils.isEmpty(body)) {
                setStatus(EMPTY_RESPONSE);
                Log2.logDebug(logTag, "Response content is empty");
            }
            else {
                // Any exception thrown while decoding or inside parse lands in the catch below and
                // sets PARSE_ERROR. This overrides whatever status parse had already set.
                parse(new String(body, charset));
            }
        }
        catch (Exception e) {
            setStatus(PARSE_ERROR);
            e.printStackTrace();
        }
    }

    public void handleHttpCode(int code) {
        // A 2xx code and code 0 leave status as parse left it, and 304 maps to
        // REQUEST_NOT_MODIFIED. Calling this after handleResponse can therefore turn a parsed
        // SUCCESS into a failure status.
        if (code >=200 && code <300) {
            // status not changed, success code
        }
        else {
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                status = REQUEST_NOT_MODIFIED;
            }
            else if(code != 0){
                status = WRONG_HTTP_CODE;  // not success http code
            }
        }
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isCacheable() {
        return false;
    }

    public boolean isLocalOnly() {
        return false;
    }

    public void reset() {}
}
