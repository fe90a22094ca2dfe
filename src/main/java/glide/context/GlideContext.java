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
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.engine.h_2;
import com.bumptech.glide.request.d_2;

import java.util.Map;

import image.target.e_2;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class GlideContext extends ContextWrapper {
    /**
     * Fallback that getTranscoder returns when no key matches, so its result is never null.
     */
    @VisibleForTesting static final f_2<?, ?> defaultTranscoder = new GlideRequestBuilder<>();

    private final Registry registry;
    private final e_2 imageViewTargetFactory;
    private final d_2 requestOptionsFactory;
    private final Map<Class<?>, f_2<?, ?>> transcoderRegistry;
    private final h_2 engine;
    private final int logLevel;

    public GlideContext(
            Context context,
            Registry registry,
            e_2 imageViewTargetFactory,
            d_2 defaultRequestListeners,
            Map<Class<?>, f_2<?, ?>> defaultTransitionOptions,
            h_2 engine,
            int logLevel) {
        // Only the application context is kept, so holding this object never retains an Activity
        // passed in.
        super(context.getApplicationContext());
        this.registry = registry;
        this.imageViewTargetFactory = imageViewTargetFactory;
        this.requestOptionsFactory = defaultRequestListeners;
        this.transcoderRegistry = defaultTransitionOptions;
        this.engine = engine;
        this.logLevel = logLevel;
        new Handler(Looper.getMainLooper());
    }

    public <X> m4.h_2<X> buildImageViewTarget(ImageView imageView, Class<X> transcodeClass) {
        return imageViewTargetFactory.a(imageView, transcodeClass);
    }

    public d_2 getRequestOptionsFactory() {
        return requestOptionsFactory;
    }

    // Exact match first, otherwise the last registered supertype wins.
    @SuppressWarnings("unchecked")
    @NonNull
    public <T> f_2<?, T> getTranscoder(Class<T> transcodeClass) {
        f_2<?, T> result = (f_2<?, T>) transcoderRegistry.get(transcodeClass);
        if (result == null) {
            for (Map.Entry<Class<?>, f_2<?, ?>> entry : transcoderRegistry.entrySet()) {
                // Later matches overwrite earlier ones. With keys Drawable and Object, a
                // BitmapDrawable lookup gets whichever the map iterates last, so the result
                // depends on the Map implementation passed in.
                if (entry.getKey().isAssignableFrom(transcodeClass)) {
                    result = (f_2<?, T>) entry.getValue();
                }
            }
        }

        return result == null ? (f_2<?, T>) defaultTranscoder : result;
    }

    public h_2 getEngine() {
        return engine;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public Registry getRegistry() {
        return registry;
    }
}
