package glide.legacy;

import android.content.Context;

import com.bumptech.glide.Registry;

/**
 * Deprecated hook for modules that adjust Glide options and register components.
 */
@Deprecated
public interface LegacyGlideModule {
    void applyOptions(Context context, com.bumptech.glide.c_2 builder);

    void registerComponents(Context context, com.bumptech.glide.b_2 glide, Registry registry);
}
