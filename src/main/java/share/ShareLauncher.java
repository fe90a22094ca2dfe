/*
 * Starts a share from a ShareData according to its target's type. The chooser type wraps the
 * intent in the system chooser, the component type sends it straight to one resolved activity, and
 * any other type does nothing.
 */
package share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.galrilor.airindex.R;

import ads.AppEvents;

public class ShareLauncher {
   
   private void launchComponent(Context context, ShareData data) {
      try {
         ShareSheet.ShareTarget target = data.target;
         // A missing target has no component to address, so nothing is launched or tracked.
         if(target == null) return;
         ComponentName component = new ComponentName(target.packageName, target.activityName);
         Intent intent = data.createIntent(context);
         intent.setComponent(component);
         
         // Starting an activity from a context that is not an Activity needs a new task; the
         // chooser path does the same.
         if(!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         }
         context.startActivity(intent);
         
         AppEvents.trackShare(data.source, target.packageName, data.imagePath != null);
         
      } catch (Exception e) {
         // Any failure while building or launching the intent is printed and not rethrown, so the
         // share silently does not happen.
         e.printStackTrace();
      }
   }
   
   private void launchChooser(Context context, ShareData data) {
      Intent intent = Intent.createChooser(
            data.createIntent(context),
            context.getString(R.string.Common_Share));
   
      if(!(context instanceof Activity)) {
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(intent);
   }
   
   
   public void startShare(Activity activity, ShareData data) {
      // data.target must be non-null here, or this line throws before either launch path runs.
      int action = data.target.type;
      if(ShareSheet.ACTION_OPEN_CHOOSER == action) {
         launchChooser(activity, data);
      } else if(ShareSheet.ACTION_OPEN_COMPONENT == action) {
         launchComponent(activity, data);
      }
   }
}
