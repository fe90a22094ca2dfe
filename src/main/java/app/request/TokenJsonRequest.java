/*
 * JSON-object Volley request that lets callers override the header and parameter maps, and adds
 * the entries RestManager.g returns for a token provider into the headers. The first constructor
 * takes an explicit URL plus these maps. The second builds its URL with ServiceIDUrlFormatting.a
 * and sets none of them, so its v() and x() calls fall through to the superclass.
 */
package app.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.philips.platform.appinfra.rest.RestManager;
import com.philips.platform.appinfra.rest.ServiceIDUrlFormatting;
import com.philips.platform.appinfra.rest.TokenProviderInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TokenJsonRequest extends JsonObjectRequest {


    private Map<String, String> params;
    private Map<String, String> headers;

    private TokenProviderInterface tokenProvider;
    /**
     * Creates a new request.
     *
     * @param method
     *            the HTTP method to use
     * @param url
     *            URL to fetch the JSON at
     * @param jsonRequest
     *            A {@link JSONObject} to post with the request.
     * @param listener
     *            Listener to receive the JSON response
     * @param errorListener
     *            Error listener
     */
    public TokenJsonRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
                            Map<String, String> headers, Map<String, String> params, TokenProviderInterface tokenProvider) {
        super( method, url, jsonRequest,  listener, errorListener );
        VolleyLog.b = false;
        this.tokenProvider = tokenProvider;
        this.headers = headers;
        this.params = params;
    }

    @Override
    public Map<String, String> v() throws AuthFailureError {

        // Headers are returned only when a map was supplied. The provider's entries are written
        // into that caller-owned map, so repeated calls merge them again and provider values win
        // on name clashes. Without a map, the token provider is ignored.
        if (headers != null) {
            if (tokenProvider != null) {
                HashMap<String, String> addHeaders = RestManager.g(tokenProvider);
                headers.putAll(addHeaders);
            }
            return headers;
        }
        return super.v();
    }


    @Override
    protected Map<String, String> x() throws AuthFailureError {
        if (params != null)
            return params;
        return super.x();
    }


    public TokenJsonRequest(int method, String rawPath,
                            ServiceIDUrlFormatting.SERVICEPREFERENCE servicepreference, String locale, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener) {
        // headers, params and tokenProvider stay null for requests built here, so header and
        // parameter lookups always defer to JsonObjectRequest.
        super(method, ServiceIDUrlFormatting.a(rawPath, servicepreference, locale), jsonRequest,  listener, errorListener );
        VolleyLog.b =false;
    }
}
