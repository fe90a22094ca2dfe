/*
 * Base activity that forces the app-wide locale from App onto every context and configuration it
 * builds, picks theme styles from an integer mode, and owns a lazily created loading dialog.
 * attachBaseContext wraps the incoming context with the locale and then with a ContextThemeWrapper
 * whose override hook reapplies the locale. applyOverrideConfiguration does the same on the
 * activity, so a later configuration override still carries the app locale. The dialog is created
 * on first show and is dismissed and released in onDestroy.
 */
package com.galrilor.airindex.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;

import java.util.Locale;

import androidx.appcompat.view.ContextThemeWrapper;

import com.galrilor.airindex.basics.LoadingDialog;

import app.util2.ViewUtils;

public class BasicActivity extends AppCompatActivity {
   private LoadingDialog loadingDialog;

   public int resolveColorAttr(int attr) {
      // Resolves the attribute against the current theme and returns 0 when it is missing or not a
      // color; the TypedArray is recycled because the framework pools them.
      TypedArray array = this.obtainStyledAttributes(new int[]{attr});
      int color = array.getColor(0, 0);
      array.recycle();
      return color;
   }

   @Override
   public void applyOverrideConfiguration(Configuration overrideConfiguration) {
      // The locale is set before super is called so the override configuration applied to the
      // activity carries the app locale.
      if(overrideConfiguration != null) {
         Locale locale = App.Companion.getInstance().getAppLocale();
         overrideConfiguration.setLocale(locale);
      }
      super.applyOverrideConfiguration(overrideConfiguration);
   }

   @Override
   protected void attachBaseContext(Context newBase) {
      Locale locale = App.Companion.getInstance().getAppLocale();
      Context context = ViewUtils.wrapLocale(newBase, locale);
      // The inner wrapper overrides the same hook as the activity, so configurations applied to
      // the base context also get the app locale.
      super.attachBaseContext(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Empty) {
         @Override
         public void applyOverrideConfiguration(Configuration config) {
            if(config != null) {
               Locale locale = App.Companion.getInstance().getAppLocale();
               config.setLocale(locale);
            }

            super.applyOverrideConfiguration(config);
         }
      });
   }

   protected int getDimensionSize(int res) {
      Resources resources = this.getResources();
      return resources.getDimensionPixelSize(res);
   }

   protected int getThemeMode() {
      return App.Companion.getInstance().getThemeMode();
   }

   protected void applyAnimBottomTheme(int theme) {
      // Mode mapping shared by the three apply*Theme methods: 3 and 4 both select the dark style,
      // 2 the plain style, 1 the light style, and any other value, such as 0 or a negative, the
      // auto style. setTheme must run before views are inflated to take effect.
      if(4 == theme) {
         this.setTheme(R.style.AppTheme_Dark_NoActionBar_AnimBottom);
      } else if(3 == theme) {
         this.setTheme(R.style.AppTheme_Dark_NoActionBar_AnimBottom);
      } else if(2 == theme) {
         this.setTheme(R.style.AppTheme_NoActionBar_AnimBottom);
      } else if(1 == theme) {
         this.setTheme(R.style.AppTheme_Light_NoActionBar_AnimBottom);
      } else {
         this.setTheme(R.style.AppTheme_Auto_NoActionBar_AnimBottom);
      }

   }

   public void dismissLoadingDialog() {
      if(this.loadingDialog != null) {
         this.loadingDialog.dismiss();
      }

   }

   protected void applyLauncherTheme(int theme) {
      if(4 == theme) {
         this.setTheme(R.style.AppTheme_Dark_NoActionBar_Launcher);
      } else if(3 == theme) {
         this.setTheme(R.style.AppTheme_Dark_NoActionBar_Launcher);
      } else if(2 == theme) {
         this.setTheme(R.style.AppTheme_NoActionBar_Launcher);
      } else if(1 == theme) {
         this.setTheme(R.style.AppTheme_Light_NoActionBar_Launcher);
      } else {
         this.setTheme(R.style.AppTheme_Auto_NoActionBar_Launcher);
      }

   }

   protected void applyNoActionBarTheme(int theme) {
      if(4 == theme) {
         this.setTheme(R.style.AppTheme_Dark_NoActionBar);
      } else if(3 == theme) {
         this.setTheme(R.style.AppTheme_Dark_NoActionBar);
      } else if(2 == theme) {
         this.setTheme(R.style.AppTheme_NoActionBar);
      } else if(1 == theme) {
         this.setTheme(R.style.AppTheme_Light_NoActionBar);
      } else {
         this.setTheme(R.style.AppTheme_Auto_NoActionBar);
      }

   }

   protected void setViewVisibility(View view, int visibility) {
      // Null views are ignored, and setVisibility is skipped when the visibility is already the
      // requested one.
      if(view != null && view.getVisibility() != visibility) {
         view.setVisibility(visibility);
      }

   }

   public void tintDrawable(Drawable source, int color) {
      // A color of 0, which resolveColorAttr returns for an unresolved attribute, leaves the
      // drawable untinted.
      if(color != 0) {
         Drawable dest = androidx.core.graphics.drawable.DrawableCompat.wrap(source);
         androidx.core.graphics.drawable.DrawableCompat.setTint(dest, color);
      }
   }

   public void tintDrawableByAttr(Drawable source, int attr) {
      this.tintDrawable(source, this.resolveColorAttr(attr));
   }

   @Override
   protected void onDestroy() {
      // The dialog exists only if showLoadingDialog ran at least once; it is dismissed first and
      // then released.
      if(this.loadingDialog != null) {
         this.loadingDialog.dismiss();
         this.loadingDialog.release();
      }

      super.onDestroy();
   }

   public void showLoadingDialog() {
      // Created on first use and reused by later calls; dismissLoadingDialog hides it without
      // discarding it.
      if(this.loadingDialog == null) {
         this.loadingDialog = new LoadingDialog();
      }

      this.loadingDialog.show(this);
   }
}
