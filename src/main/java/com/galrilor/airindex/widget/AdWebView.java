/*
 * Shows ads in a WebView set up with JavaScript and DOM storage and with zoom, scrollbars, focus
 * and long press turned off. onTouchEvent turns a press that stays within the touch slop into
 * performClick and reports the first drag beyond the slop to InteractiveListener, once. The setAd
 * overloads remember the ad and load either its raw HTML or its URL.
 */
package com.galrilor.airindex.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrilor.airindex.bean.BannerBean;
import com.galrilor.airindex.bean.FocusAd;
import com.galrilor.airindex.bean.PmpAd;

/**
 * Description: 加载ad的WebView
 */
public class AdWebView extends WebView {

    private boolean pressed;
    private float downX, downY;
    private int touchSlop;
    /**
     * Cleared on the first drag and never set again, so the listener fires at most once per view.
     */
    private boolean notifyPending = true;
    private InteractiveListener interactiveListener;
    private BannerBean currentAd;

    public AdWebView(Context context) {
        super(context);
        initSettings(context);
    }

    public AdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings(context);
    }

    public AdWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSettings(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        WebSettings settings = getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setSupportMultipleWindows(false);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // setForceDark exists from API 29, hence the check for anything above P.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
            settings.setForceDark(WebSettings.FORCE_DARK_ON);
        setFocusable(false);
        setLongClickable(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // With a WebViewClient set, links load inside this view instead of being handed to another
        // app.
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient());
    }

    public BannerBean getCurrentAd(){
        return currentAd;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                pressed = true;
                break;
            case MotionEvent.ACTION_UP:
                // A press that has not moved past the slop counts as a click.
                if (pressed)
                    performClick();
                pressed = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float x= event.getX();
                float y = event.getY();
                // Moving past the slop on either axis cancels the click.
                if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop){
                    pressed = false;
                    if (notifyPending && interactiveListener != null){
                        notifyPending = false;
                        interactiveListener.onInteraction();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                break;
        }
        // Every event still reaches the WebView so the page can scroll and respond.
        return super.onTouchEvent(event);
    }

    public void setAd(PmpAd ad){
        currentAd = ad;
        // The HTML comes from h5Content and has no base URL.
        loadDataWithBaseURL(null, ad.h5Content, "text/html", "UTF-8", null);
    }

    public void setAd(FocusAd ad){
        currentAd = ad;
        // FocusAd ads load their bannerAddress as a page.
        loadUrl(ad.bannerAddress);
    }

    public void setInteractiveListener(InteractiveListener interactiveListener){
        this.interactiveListener = interactiveListener;
    }

    public interface InteractiveListener{
        void onInteraction();
    }
}
