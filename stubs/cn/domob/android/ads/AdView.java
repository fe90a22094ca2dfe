// Stand-in for the Domob ad SDK's banner view (an ad service, not rebuilt here). No ad network is reached: the view
// shows a plain placeholder banner marked "Ad", and no ad ever asks its listener to share.
package cn.domob.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdEventListener listener;

    public AdView(Context context, String publisherId, String placementId, boolean autoRefresh) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
    }

    /** "320x50": the banner's size in dp. */
    public void setAdSize(String size) {
        String[] sides = size.split("x");
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(Integer.parseInt(sides[0]) * density));
        setMinimumHeight(Math.round(Integer.parseInt(sides[1]) * density));
    }

    public void setAdEventListener(AdEventListener listener) {
        this.listener = listener;
    }
}
