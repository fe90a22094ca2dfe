/*
 * Builds and shows a bottom-sheet grid of share destinations and reports the one the user taps.
 * One lazily created instance queries the PackageManager once for text and image ACTION_SEND
 * handlers and caches three target lists. Each static show method picks a list, optionally puts
 * extra entries first, and builds a fresh RecyclerView inside a BottomSheetDialog. A tap passes
 * the target to the current listener and dismisses the sheet, and the dismiss handler then tears
 * down the per-sheet views and listener so the next show starts clean.
 */
package share;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.galrilor.airindex.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.adapter.SimpleRecyclerAdapter;
import app.ralreno.TapTouchListener;
import app.util2.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareSheet {
   /**
    * Created on first show and never reset, so the handler lists reflect the apps installed at
    * that moment only.
    */
   private static ShareSheet instance;
   
   /**
    * Per-sheet state, set in showSheet and nulled on dismiss; only one sheet's state is held at a
    * time, so showing again before dismissal replaces it.
    */
   private RecyclerView recyclerView;
   private GridLayoutManager layoutManager;
   private BottomSheetDialog bottomSheet;
   private ShareAdapter adapter;
   private TargetListener listener;
   /**
    * Created once and reused on every RecyclerView this instance builds.
    */
   private ClickListener clickListener;
   /**
    * Handlers for text/plain, followed by the chooser entry.
    */
   private final ArrayList<ShareTarget> textTargets = new ArrayList<>();
   private final ArrayList<ShareTarget> imageTargets = new ArrayList<>();
   /**
    * Image handlers first, then text handlers not already present, then the chooser entry once.
    */
   private final ArrayList<ShareTarget> allTargets = new ArrayList<>();
   
   /**
    * Target types are distinct bit values; ShareLauncher acts on the chooser and component types
    * only, so the unknown type is left to whoever receives the selection.
    */
   public static final int ACTION_OPEN_CHOOSER = 0x2;
   // used by the QR code entry
   public static final int ACTION_OPEN_UNKNOWN = 0x1;
   public static final int ACTION_OPEN_COMPONENT = 0x4;
   
   /**
    * Receives the tapped target; it is called before the sheet is dismissed.
    */
   public interface TargetListener{
      void onSelected(ShareTarget target);
   }
   
   private ShareSheet(Context context) {
      // The tap listener gets the application context, so the cached instance holds no Activity
      // through it.
      clickListener = new ClickListener(context.getApplicationContext());
      setupTargets(context);
   }
   
   private RecyclerView createRecyclerView(Context context) {
      Resources resources = context.getResources();
      int[] attrs = new int[]{R.attr.colorAppBackground};
      // The background comes from the theme's colorAppBackground, defaulting to 0, a fully
      // transparent color, when the theme lacks the attribute.
      TypedArray ta = context.obtainStyledAttributes(attrs);
      int backColor = ta.getColor(0, 0);
      ta.recycle();
      
      int padding = resources.getDimensionPixelSize(R.dimen.dip_10);
      RecyclerView recyclerView = new RecyclerView(context);
      // With clipToPadding off, the top and bottom padding leaves space around the grid while rows
      // still scroll through it.
      recyclerView.setClipToPadding(false);
      recyclerView.setHasFixedSize(true);
      recyclerView.setPadding(0, padding, 0, padding);
      recyclerView.setBackgroundColor(backColor);
      
      return recyclerView;
   }
   
   private void setupTargets(Context context) {
      // The "more" entry opens the system chooser
      Drawable moreIcon = context.getDrawable(R.drawable.ic_more_horiz);
      String moreLabel = context.getString(R.string.share_more);
      ShareTarget target = new ShareTarget(ACTION_OPEN_CHOOSER, moreIcon, moreLabel);
      
      PackageManager pm = context.getPackageManager();
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      // MATCH_ALL turns off any platform filtering of the matching activities.
      List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
      for(ResolveInfo info : list) {
         textTargets.add(new ShareTarget(info, pm));
      }
      
      // The same intent is reused; only its MIME type changes for the second query.
      intent.setType("image/*");
      list = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
      for(ResolveInfo info : list) {
         imageTargets.add(new ShareTarget(info, pm));
      }
   
      allTargets.addAll(imageTargets);
      // Example: image handlers [A, B] and text handlers [B, C] give [A, B, C, more]; B is matched
      // by type, package and activity, not by label or icon.
      for(ShareTarget t : textTargets) {
         if(!allTargets.contains(t)) {
            allTargets.add(t);
         }
      }
      allTargets.add(target);
      
      // The chooser entry is added to these lists only after allTargets is built, so the merge
      // above cannot pick it up and it appears once in each list.
      textTargets.add(target);
      imageTargets.add(target);
   }
   
   /**
    * Builds a new adapter, four-column layout manager and RecyclerView for every show; the
    * Activity is used for the dialog, adapter and view, while the layout manager gets the
    * application context.
    */
   private void showSheet(Activity activity, ArrayList<ShareTarget> list, TargetListener l) {
      listener = l;
      Context context = activity.getApplicationContext();
      adapter = new ShareAdapter(list, activity);
      layoutManager = new GridLayoutManager(context, 4, RecyclerView.VERTICAL, false);
      recyclerView = createRecyclerView(activity);
      // The shared tap listener is attached to each new view and removed again in DismissHandler.
      recyclerView.addOnItemTouchListener(clickListener);
      recyclerView.setLayoutManager(layoutManager);
      recyclerView.setAdapter(adapter);
      
      bottomSheet = new BottomSheetDialog(activity);
      bottomSheet.setContentView(recyclerView);
      bottomSheet.setOnDismissListener(new DismissHandler());
      bottomSheet.show();
   }
   
   /**
    * Shows image-capable handlers plus the chooser entry, with no extra leading entries.
    */
   public static final void show(Activity activity, TargetListener listener) {
      if(instance == null) {
         instance = new ShareSheet(activity);
      }
      
      instance.showWithItems(activity, null, listener);
   }
   
   private void showWithItems(Activity activity, ArrayList<ShareTarget> list, TargetListener l) {
      // Caller entries, if any, come first, then the cached list, copied into a new list so the
      // cached list itself is never handed to the adapter.
      ArrayList<ShareTarget> builder = new ArrayList<>();
      if(list != null) {
         builder.addAll(list);
      }
      // When share image, use this
      builder.addAll(imageTargets);
      showSheet(activity, builder, l);
   }
   
   /**
    * Puts a QR code entry first, ahead of every handler from allTargets; its type is neither
    * chooser nor component, so the listener must act on it.
    */
   public static final void showQrCode(Activity activity, TargetListener l) {
      Resources res = activity.getResources();
      Resources.Theme theme = activity.getTheme();
      
      VectorDrawableCompat qrIcon = VectorDrawableCompat.create(res, R.drawable.qrcode, theme);
      CharSequence label = activity.getString(R.string.AddAppliance_ShareQR);
      // Built on each call, so its icon is themed by the calling Activity.
      ShareTarget qrTarget = new ShareTarget(ACTION_OPEN_UNKNOWN, qrIcon, label);
      ArrayList<ShareTarget> list = new ArrayList<>();
      list.add(qrTarget);
      
      if(instance == null) {
         instance = new ShareSheet(activity);
      }
      instance.showQrSheet(activity, list, l);
   }
   
   private void showQrSheet(Activity activity, ArrayList<ShareTarget> list, TargetListener l) {
      ArrayList<ShareTarget> builder = new ArrayList<>();
      if(list != null) {
         builder.addAll(list);
      }
      
      // The QR sheet is the only one that uses the merged list of text and image handlers.
      builder.addAll(allTargets);
      showSheet(activity, builder, l);
   }
   
   /**
    * Shows text handlers plus the chooser entry, with no extra leading entries.
    */
   public static final void showDefault(Activity activity, TargetListener l) {
      if(instance == null) {
         instance = new ShareSheet(activity);
      }
      instance.showWithTextTargets(activity, null, l);
   }
   
   private void showWithTextTargets(Activity activity, ArrayList<ShareTarget> list, TargetListener l) {
      ArrayList<ShareTarget> builder = new ArrayList<>();
      if(list != null) {
         builder.addAll(list);
      }
   
      // When share text, use this
      builder.addAll(textTargets);
      showSheet(activity, builder, l);
   }
   
   /**
    * Either a resolved activity of the component type with both names set, or a local entry whose
    * names are both null. Equality uses only type, package and activity, so icon and label never
    * affect deduplication, and two local entries of the same type count as equal.
    */
   public static final class ShareTarget {
      public final int type;
      public final Drawable icon;
      public final CharSequence label;
      // can be null
      public final String packageName;
      // can be null
      public final String activityName;
      
      public ShareTarget(int type, Drawable icon, CharSequence title) {
         this.type = type;
         this.icon = icon;
         label = title;
         packageName = null;
         activityName = null;
      }
      
      /**
       * Icon and label are loaded from the PackageManager here, once per handler per query.
       */
      public ShareTarget(ResolveInfo info, PackageManager pm) {
         type = ACTION_OPEN_COMPONENT;
         icon = info.loadIcon(pm);
         label = info.loadLabel(pm);
         packageName = info.activityInfo.applicationInfo.packageName;
         activityName = info.activityInfo.name;
      }
      
      @Override
      public boolean equals(Object object) {
         if(this == object)return true;
         if(object == null || ShareTarget.class != object.getClass())return false;
         
         final ShareTarget that = (ShareTarget) object;
         return type == that.type
               && (packageName != null ? packageName.equals(that.packageName) : that.packageName == null)
               && (activityName != null ? activityName.equals(that.activityName) : that.activityName == null);
      }
      
      @Override
      public int hashCode() {
         // Combines the fields in the same order as equals, using 0 for a null name, so equal
         // targets hash alike.
         int hash = ((type) * 31)
               + (packageName != null ? packageName.hashCode() : 0);
         return  (hash * 31) + (activityName != null ? activityName.hashCode() : 0);
      }
   }
   
   /**
    * Binds each target's label and icon into an inflated share_sheet_item_layout cell.
    */
   private class ShareAdapter extends SimpleRecyclerAdapter<ShareTarget, ShareAdapter.ShareViewHolder> {
   
      public ShareAdapter(ArrayList<ShareTarget> list, Context context) {
         super(list, context);
      }
      
      @Override
      public void onBindViewHolder(ShareViewHolder holder, int position) {
         ShareTarget target = getItem(position);
         holder.title.setText(target.label);
         holder.icon.setImageDrawable(target.icon);
      }
   
      @Override
      public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         int resId = R.layout.share_sheet_item_layout;
         View view = ViewUtils.inflate(context, parent, resId);
         return new ShareViewHolder(view);
      }
   
      /**
       * Looks up the title and icon views once per cell so binding does not search the layout
       * again.
       */
      private class ShareViewHolder extends RecyclerView.ViewHolder {
         private final TextView title;
         private final ImageView icon;
         
         public ShareViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.share_sheet_item_image_id);
            title = itemView.findViewById(R.id.share_sheet_item_title_id);
         }
      }
   }
   
   /**
    * Maps a tap position to the current adapter's item; it reads the outer fields at tap time, so
    * it follows whichever sheet was shown last.
    */
   private final class ClickListener extends TapTouchListener {
      public ClickListener(Context context) {
         super(context);
      }
      
      @Override
      public boolean onItemTap(View view, int position) {
         // The listener runs before dismiss, because DismissHandler nulls both listener and
         // adapter.
         if(listener != null) {
            ShareTarget target = adapter.getItem(position);
            listener.onSelected(target);
         }
         
         if(bottomSheet != null) {
            bottomSheet.dismiss();
         }
         return true;
      }
   }
   
   private final class DismissHandler implements DialogInterface.OnDismissListener {
   
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
         // Detaches the layout manager, tap listener and adapter from the dismissed view. The
         // fields themselves are then dropped so they do not outlive the sheet.
         if(recyclerView != null) {
            // layoutManager is expected to be non-null whenever recyclerView is, since showSheet
            // sets both together.
            layoutManager.removeAllViews();
            recyclerView.setLayoutManager(null);
            recyclerView.removeOnItemTouchListener(clickListener);
            recyclerView.setAdapter(null);
         }
         
         if(adapter != null) {
            // Empties the adapter's copy of the targets; the cached lists were never passed to it.
            adapter.clear();
         }
         
         if(bottomSheet != null) {
            // Clearing the dismiss listener stops the dialog keeping this handler, and through it
            // the instance, after dismissal.
            bottomSheet.setOnDismissListener(null);
         }
         
         bottomSheet = null;
         listener = null;
         recyclerView = null;
         adapter = null;
         layoutManager = null;
      }
   }
}
