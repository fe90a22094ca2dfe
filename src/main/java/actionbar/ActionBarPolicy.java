package actionbar;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.ViewConfiguration;

import androidx.annotation.RestrictTo;
import androidx.appcompat.R;

/**
 * Applies policy/behavior decisions based on the current environment.
 *
 * <p>The methods in this class return the appropriate values based on
 * the provided {@link Context}.</p>
 *
 * <p>Instances of this class should be created using {@link #create}.</p>
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class ActionBarPolicy {
	private Context context;

	private ActionBarPolicy(Context context) {
		this.context = context;
	}

	/**
	 * Create a new ActionBarPolicy instance.
	 *
	 * @param context Context used to drive policy decisions
	 * @return the new instance
	 */
	public static ActionBarPolicy create(Context context) {
		return new ActionBarPolicy(context);
	}

	/**
	 * Check if target sdk is older
	 *
	 * @return true if application is targeting older sdk version, else false
	 */
	public boolean targetsOldSdk() {
		// Returns true for apps whose target SDK is below API 14.
		return context.getApplicationInfo().targetSdkVersion < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * Return half of the display width in pixels.
	 *
	 * @return a width in pixels
	 */
	public int getHalfScreenWidth() {
		// Integer division truncates the result: a width of 1081 px gives 540.
		return context.getResources().getDisplayMetrics().widthPixels / 2;
	}

	/**
	 * Return a size class for the current screen configuration.
	 *
	 * @return an integer in the inclusive range 2-5 that grows with the screen size
	 */
	public int getScreenWidthClass() {
		Configuration configuration = context.getResources().getConfiguration();
		final int widthDp = configuration.screenWidthDp;
		final int heightDp = configuration.screenHeightDp;

		final int size;

		// Screens with a smallest width above 600 dp, a width above 600 dp, or a large
		// width-height pair get 5. For example, 411 dp gives 3, 320 dp gives 2, and 540 dp gives
		// 4.
		if (configuration.smallestScreenWidthDp <= 600 && widthDp <= 600
				&& (widthDp <= 960 || heightDp <= 720) && (widthDp <= 720 || heightDp <= 960)) {
			if (widthDp < 500 && (widthDp <= 640 || heightDp <= 480)
					&& (widthDp <= 480 || heightDp <= 640)) {
				if (widthDp >= 360) {
					size = 3;
				} else {
					size = 2;
				}
			} else {
				size = 4;
			}
		} else {
			size = 5;
		}
		return size;
	}

	/**
	 * Return the maximum width for a stacked tab.
	 *
	 * @return a width in pixels
	 */
	public int getStackedTabMaxWidth() {
		return context.getResources().getDimensionPixelSize(R.dimen.abc_action_bar_stacked_tab_max_width);
	}

	/**
	 * Return the height for the bar.
	 *
	 * @return a height in pixels
	 */
	public int getActionBarHeight() {
		final TypedArray a = context.obtainStyledAttributes(null,
				R.styleable.ActionBar,
				R.attr.actionBarStyle, 0);
		// The height is 0 when the style sets none.
		int height = a.getLayoutDimension(R.styleable.ActionBar_height, 0);

		final Resources r = context.getResources();
		// Without embedded tabs the height is capped at the stacked maximum
		if (!isEmbedTabs()) {
			height = Math.min(height, r.getDimensionPixelSize(R.dimen.abc_action_bar_stacked_max_height));
		}

		// The array is recycled only after every read, because a recycled TypedArray must not be
		// used again.
		a.recycle();
		return height;
	}

	/**
	 * Return whether or not tabs should be embedded inside of the action bar.
	 *
	 * @return true if tabs should be embedded.
	 */
	public boolean isEmbedTabs() {
		return context.getResources().getBoolean(R.bool.abc_action_bar_embed_tabs);
	}

	/**
	 * Return whether an overflow menu button should be shown: always from
	 * API 19 on, before that only if the device has no permanent menu key.
	 *
	 * @return true if a menu button should be shown by the application
	 */
	public boolean needsOverflowButton() {
		// From API 19 on, the answer is true even on devices that have a menu key.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return true;
		}
		return !ViewConfiguration.get(context).hasPermanentMenuKey();
	}
}
