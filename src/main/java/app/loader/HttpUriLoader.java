/*
 * Lets Glide load http and https Uris by turning each Uri into a GlideUrl and passing it to the
 * loader that the registry supplies for GlideUrl to InputStream. Factory.build asks the
 * MultiModelLoaderFactory for that delegate, so the actual fetching depends on whatever loader is
 * registered there.
 */
package app.loader;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoader.LoadData;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import android.net.Uri;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Handles http and https Uris by turning them into {@link GlideUrl} models for a delegate loader.
 */
public class HttpUriLoader implements ModelLoader<Uri, InputStream> {

    /**
     * The check in handles is an exact, case-sensitive set lookup. A Uri whose scheme is "HTTP" is
     * rejected, and so is a Uri with no scheme, which gives null.
     */
    private static final Set<String> SCHEMES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("http", "https")));

    private final ModelLoader<GlideUrl, InputStream> delegate;

    public HttpUriLoader(ModelLoader<GlideUrl, InputStream> delegate) {
        this.delegate = delegate;
    }

    @Override
    public LoadData<InputStream> buildLoadData(Uri uri, int width, int height, Options options) {
        // Width, height and options pass through unchanged; only the model type changes.
        return delegate.buildLoadData(new GlideUrl(uri.toString()), width, height, options);
    }

    @Override
    public boolean handles(Uri uri) {
        return SCHEMES.contains(uri.getScheme());
    }

    /**
     * Factory for making {@link HttpUriLoader} that maps Uris to
     * {@link InputStream}s.
     */
    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {
        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new HttpUriLoader(multiFactory.build(GlideUrl.class, InputStream.class));
        }

        @Override
        public void teardown() {
        }
    }
}
