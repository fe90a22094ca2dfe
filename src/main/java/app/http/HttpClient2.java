/*
 * Wraps one OkHttp client in a synchronous request helper. The constructor builds the client with
 * fixed timeouts, redirects and retries, then lets a subclass adjust the builder through
 * configureClient before it is built. The get and post variants all go through execute, which runs
 * checkIdentity, adds standard and caller headers, runs the call on the calling thread and passes
 * the outcome to handleResponse. handleResponse reports the HTTP code to the BaseResponse first,
 * then hands over raw (possibly gunzipped) bytes on success or a parsed error body on failure. Any
 * exception that reaches execute becomes code 1001, and the response body is closed in a finally
 * block.
 */
package app.http;

import android.content.Context;

import app.api.BaseResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

import app.util2.Log2;

public class HttpClient2 {
  private static final String TAG = "HttpClient";

  protected Context context;
  protected OkHttpClient client;

  private Charset charset;
  private String userAgent;

  protected HttpClient2(Context context, String userAgent) {
    this.context = context;
    this.userAgent = userAgent;

    // build the configuration first
    OkHttpClient.Builder builder = new OkHttpClient.Builder();

    // All three timeouts are 15 s, and execute blocks the caller's thread for as long as each
    // phase takes.
    builder.connectTimeout(15000L, TimeUnit.MILLISECONDS);
    builder.readTimeout(15000L, TimeUnit.MILLISECONDS);
    builder.writeTimeout(15000L, TimeUnit.MILLISECONDS);

    // configure redirect
    builder.followRedirects(true);
    builder.followSslRedirects(true);
    builder.retryOnConnectionFailure(true);

    // every request goes to the backend that the one setting names, if any
    builder.addInterceptor(new BackendRedirect());

    // The hook runs after the defaults and the interceptor are set, so an override can change any
    // of them; because it is called from the constructor, subclass fields are not yet initialised
    // when it runs.
    configureClient(builder);

    client = builder.build();
    // Fallback charset for parseCharset when the response does not name one.
    charset = Charset.forName("UTF-8");
  }

  /**
   * Uses the Content-Type charset if present, else UTF-8; e.g. "text/html; charset=GBK" yields
   * GBK, while plain "application/json" yields UTF-8.
   */
  private Charset parseCharset(ResponseBody responseBody) {
    MediaType mediaType = responseBody.contentType();
    if (mediaType != null) {
      return mediaType.charset(charset);
    }
    return charset;
  }

  protected void configureClient(OkHttpClient.Builder builder) {
  }

  /**
   * Hook checked before every request; returning false makes execute fail with code 1001 before
   * any network access.
   */
  protected boolean checkIdentity() {
    return true;
  }

  private void execute(String url, RequestBody requestBody, HashMap<String, String> headers,
                       BaseResponse response, boolean useGzip) {
    Response okResponse = null;
    try {
      if (!checkIdentity()) {
        throw new IllegalAccessException("Unable to verify identity");
      }

      Request.Builder builder = new Request.Builder();

      // standard headers
      builder.addHeader("Connection", "close");
      builder.addHeader("User-Agent", this.userAgent);
      // Setting Accept-Encoding by hand turns off OkHttp's transparent gzip handling, which is why
      // handleResponse decompresses gzip bodies itself.
      builder.addHeader("Accept-Encoding", "gzip;q=0.7,compress;q=0,*;q=0.7");

      // extra headers
      if (headers != null) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
          builder.addHeader(entry.getKey(), entry.getValue());
        }
      }

      // Without a body the builder keeps its default GET method.
      if (requestBody != null) {
        builder.post(requestBody);
      }
      builder.url(url);
      Request request = builder.build();

