/*
 * Shows a full-screen real-time splash ad over the window's decor view as soon as the activity is
 * created. The decor view is fetched before super.onCreate and kept in rootView; updateOrientation
 * builds the ad with its publisher and placement IDs, attaches SplashAdListener and calls splash
 * with that view, and the listener closes the ad once it is dismissed.
 */
package com.galrilor.airindex;

import android.os.Bundle;
import android.widget.FrameLayout;

import cn.domob.android.ads.RTSplashAd;
import cn.domob.android.ads.RTSplashAdListener;
import cn.domob.android.ads.SplashAd;

import com.galrilor.airindex.base.BaseActivity;

import app.util2.Log2;

public class SplashActivity extends BaseActivity {
    private FrameLayout rootView;
    private RTSplashAd splashAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.rootView = (FrameLayout)this.getWindow().getDecorView();
        super.onCreate(savedInstanceState);
        this.updateOrientation();
    }

    private void updateOrientation() {
        this.splashAd = new RTSplashAd(this, "YOUR_DOMOB_PUBLISHER_ID", "YOUR_DOMOB_PLACEMENT_ID", SplashAd.SplashMode.SplashModeFullScreen);
        // The listener is attached before splash is called, so callbacks arising from that call
        // reach it.
        this.splashAd.setRTSplashAdListener(new SplashAdListener());
        this.splashAd.splash(this, this.rootView);
    }

    /**
     * Each callback logs its own label under this class name. Only onRTSplashDismiss does more,
     * closing splashAd before it logs.
     */
    private class SplashAdListener implements RTSplashAdListener {
        @Override
        public void onRTSplashPresent() {
            Log2.logVerbose(SplashActivity.this.getLocalClassName(), String.format("onRTSplashPresent()", new Object[0]));
        }

        @Override
        public void onRTSplashDismiss() {
            SplashActivity.this.splashAd.closeRTSplash();
            Log2.logVerbose(SplashActivity.this.getLocalClassName(), String.format("onRTSplashDismiss()", new Object[0]));
        }

        @Override
        public void onRTSplashLoadFailed() {
            Log2.logVerbose(SplashActivity.this.getLocalClassName(), String.format("onRTSplashLoadFailed()", new Object[0]));
        }
    }
}
