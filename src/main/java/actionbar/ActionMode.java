package actionbar;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Representation of an action mode with its own menu, title, subtitle
 * and optional custom view.
 */
public abstract class ActionMode {

	/**
	 * Finish and close this action mode.
	 */
	public abstract void finish();

	/**
	 * Returns the custom view set using {@link #setCustomView(View)} or null
	 * if no custom view was set.
	 *
	 * @return current custom view or null
	 * @see #setCustomView(View view)
	 */
	public abstract View getCustomView();

	/**
	 * Returns the menu of actions that will be displayed by this Mode.
	 *
	 * @return the menu
	 */
	public abstract Menu getMenu();

	/**
	 * Return a {@link MenuInflater} that can be used to inflate menu items
	 * from XML into the menu returned by {@link #getMenu()}.
	 *
	 * @return an inflater for this context
	 */
	public abstract MenuInflater getMenuInflater();

	/**
	 * Returns the subtitle of this mode.
	 *
	 * @return the subtitle
	 * @see #setSubtitle(CharSequence)
	 */
	public abstract CharSequence getSubtitle();

	/**
	 * Returns the title of this mode.
	 *
	 * @return the title
	 * @see #setTitle(CharSequence)
	 */
	public abstract CharSequence getTitle();

	/**
	 * Returns the tag associated with this ActionMode
	 *
	 * @return tag or null
	 */
	public Object getTag() {
		// Null until setTag is called.
		return tag;
	}

	/**
	 * Request that this action mode be invalidated.
	 */
	public abstract void invalidate();

	/**
	 * Return whether the action mode is focusable.
	 *
	 * @return true if the action mode is focusable
	 */
	public abstract boolean isFocusable();

	/**
	 * Returns the value set by {@link #setTitleOptional(boolean)}.
	 *
	 * @return true if the title is optional
	 */
	public boolean isTitleOptional() {
		// False until setTitleOptional is called.
		return titleOptional;
	}

	/**
	 * Set a custom view for this action mode.
	 *
	 * @param view Custom view to display
	 */
	public abstract void setCustomView(View view);

	/**
	 * Set the action mode's subtitle from a string resource.
	 *
	 * @param resId the subtitle
	 * @see #getSubtitle()
	 */
	public abstract void setSubtitleResId(int resId);

	/**
	 * Set the action mode's subtitle.
	 *
	 * @param subtitle the subtitle
	 * @see #getSubtitle()
	 */
	public abstract void setSubtitle(CharSequence subtitle);

	/**
	 * Set a tag object associated with this ActionMode.
	 *
	 * @param tag Tag to associate with this ActionMode
	 * @see #getTag()
	 */
	public void setTag(Object tag) {
		this.tag = tag;
	}

	/**
	 * Set the action mode's title from a string resource.
	 *
	 * @param resId The title
	 * @see #getTitle()
	 */
	public abstract void setTitleResId(int resId);

	/**
	 * Set the action mode's title.
	 *
	 * @param title the title
	 * @see #getTitle()
	 */
	public abstract void setTitle(CharSequence title);

	/**
	 * Set whether the title is optional in this action mode.
	 *
	 * @param titleOptional true if the title is optional
	 * @see #isTitleOptional()
	 */
	public void setTitleOptional(boolean titleOptional) {
		// The base class only stores the flag. StandaloneActionMode overrides this to also pass
		// the flag to its view.
		this.titleOptional = titleOptional;
	}

	/**
	 * Callback interface for action modes. A Callback receives events relating
	 * to the lifecycle of the action mode.
	 */

	public interface Callback2 {

		/**
		 * Called when action mode is first created.
		 *
		 * @param mode ActionMode being created
		 * @param menu Menu used to populate action buttons
		 * @return true if the action mode should be created
		 */
		boolean onCreateActionMode(ActionMode mode, Menu menu);

		/**
		 * Called to refresh an action mode's action menu whenever it is invalidated.
		 *
		 * @param mode ActionMode being prepared
		 * @param menu Menu used to populate action buttons
		 * @return true if the menu or action mode was updated, false otherwise.
		 */
		boolean onPrepareActionMode(ActionMode mode, Menu menu);

		/**
		 * Called to report a user click on an action button.
		 *
		 * @param mode The current ActionMode
		 * @param item The item that was clicked
		 * @return true if this callback handled the event
		 */
		boolean onActionItemClicked(ActionMode mode, MenuItem item);

		/**
		 * Called when an action mode is finished.
		 *
		 * @param mode The current ActionMode being destroyed
		 */
		void onDestroyActionMode(ActionMode mode);
	}

	/**
	 * Only these two values are stored in the base class; everything else is left to subclasses.
	 */
	private boolean titleOptional;
	private Object tag;
}
