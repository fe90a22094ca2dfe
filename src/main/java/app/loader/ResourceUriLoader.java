package app.loader;

import a4.n_2;
import a4.o_2;
import a4.r_2;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

/**
 * Loads {@link InputStream}s for the Uris that {@link v3.b_2} accepts, only for the sizes
 * that {@link v3.b_2} allows.
 */
public class ResourceUriLoader implements n_2<Uri, InputStream> {
    public final Context context;

    public ResourceUriLoader(Context context) {
        // The loader keeps the application context so it does not hold a short-lived context
        // alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public a_2<InputStream> b(Uri uri, int width, int height, t3.d_2 options) {
        // Returns null when v3.b_2.d rejects the size, so this loader offers no data for that
        // request.
        if (v3.b_2.d(width, height)) {
            return new a_2<>(new o4.b_2(uri), v3.c_2.e(context, uri));
        } else {
            return null;
        }
    }

    @Override
    public boolean a(Uri model) {
        return v3.b_2.a(model);
    }

    /**
     * Factory for making {@link ResourceUriLoader}s.
     */
    public static class Factory implements o_2<Uri, InputStream> {
        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public n_2<Uri, InputStream> b(r_2 multiFactory) {
            return new ResourceUriLoader(context);
        }
    }
}
