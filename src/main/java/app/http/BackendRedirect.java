package app.http;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's one backend setting. When the system property "airindex.backend" holds a base URL
 * (the stand-in server in stubs/backend sets it to http://127.0.0.1:port), every request sent
 * through the app's OkHttp clients goes to that server instead of the host it names, keeping its
 * path and query. Without the property requests go where they name.
 */
public class BackendRedirect implements Interceptor {
    public static final String PROPERTY = "airindex.backend";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        return chain.proceed(request.newBuilder().url(redirect(request.url())).build());
    }

    /** A page URL the app opens itself (web screens), sent where the setting says; others unchanged. */
    public static String redirect(String url) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        return parsed == null ? url : redirect(parsed).toString();
    }

    private static HttpUrl redirect(HttpUrl url) {
        HttpUrl base = HttpUrl.parse(System.getProperty(PROPERTY, ""));
        if (base == null) return url;
        return url.newBuilder()
                .scheme(base.scheme())
                .host(base.host())
                .port(base.port())
                .build();
    }
}
