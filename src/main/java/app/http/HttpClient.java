package app.http;

import android.content.Context;

import app.api.BaseResponse;

import java.util.HashMap;

import okhttp3.RequestBody;

/**
 * The API client's HTTP client: requests with the client's own headers, and plain ones.
 */
public class HttpClient extends HttpClient2 {

    public HttpClient(Context context, String userAgent) {
        super(context, userAgent);
    }

    public void get(String url, HashMap<String, String> headers, BaseResponse response, boolean useGzip) {
        getWithHeaders(url, headers, response, useGzip);
    }

    public void post(String url, RequestBody requestBody, HashMap<String, String> headers, BaseResponse response) {
        postWithHeaders(url, requestBody, headers, response);
    }

    /**
     * Fetches the url as given, without the API headers.
     */
    public void getRaw(String url, BaseResponse response, boolean useGzip) {
        get(url, response, useGzip);
    }
}
