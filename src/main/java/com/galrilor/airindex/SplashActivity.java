package com.galrilor.airindex;

import android.os.Bundle;
import android.widget.FrameLayout;

import cn.domob.android.ads.an;
import cn.domob.android.ads.ao;
import cn.domob.android.ads.aq;

import com.galrilor.airindex.base.BaseActivity;
import com.galrilor.airindex.base.LogUtils;

public class SplashActivity extends BaseActivity {
    private FrameLayout rootView;
    private an splashAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The decor view is read before super.onCreate and used as the root below. This activity
        // sets no content view of its own.
        this.rootView = (FrameLayout)this.getWindow().getDecorView();
        super.onCreate(savedInstanceState);
        this.updateOrientation();
    }

    private void updateOrientation() {
        this.splashAd = new an(this, "YOUR_DOMOB_PUBLISHER_ID", "YOUR_DOMOB_PLACEMENT_ID", aq.a_2.SplashModeFullScreen);
        this.splashAd.a(new SplashAdListener());
        this.splashAd.a(this, this.rootView);
    }

    /**
     * Each callback logs its own label under this class name. Only b() does more, calling a() on
     * splashAd before it logs.
     */
    private class SplashAdListener implements ao {
        @Override
        public void a() {
            LogUtils.log(SplashActivity.this.getLocalClassName(), String.format("onRTSplashPresent()", new Object[0]));
        }

        @Override
        public void b() {
            SplashActivity.this.splashAd.a();
            LogUtils.log(SplashActivity.this.getLocalClassName(), String.format("onRTSplashDismiss()", new Object[0]));
        }

        @Override
        public void c() {
            LogUtils.log(SplashActivity.this.getLocalClassName(), String.format("onRTSplashLoadFailed()", new Object[0]));
        }
    }
}
