/*
 * Callback contract for setting up Glide: one method adjusts GlideBuilder options and the other
 * registers components on the Glide Registry.
 */
package glide.legacy;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;

@Deprecated
public interface LegacyGlideModule {
    void applyOptions(Context context, GlideBuilder builder);

    void registerComponents(Context context, Glide glide, Registry registry);
}
