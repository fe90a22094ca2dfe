package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

/**
 * The Class of getting the theme colors.
 */
public class ThemeColors {
	
	/**
	 * Calculate color with alpha.
	 *
	 * @param color the flat color.
	 * @param alpha value in [0-255] range.
	 * @return ARGB color with the specified alpha in the combination of alpha and flat color.
	 */
	@ColorInt
	public static int withAlpha(@ColorInt int color, @IntRange(from = 0, to = 255) int alpha) {
		int origAlpha = Color.alpha(color);
		// Scales the color's existing alpha instead of replacing it. With origAlpha 128 and alpha
		// 128, integer division gives 16384 / 255 = 64. With alpha 255, origAlpha is kept.
		alpha = alpha * origAlpha / 255;
		return ColorUtils.setAlphaComponent(color, alpha);
	}
	
	/**
	 * Resolve theme attributes that reference colors and return a flat color.
	 *
	 * @param colorAttr theme attribute id to resolve.
	 * @param defaultColor default color value if the colorAttr not in Theme.
	 * @return resolved flat color or defaultColor if colorAttr could not be resolved.
	 */
	@ColorInt
	public static int resolveColorAttr(@NonNull Context context, @AttrRes int colorAttr, @ColorInt int defaultColor) {
		TypedValue value = MaterialAttributes.resolve(context, colorAttr);
		// The default is returned only when the resolver gives null. Otherwise value.data is
		// returned as it is.
		if (value != null) {
			defaultColor = value.data;
		}
		return defaultColor;
	}
	
	/**
	 * Resolve theme attributes that reference colors and return a flat color.
	 *
	 * @param colorAttr theme attribute id to resolve.
	 * @return resolved flat color.
	 */
	@ColorInt
	public static int resolveColorFromName(Context context, @AttrRes int colorAttr, String compatibleAttr) {
		return MaterialColors.getColor(context, colorAttr, compatibleAttr);
	}
	
	/**
	 * Resolve the theme color of the view.
	 */
	@ColorInt
	public static int resolveViewColor(@NonNull View view, @AttrRes int colorAttr) {
		return MaterialColors.getColor(view, colorAttr);
	}
	
	/**
	 * Resolve the theme color of the view.
	 *
	 * @param defaultColor default color value if the colorAttr not in the view Theme.
	 */
	@ColorInt
	public static int resolveViewColorOr(@NonNull View view, @AttrRes int colorAttr, @ColorInt int defaultColor) {
		// Resolves against the view's context, not through MaterialColors.getColor(view, ...) as
		// resolveViewColor does.
		return resolveColorAttr(view.getContext(), colorAttr, defaultColor);
	}
	
	/**
	 * Composite two potentially translucent colors over each other.
	 *
	 * @param back background color
	 * @param front color to overlay
	 * @return the composite color
	 */
	@ColorInt
	public static int composite(@ColorInt int back, @ColorInt int front) {
		// ColorUtils.compositeColors takes the front color first, so the arguments are swapped
		// here. front is laid over back.
		return ColorUtils.compositeColors(front, back);
	}
	
	/**
	 * Blend two colors using ratio.
	 *
	 * @param ratio the proportion of the color. in the range 0.0 to 1.0, where 0.0 represent
	 * completely transparent and 1.0 complete opaque.
	 */
	@ColorInt
	public static int blendColors(@ColorInt int startColor, @ColorInt int endColor, @FloatRange(from = 0, to = 1) float ratio) {
		// ratio scales endColor's own alpha before compositing it over startColor. An end alpha of
		// 255 with ratio 0.5 gives Math.round(127.5) = 128, and ratio 0 gives alpha 0.
		endColor = ColorUtils.setAlphaComponent(endColor, Math.round(ratio * Color.alpha(endColor)));
		return composite(startColor, endColor);
	}
	
	/**
	 * Return a color-int from two theme colors using ratio.
	 *
	 * @param startAttr theme attribute id to resolve the start color.
	 * @param endAttr theme attribute id to resolve the end color.
	 * @param ratio the proportion of the color. in the range 0.0 to 1.0, where 0.0 represent
	 * completely transparent and 1.0 complete opaque.
	 */
	@ColorInt
	public static int blendViewColors(@NonNull View view, @AttrRes int startAttr, @AttrRes int endAttr, @FloatRange(from = 0, to = 1) float ratio) {
		// Both colors come from the same view's theme.
		int startColor = resolveViewColor(view, startAttr);
		int endColor = resolveViewColor(view, endAttr);
		return blendColors(startColor, endColor, ratio);
	}
	
}
