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
        HttpUrl base = HttpUrl.parse(System.getProperty(PROPERTY, ""));
        if (base != null) {
            HttpUrl url = request.url().newBuilder()
                    .scheme(base.scheme())
                    .host(base.host())
                    .port(base.port())
                    .build();
            request = request.newBuilder().url(url).build();
        }
        return chain.proceed(request);
    }
}