      // Synchronous call, so it must not run on the Android main thread.
      okResponse = client.newCall(request).execute();
      handleResponse(url, okResponse, response, useGzip);
    } catch (Exception ex) {
      // Every failure caught here, whether the identity check, a connection error or an exception
      // thrown out of handleResponse's success path, is reported as code 1001.
      response.handleHttpCode(1001);
      response.isLocalOnly();
      Log2.logWarningWithThrowable(
          TAG, String.format("%s request exception", url), ex);
    } finally {
      // Closing the body releases the connection even when handleResponse did not read it fully.
      if (okResponse != null && okResponse.body() != null) {
        okResponse.body().close();
      }
    }
  }

  protected void handleResponse(String url, Response okResponse, BaseResponse response,
                                boolean useGzip) throws IOException, JSONException {
    // These defaults apply only when okResponse is null, which gives code 0 and the error branch.
    boolean successful = false;
    int code = 0;
    String contentEncoding = null;
    ResponseBody responseBody = null;

    if (okResponse != null) {
      successful = okResponse.isSuccessful();
      code = okResponse.code();
      responseBody = okResponse.body();
      contentEncoding = okResponse.header("Content-Encoding");
    }

    // The code is reported before the body is read, so the response sees it on both paths.
    response.handleHttpCode(code);
    if (successful && responseBody != null) {
      Log2.logVerbose(
          TAG, String.format("Process Response, URL = %s, Code = %s", url, code));

      byte[] bytes;
      // useGzip forces decompression even without a Content-Encoding header; if the body is not
      // gzip, decompressStream returns null and null is passed on as the bytes.
      if (useGzip || "gzip".equals(contentEncoding)) {
        bytes = decompressStream(responseBody.byteStream());
      } else {
        bytes = responseBody.bytes();
      }

      response.handleResponse(bytes, parseCharset(responseBody));
    } else {
      // Error path: the body is read as text and parsed only when the response is cacheable;
      // exceptions here are printed and swallowed, so they never reach the 1001 handler in
      // execute.
      try {
        String responseData = null;
        if (responseBody != null) {
          if ("gzip".equals(contentEncoding)) {
            responseData = new String(decompressStream(responseBody.byteStream()),
                parseCharset(responseBody));
          } else {
            responseData = responseBody.string();
          }
        }

        if (response.isCacheable() && responseData != null) {
          response.parse(responseData);
        } else {
          response.isLocalOnly();
        }
        Log2.logDebug(TAG,
            String.format("Process Response, URL = %s, Code = %s,ErrorMessage = %s",
                url, code, responseData));
      } catch (Exception e) {
        e.printStackTrace();
      }

    }
  }

  /**
   * Reads the whole gzip stream into memory in 8 KB chunks; returns null for a null stream or a
   * decompression error, and closes the given stream otherwise.
   */
  private byte[] decompressStream(InputStream inputStream) {
    GZIPInputStream zipInputStream = null;
    ByteArrayOutputStream outputStream = null;
    byte[] buffer = null;

    if (inputStream == null) {
      return null;
    }

    try {
      zipInputStream = new GZIPInputStream(inputStream);
      outputStream = new ByteArrayOutputStream();

      int readCount;
      byte[] tmp = new byte[8192];

      while ((readCount = zipInputStream.read(tmp)) != -1) {
        outputStream.write(tmp, 0, readCount);
      }

      outputStream.flush();
      buffer = outputStream.toByteArray();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (outputStream != null) {
          outputStream.close();
        }
        if (zipInputStream != null) {
          zipInputStream.close();
        }
        inputStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return buffer;
  }

  /**
   * The GET variants can force gzip, while the POST variants below always pass false and
   * decompress only on a gzip Content-Encoding header.
   */
  public void get(String url, BaseResponse response, boolean useGzip) {
    execute(url, null, null, response, useGzip);
  }

  public void getWithHeaders(String url, HashMap<String, String> headers, BaseResponse response,
                             boolean useGzip) {
    execute(url, null, headers, response, useGzip);
  }

  public void post(String url, RequestBody requestBody, BaseResponse baseResponse) {
    execute(url, requestBody, null, baseResponse, false);
  }

  public void postWithHeaders(String url, RequestBody requestBody, HashMap<String, String> headers,
                              BaseResponse response) {
    execute(url, requestBody, headers, response, false);
  }
}
