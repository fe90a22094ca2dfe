/*
 * Image view that carries the ad item it shows: setAd stores it and getCurrentAd returns it until
 * the view is detached from its window, which sets it back to null.
 */
package com.galrilor.airindex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galrilor.airindex.bean.BannerBean;

public class InterstitialAdView<T extends BannerBean> extends ImageView {

    private BannerBean ad;

    public InterstitialAdView(Context context) {
        super(context);
    }

    public InterstitialAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterstitialAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BannerBean getCurrentAd() {
        return ad;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ad = null;
    }

    public void setAd(T ad) {
        this.ad = ad;
    }

}
