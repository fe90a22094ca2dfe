/*
 * Two static drawable helpers: setting a RippleDrawable's radius across API levels, and turning a
 * tint list plus blend mode into a color filter that matches the drawable's current state.
 */
package ui.compat;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helpers for setting a {@link android.graphics.drawable.RippleDrawable} radius and building tint filters.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class RippleCompat {

    /**
     * On M and later the public setRadius is used; below that, setMaxRadius is found by reflection
     * and any failure to find or invoke it is rethrown as IllegalStateException, not ignored.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setRippleRadius(@Nullable RippleDrawable rippleDrawable, int radius) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rippleDrawable.setRadius(radius);
        } else {
            try {
                //noinspection JavaReflectionMemberAccess
                Method setMaxRadiusMethod = RippleDrawable.class.getDeclaredMethod(
                        "setMaxRadius", int.class);

                setMaxRadiusMethod.invoke(rippleDrawable, radius);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                throw new IllegalStateException("Couldn't set RippleDrawable radius", e);
            }
        }
    }

    @Nullable
    public static PorterDuffColorFilter createTintFilter(@NonNull Drawable drawable,
                                                         @Nullable ColorStateList tint,
                                                         @Nullable PorterDuff.Mode tintMode) {
        // Either part missing means no filter, which a caller can use to clear tinting.
        if (tint == null || tintMode == null) {
            return null;
        }

        // The color is picked for the drawable's current state array; with no matching state and
        // no default, it is transparent, e.g. a list holding only a pressed color gives
        // transparent for an unpressed drawable.
        int color = tint.getColorForState(drawable.getState(), Color.TRANSPARENT);
        return new PorterDuffColorFilter(color, tintMode);
    }
}
