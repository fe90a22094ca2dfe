/*
 * StringRequest variant whose x() returns the caller's parameter map when one was given, and
 * otherwise the superclass result. The constructor stores the header and parameter maps and clears
 * the static VolleyLog.b flag.
 */
package app.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.philips.platform.appinfra.rest.TokenProviderInterface;

import java.util.Map;

public class TokenStringRequest extends StringRequest {

    private Map<String, String> headers;
    private Map<String, String> params;



    public TokenStringRequest(int method, String url, Response.Listener<String> listener,
                              Response.ErrorListener errorListener, Map<String, String> headers,
                              Map<String, String> params, TokenProviderInterface tokenProvider) {
        super(method, url, listener, errorListener);
        this.headers = headers;
        this.params = params;
        VolleyLog.b =false;
    }


    @Override
    protected Map<String, String> x() throws AuthFailureError {
        // A non-null but empty map is still returned as is, replacing rather than merging with the
        // superclass parameters.
        if (params != null)
            return params;
        return super.x();
    }
}
