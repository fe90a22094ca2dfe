/*
 * Adapts a BaseSubMenu to the platform SubMenu interface by forwarding each call to the wrapped
 * object. The setters return this wrapper rather than the wrapped menu, so chained calls stay on
 * the SubMenu view, and the header item passes through the inherited wrapMenuItem before it is
 * returned.
 */
package menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.annotation.RestrictTo;

import menusupport.BaseSubMenu;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class SubMenuWrapper extends MenuWrapper implements SubMenu {

   /**
    * The same object handed to the superclass, kept here with its BaseSubMenu type so header calls
    * need no cast.
    */
   private final BaseSubMenu wrapped;

   SubMenuWrapper(Context context, BaseSubMenu object) {
      super(context, object);
      wrapped = object;
   }

   @Override
   public void clearHeader() {
      wrapped.clearHeader();
   }

   @Override
   public MenuItem getItem() {
      return wrapMenuItem(wrapped.getItem());
   }

   @Override
   public SubMenu setHeaderIcon(int iconRes) {
      wrapped.setHeaderIcon(iconRes);
      return this;
   }

   @Override
   public SubMenu setHeaderTitle(int title) {
      wrapped.setHeaderTitle(title);
      return this;
   }

   @Override
   public SubMenu setHeaderView(View view) {
      wrapped.setHeaderView(view);
      return this;
   }

   @Override
   public SubMenu setIcon(int iconRes) {
      wrapped.setIcon(iconRes);
      return this;
   }

   @Override
   public SubMenu setHeaderIcon(Drawable icon) {
      wrapped.setHeaderIcon(icon);
      return this;
   }

   @Override
   public SubMenu setHeaderTitle(CharSequence title) {
      wrapped.setHeaderTitle(title);
      return this;
   }

   @Override
   public SubMenu setIcon(Drawable icon) {
      wrapped.setIcon(icon);
      return this;
   }
}
