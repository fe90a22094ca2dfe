package app.theme2;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.google.android.material.R;

import androidx.appcompat.view.ContextThemeWrapper;

/**
 * Wraps a context with the materialThemeOverlay of a widget.
 */
public class ThemeOverlayHelper {

	/**
	 * Index 0 is android:theme and index 1 is the app theme. The order matters for
	 * readThemeResource.
	 */
	private static final int[] themeAttrs = {android.R.attr.theme, R.attr.theme};

	/**
	 * Return the android:theme or, if that is not set, the app theme of the given AttributeSet;
	 * if neither attribute is set return 0.
	 *
	 * @param context The Context the view is running in, through which it can
	 *             access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * @return The theme resource identifier
	 */
	@StyleRes
	private static int readThemeResource(
			@NonNull Context context, AttributeSet attrs) {
		TypedArray typedArray =
				context.obtainStyledAttributes(attrs, themeAttrs);
		int androidResId = typedArray.getResourceId(0, 0);
		int appResId = typedArray.getResourceId(1, 0);
		typedArray.recycle();
		// android:theme wins when both are set, and 0 means neither is set.
		return androidResId == 0 ? appResId : androidResId;
	}

	/**
	 * Resolved through defStyleAttr and defStyleRes as well as the tag attributes.
	 */
	private static final int[] overlayAttrs = {R.attr.materialThemeOverlay};

	/**
	 * Return the materialThemeOverlay theme of the AttributeSet, if attribute is not set return 0.
	 *
	 * @param context The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * @return The theme resource identifier
	 */
	@StyleRes
	private static int readOverlayResource(
			@NonNull Context context,
			@Nullable AttributeSet attrs,
			@AttrRes int defStyleAttr,
			@StyleRes int defStyleRes) {
		// Returns 0 when no overlay is found.
		TypedArray typedArray = context.obtainStyledAttributes(
				attrs, overlayAttrs, defStyleAttr, defStyleRes);
		int resId = typedArray.getResourceId(0, 0);
		typedArray.recycle();
		return resId;
	}

	/**
	 * Return a themed context for the specified widget.
	 *
	 * @param originalContext The non-themed context.
	 * @param attrs The attribute set associated with the widget.
	 * @param defStyleAttr The default style attribute associated with the
	 *     widget, or {@code 0} if none.
	 * @param defStyleRes The default style resource associated with the
	 *     widget, or {@code 0} if none.
	 * @return a themed context
	 */
	@NonNull
	public static Context createThemedContext(
			@NonNull Context originalContext,
			@Nullable AttributeSet attrs,
			@AttrRes int defStyleAttr,
			@StyleRes int defStyleRes) {
		int overlayThemeResId = readOverlayResource(originalContext, attrs, defStyleAttr, defStyleRes);
		// If the context already has this same overlay, wrapping it again would stack the same
		// overlay twice.
		boolean isAllReadyThemOverlay =
				originalContext instanceof ContextThemeWrapper
						&& ((ContextThemeWrapper) originalContext).getThemeResId() == overlayThemeResId;
		if (overlayThemeResId != 0 && !isAllReadyThemOverlay) {
			Context contextThemeWrapper = new ContextThemeWrapper(originalContext, overlayThemeResId);
			// Manually apply the baseThemeResId if it is set.
			int baseThemeResId = readThemeResource(originalContext, attrs);
			if (baseThemeResId != 0) {
				// force=true lets the explicit theme override values set by the overlay.
				contextThemeWrapper.getTheme().applyStyle(baseThemeResId, true);
			}
			return contextThemeWrapper;
		}
		// Returns the context unchanged when there is no overlay or it is already applied.
		return originalContext;
	}

}
