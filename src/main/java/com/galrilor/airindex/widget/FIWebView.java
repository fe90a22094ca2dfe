/*
 * Configures a WebView for display-only content: JavaScript, DOM storage and app cache are on,
 * zooming and multiple windows are off, and focus, long-click and touch handling are disabled so
 * that touches go back to the parent views.
 */
package com.galrilor.airindex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrilor.airindex.App;

public class FIWebView extends WebView {
    public FIWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public FIWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        Resources resources = getResources();
        int uiMode = resources.getConfiguration().uiMode;

        WebSettings webSettings = getSettings();
        webSettings.setAppCacheEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Forced dark rendering is requested only on API levels above P and only when the app
        // instance reports dark mode, checked once at construction.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && App.Companion.getInstance().isDarkMode()) {
            webSettings.setForceDark(WebSettings.FORCE_DARK_ON);
        }

        // No long-click to pop up menu
        setLongClickable(false);
        // Set default scrollbar mode
        setScrollbarFadingEnabled(true);

        // Setting a plain WebViewClient keeps link navigation inside this view instead of handing
        // it to another app.
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient());

        setFocusable(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super is not called, so the WebView neither scrolls nor passes touches to the page; the
        // event returns to the parent unconsumed.
        return false;        // never consume touch events
    }
}
