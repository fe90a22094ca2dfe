package app.loader;

import a4.g_2;
import a4.n_2;
import a4.o_2;
import a4.r_2;

import java.io.InputStream;
import java.net.URL;

/**
 * A wrapper for loading data from a {@link URL} as an {@link InputStream}.
 */
public class UrlLoader implements n_2<URL, InputStream> {
    private final n_2<g_2, InputStream> delegate;

    public UrlLoader(n_2<g_2, InputStream> delegate) {
        this.delegate = delegate;
    }

    @Override
    public a_2<InputStream> b(URL url, int width, int height, t3.d_2 options) {
        // Each call wraps the URL in a new g_2. Size and options pass through untouched.
        return delegate.b(new g_2(url), width, height, options);
    }

    @Override
    public boolean a(URL url) {
        // handles all URL models
        return true;
    }

    /**
     * A new UrlLoader is built on each call, with its own delegate lookup.
     */
    public static class Factory implements o_2<URL, InputStream> {
        @Override
        public n_2<URL, InputStream> b(r_2 multiFactory) {
            return new UrlLoader(multiFactory.d(g_2.class, InputStream.class));
        }
    }
}
