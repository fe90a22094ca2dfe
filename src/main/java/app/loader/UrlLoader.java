package app.loader;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoader.LoadData;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;
import java.net.URL;

/**
 * A wrapper for loading data from a {@link URL} as an {@link InputStream}.
 */
public class UrlLoader implements ModelLoader<URL, InputStream> {
    private final ModelLoader<GlideUrl, InputStream> delegate;

    public UrlLoader(ModelLoader<GlideUrl, InputStream> delegate) {
        this.delegate = delegate;
    }

    @Override
    public LoadData<InputStream> buildLoadData(URL url, int width, int height, Options options) {
        // Each call wraps the URL in a new GlideUrl. Size and options pass through untouched.
        return delegate.buildLoadData(new GlideUrl(url), width, height, options);
    }

    @Override
    public boolean handles(URL url) {
        // handles all URL models
        return true;
    }

    /**
     * A new UrlLoader is built on each call, with its own delegate lookup.
     */
    public static class Factory implements ModelLoaderFactory<URL, InputStream> {
        @Override
        public ModelLoader<URL, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new UrlLoader(multiFactory.build(GlideUrl.class, InputStream.class));
        }

        @Override
        public void teardown() {
        }
    }
}
