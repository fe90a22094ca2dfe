/*
 * Application-scoped context that holds the shared image-loading pieces (registry, view-target
 * factory, default request options, per-class transition options, engine and log level) and hands
 * them out through getters. Its one piece of logic is getTranscoder, which picks TransitionOptions
 * for a result class by exact key, then by assignable supertype, then a shared default.
 */
package glide.context;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.bumptech.glide.Registry;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.engine.Engine;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.ImageViewTargetFactory;
import com.bumptech.glide.request.target.ViewTarget;

import java.util.Map;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class GlideContext extends ContextWrapper {
    /**
     * Shared fallback returned by getTranscoder when no registered key matches; the same instance
     * serves every unmatched class.
     */
    @VisibleForTesting static final TransitionOptions<?, ?> defaultTranscoder = new GlideRequestBuilder<>();

    private final Registry registry;
    private final ImageViewTargetFactory imageViewTargetFactory;
    private final RequestOptions requestOptionsFactory;
    /**
     * Keyed by result class and only read, by getTranscoder, within this class.
     */
    private final Map<Class<?>, TransitionOptions<?, ?>> transcoderRegistry;
    private final Engine engine;
    private final int logLevel;

    public GlideContext(
            Context context,
            Registry registry,
            ImageViewTargetFactory imageViewTargetFactory,
            RequestOptions defaultRequestOptions,
            Map<Class<?>, TransitionOptions<?, ?>> defaultTransitionOptions,
            Engine engine,
            int logLevel) {
        // Wraps the application context instead of the one passed in, so an Activity given here is
        // not kept alive by this object.
        super(context.getApplicationContext());
        this.registry = registry;
        this.imageViewTargetFactory = imageViewTargetFactory;
        this.requestOptionsFactory = defaultRequestOptions;
        this.transcoderRegistry = defaultTransitionOptions;
        this.engine = engine;
        this.logLevel = logLevel;
        new Handler(Looper.getMainLooper());
    }

    public <X> ViewTarget<ImageView, X> buildImageViewTarget(ImageView imageView, Class<X> transcodeClass) {
        return imageViewTargetFactory.buildTarget(imageView, transcodeClass);
    }

    public RequestOptions getRequestOptionsFactory() {
        return requestOptionsFactory;
    }

    // Exact match first, otherwise the last registered supertype wins.
    @SuppressWarnings("unchecked")
    @NonNull
    public <T> TransitionOptions<?, T> getTranscoder(Class<T> transcodeClass) {
        TransitionOptions<?, T> result = (TransitionOptions<?, T>) transcoderRegistry.get(transcodeClass);
        if (result == null) {
            for (Map.Entry<Class<?>, TransitionOptions<?, ?>> entry : transcoderRegistry.entrySet()) {
                // isAssignableFrom matches keys that are the class itself or a supertype; with no
                // break a later match overwrites an earlier one, so the winner follows the map's
                // iteration order, e.g. when both Object and Drawable keys match BitmapDrawable.
                if (entry.getKey().isAssignableFrom(transcodeClass)) {
                    result = (TransitionOptions<?, T>) entry.getValue();
                }
            }
        }

        // A miss falls back to the shared default, so callers never get null.
        return result == null ? (TransitionOptions<?, T>) defaultTranscoder : result;
    }

    public Engine getEngine() {
        return engine;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public Registry getRegistry() {
        return registry;
    }
}
