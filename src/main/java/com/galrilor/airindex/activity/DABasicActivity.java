/*
 * Base activity that switches between landscape with the screen kept on and portrait without it,
 * based on whether HudConnector reports a connection and on broadcast codes. A receiver is
 * registered in onCreate and unregistered in onDestroy. The paused flag, set in onPause and
 * cleared in onResume, makes the receiver ignore codes while the activity is not resumed. onResume
 * reapplies the orientation from the current connection state on every resume after the first.
 */
package com.galrilor.airindex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

import ads.HudConnector;

public class DABasicActivity extends BasicActivity {
   private DaCodeReceiver receiver;
   private boolean firstResume = true;
   private boolean paused;

   /**
    * Runs once per onCreate; the stored receiver is the one onDestroy unregisters.
    */
   private void registerCodeReceiver() {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.autonavi.cvc.da.code");
      this.receiver = new DaCodeReceiver();
      this.registerReceiver(this.receiver, filter);
   }

   public boolean isDaMode() {
      HudConnector connector = HudConnector.getInstance();
      // A missing singleton counts as not connected.
      return connector != null && connector.isConnected();
   }

   protected void setKeepScreenOn(boolean keep) {
      if(keep) {
         this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
         this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }

   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      if(this.isDaMode()) {
         // Landscape is requested before super.onCreate builds the activity.
         this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }

      this.registerCodeReceiver();
      super.onCreate(savedInstanceState);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      if(this.receiver != null) {
         this.unregisterReceiver(this.receiver);
      }

      this.setKeepScreenOn(false);
   }

   @Override
   protected void onPause() {
      this.paused = true;
      super.onPause();
   }

   @Override
   protected void onResume() {
      this.paused = false;
      boolean isDaMode = this.isDaMode();
      // The first resume follows onCreate, which already requested landscape when connected, so
      // the orientation is only re-requested on later resumes; returning to the activity after a
      // disconnect, for example, gives portrait.
      if(this.firstResume) {
         this.firstResume = false;
      } else {
         // Landscape in DA mode, portrait otherwise.
         this.setRequestedOrientation(isDaMode ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }

      this.setKeepScreenOn(isDaMode);
      super.onResume();
   }

   private class DaCodeReceiver extends BroadcastReceiver {
      private DaCodeReceiver() {
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         // Codes that arrive while paused are dropped; the next onResume resyncs the orientation
         // from the connection state instead.
         if("com.autonavi.cvc.da.code".equals(intent.getAction()) && !DABasicActivity.this.paused) {
            int code = intent.getIntExtra("code", 0);
            // Code 1021 gives portrait and lets the screen sleep, 1020 gives landscape and keeps
            // it on; any other code, including the default 0 for a missing extra, does nothing.
            if(code == 1021) {
               DABasicActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
               DABasicActivity.this.setKeepScreenOn(false);
            } else if(code == 1020) {
               DABasicActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
               DABasicActivity.this.setKeepScreenOn(true);
            }
         }

      }
   }
}
