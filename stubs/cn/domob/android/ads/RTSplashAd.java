// Stand-in for the Domob ad SDK's real-time splash ad (an ad service, not rebuilt here). No ad network is reached:
// splash() lays a plain placeholder marked "Ad" over the given root view and reports it presented; it is dismissed
// after three seconds.
package cn.domob.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class RTSplashAd {
    private static final long DISPLAY_MS = 3000;

    private RTSplashAdListener listener;
    private TextView placeholder;

    public RTSplashAd(Context context, String publisherId, String placementId, SplashAd.SplashMode mode) {
    }

    public void setRTSplashAdListener(RTSplashAdListener listener) {
        this.listener = listener;
    }

    public void splash(Context context, View root) {
        placeholder = new TextView(context);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.BLACK);
        placeholder.setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
        ((ViewGroup) root).addView(placeholder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) listener.onRTSplashPresent();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (placeholder != null && listener != null) listener.onRTSplashDismiss();
        }, DISPLAY_MS);
    }

    public void closeRTSplash() {
        if (placeholder == null) return;
        ViewGroup parent = (ViewGroup) placeholder.getParent();
        if (parent != null) parent.removeView(placeholder);
        placeholder = null;
    }
}
