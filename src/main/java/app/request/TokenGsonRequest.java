/*
 * Volley request typed by T that holds a caller-supplied body, header map, parameter map and token
 * provider; each one replaces the superclass default only when it is non-null. The body is sent as
 * bytes, the header map is topped up with the map that RestManager.g returns for the token
 * provider, and a value passed to f goes unchanged to the success listener.
 */
package app.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.google.gson.Gson;
import com.philips.platform.appinfra.rest.RestManager;
import com.philips.platform.appinfra.rest.TokenProviderInterface;

import java.util.HashMap;
import java.util.Map;

public class TokenGsonRequest<T> extends Request<T> {


    private final Gson gson = new Gson();
    private final Class<T> clazz;
    private Map<String, String> params;
    private Map<String, String> headers;
    private final Response.Listener<T> listener;
    private String body;
    private TokenProviderInterface tokenProvider;

    /**
     * @param url URL of the request to make
     * @param headers Map of request headers
     */
    public TokenGsonRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener,
                            Response.ErrorListener errorListener, Map<String, String> headers,
                            Map<String, String> params ,TokenProviderInterface tokenProvider, String body) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.tokenProvider = tokenProvider;
        this.headers = headers;
        this.params = params;
        this.listener = listener;
        // VolleyLog.b is static, so clearing it here applies across the whole process, not just to
        // this instance.
        VolleyLog.b =false;
        this.body = body;
    }

    @Override
    protected void f(T response) {
        listener.d(response);
    }

    @Override
    public byte[] r() throws AuthFailureError {
        // getBytes without a charset encodes with the platform default charset, so non-ASCII body
        // text depends on the device setting. A null body leaves the superclass result in place.
        if (body != null) {
            return body.getBytes();
        }
        return super.r();
    }

    @Override
    public Map<String, String> v() throws AuthFailureError {
        if (headers != null) {
            if (tokenProvider != null) {
                // putAll writes into the caller's own map, so provider entries overwrite headers
                // with the same name and are merged again on every call. With a null headers map
                // the provider is never consulted.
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

    // Response parsing is not implemented for this request type.
    @Override
    protected Response O(NetworkResponse response) {
        throw new AbstractMethodError();
    }

}
