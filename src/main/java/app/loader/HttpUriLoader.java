package app.loader;

import a4.g_2;
import a4.n_2;
import a4.o_2;
import a4.r_2;

import android.net.Uri;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Handles http and https Uris by turning them into {@link g_2} models for a delegate loader.
 */
public class HttpUriLoader implements n_2<Uri, InputStream> {

    /**
     * The lookup is case-sensitive, so a scheme in upper case is not accepted, and a Uri with no
     * scheme is rejected as well.
     */
    private static final Set<String> SCHEMES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("http", "https")));

    private final n_2<g_2, InputStream> delegate;

    public HttpUriLoader(n_2<g_2, InputStream> delegate) {
        this.delegate = delegate;
    }

    @Override
    public a_2<InputStream> b(Uri uri, int width, int height, t3.d_2 options) {
        // Only the Uri is converted, to its string form. Size and options reach the delegate
        // unchanged.
        return delegate.b(new g_2(uri.toString()), width, height, options);
    }

    @Override
    public boolean a(Uri uri) {
        return SCHEMES.contains(uri.getScheme());
    }

    /**
     * Factory for making {@link HttpUriLoader} that maps Uris to
     * {@link InputStream}s.
     */
    public static class Factory implements o_2<Uri, InputStream> {
        @Override
        public n_2<Uri, InputStream> b(r_2 multiFactory) {
            // A new loader is built on each call, with its delegate fetched by model class and
            // data class.
            return new HttpUriLoader(multiFactory.d(g_2.class, InputStream.class));
        }
    }
}
