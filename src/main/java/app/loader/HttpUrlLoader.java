package app.loader;

import a4.g_2;
import a4.m_2;
import a4.n_2;
import a4.o_2;
import a4.r_2;

import androidx.annotation.Nullable;

import java.io.InputStream;

import u3.h_2;

public class HttpUrlLoader implements n_2<g_2, InputStream> {
    /**
     * An integer option with the timeout that is handed to the fetcher.
     *
     * <p> Defaults to 2500.
     */
    public static final t3.c_2<Integer> TIMEOUT =
            t3.c_2.f("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout",
                    2500);

    /**
     * A {@link m_2} that maps a {@link g_2} to an equal instance seen before.
     */
    @Nullable
    private final m_2<g_2, g_2> modelCache;

    public HttpUrlLoader(m_2<g_2, g_2> modelCache) {
        this.modelCache = modelCache;
    }

    /**
     * Width and height are passed as 0 to both cache calls, so the requested size never affects
     * which cached model is reused or stored.
     */
    @Override
    public a_2<InputStream> b(g_2 model, int width, int height, t3.d_2 options) {
        // Use the cached equal model if there is one, else cache this one
        if (modelCache != null) {
            g_2 cached = modelCache.a(model, 0, 0);
            if (cached == null) {
                modelCache.b(model, 0, 0, model);
            } else {
                model = cached;
            }
        }
        // The timeout is read from the options on each request, so each load can use its own
        // value.
        int timeout = options.c(TIMEOUT);
        return new a_2<>(model, new h_2(model, timeout));
    }

    @Override
    public boolean a(g_2 model) {
        // handles all models
        return true;
    }

    /**
     * The default factory for {@link HttpUrlLoader}.
     */
    public static class Factory implements o_2<g_2, InputStream> {
        /**
         * This cache belongs to the factory and is shared by every loader it builds.
         */
        private final m_2<g_2, g_2> modelCache = new m_2<>(500);

        @Override
        public n_2<g_2, InputStream> b(r_2 multiFactory) {
            return new HttpUrlLoader(modelCache);
        }
    }
}
