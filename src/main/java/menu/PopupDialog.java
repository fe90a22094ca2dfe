/*
 * Contract for a popup that shows, dismisses, reports visibility and exposes its list.
 */
package menu;

import android.widget.ListView;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface PopupDialog {

   void show();

   void dismiss();

   ListView getListView();

   boolean isShowing();
}
