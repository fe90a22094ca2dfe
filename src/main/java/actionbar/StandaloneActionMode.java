/*
 * Implements an action mode whose title, subtitle, title-optional flag and custom view are shown
 * by an ActionBarContextView, with its own menu and a Callback2 that receives the lifecycle
 * events. The mode registers itself as the menu's callback, so a selected item goes to
 * onActionItemClicked and a menu-mode change runs onPrepareActionMode and then opens the overflow.
 * The finished flag makes finish run only once.
 */
package actionbar;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class StandaloneActionMode extends ActionMode implements MenuBuilder.Callback {
    private Context context;
    private ActionBarContextView contextView;
    private ActionMode.Callback2 callback;
    /**
     * Set once by finish and never cleared, so a finished mode cannot be finished again.
     */
    private boolean finished;
    private boolean focusable;
    private MenuBuilder menu;

    // Custom view, held weakly.
    private WeakReference<View> customViewRef;

    public StandaloneActionMode(Context context, ActionBarContextView view, ActionMode.Callback2 callback,
                                boolean isFocusable) {
        this.context = context;
        this.contextView = view;
        this.callback = callback;
        this.focusable = isFocusable;
        // The menu is built from the context view's context rather than the constructor's context,
        // and its items default to showing as actions when there is room.
        this.menu = new MenuBuilder(view.getContext()).setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        this.menu.setCallback(this);
    }

    @Override
    public void finish() {
        // A second call returns here, so onDestroyActionMode reaches the callback at most once.
        if (finished) {
            return;
        }

        finished = true;

        // The accessibility event is sent before the callback is told the mode is destroyed.
        contextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        callback.onDestroyActionMode(this);
    }

    @Override
    public View getCustomView() {
        // The view is held weakly, so this can be null once the view has been collected, even
        // after setCustomView was given a non-null view.
        return customViewRef != null ? customViewRef.get() : null;
    }

    @Override
    public Menu getMenu() {
        return menu;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // A new inflater is built on each call, tied to the context view's context.
        return new SupportMenuInflater(contextView.getContext());
    }

    @Override
    public CharSequence getSubtitle() {
        return contextView.getSubtitle();
    }

    @Override
    public CharSequence getTitle() {
        return contextView.getTitle();
    }

    @Override
    public void invalidate() {
        // Only asks the callback to prepare the menu again; its return value is ignored.
        callback.onPrepareActionMode(this, menu);
    }

    @Override
    public boolean isFocusable() {
        return focusable;
    }

    @Override
    public void setCustomView(View view) {
        contextView.setCustomView(view);
        // Passing null clears the stored reference as well as the view.
        customViewRef = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public void setSubtitleResId(int resId) {
        // The string is resolved through the constructor's context, not the view's.
        setSubtitle(context.getString(resId));
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        contextView.setSubtitle(subtitle);
    }

    @Override
    public void setTitleResId(int resId) {
        setTitle(context.getString(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        contextView.setTitle(title);
    }

    @Override
    public void setTitleOptional(boolean optional) {
        // Kept in the base class for isTitleOptional and also passed to the view that shows it.
        super.setTitleOptional(optional);
        contextView.setTitleOptional(optional);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuBuilder menu, @NonNull MenuItem item) {
        return callback.onActionItemClicked(this, item);
    }

    @Override
    public void onMenuModeChange(@NonNull MenuBuilder menu) {
        // Re-prepares the menu first, so the overflow opens with the refreshed items.
        invalidate();
        contextView.showOverflowMenu();
    }
}
