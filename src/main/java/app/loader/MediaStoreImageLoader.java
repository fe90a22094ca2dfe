package app.loader;

import a4.n_2;
import a4.o_2;
import a4.r_2;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.bitmap.h_2;

import java.io.InputStream;

/**
 * Loads {@link InputStream}s for the Uris that {@link v3.b_2} accepts, only for the sizes
 * that {@link v3.b_2} allows and when the option {@link h_2#c} is -1.
 */
public class MediaStoreImageLoader implements n_2<Uri, InputStream> {
    private final Context context;

    MediaStoreImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns true only when the option is present and equals -1. The null check runs first, so
     * unboxing cannot throw, and a missing option counts as false.
     */
    private boolean isTimeoutUnset(t3.d_2 options) {
        Long value = options.c(h_2.c);
        return value != null && value == -1;
    }

    @Nullable
    @Override
    public a_2<InputStream> b(Uri uri, int width, int height, t3.d_2 options) {
        // Both the size check and the option check must pass; otherwise null is returned.
        if (v3.b_2.d(width, height) && isTimeoutUnset(options)) {
            return new a_2<>(new o4.b_2(uri), v3.c_2.g(context, uri));
        } else {
            return null;
        }
    }

    @Override
    public boolean a(Uri uri) {
        return v3.b_2.c(uri);
    }

    /**
     * Factory for making {@link MediaStoreImageLoader}s.
     */
    public static class Factory implements o_2<Uri, InputStream> {
        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public n_2<Uri, InputStream> b(r_2 multiFactory) {
            return new MediaStoreImageLoader(context);
        }
    }
}
