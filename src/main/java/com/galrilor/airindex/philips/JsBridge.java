/*
 * Two-way bridge between a page and the app. jsFnCall routes page calls to JsBridgeListener by
 * function name, and javaFnCall pushes "name::data" into the page's displayJavaMsg function.
 * destroy() clears both references, so later calls from either side return without effect.
 */
package com.galrilor.airindex.philips;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class JsBridge {
    // Variables
    private WebView webView;
    private JsBridgeListener listener;

    public JsBridge(JsBridgeListener listener, WebView webView) {
        this.listener = listener;
        this.webView = webView;
    }

    public void destroy() {
        webView = null;
        listener = null;
    }

    @JavascriptInterface
    public void javaFnCall(String fnName, String fnData){
        final WebView view = webView;
        if(view == null) return;
        // Both parts are escaped so quotes, backslashes and line breaks cannot end the
        // single-quoted literal. For example, fnData a'b becomes a\'b.
        String url = "javascript:displayJavaMsg('" + escapeJs(fnName) + "::" +escapeJs(fnData)+ "')";
        // Page scripts call this on the JavaScript bridge thread, so the load is posted to the
        // WebView's UI thread.
        view.post(() -> { if(webView != null) view.loadUrl(url); });
    }

    /** Escapes a value for use inside a single-quoted JavaScript string. */
    private static String escapeJs(String value){
        if(value == null) return null;
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @JavascriptInterface
    public void jsFnCall(String fnName, String fnData){
        // Names other than the three listed are ignored.
        if(listener == null) return;
        if("openUrlInBrowser".equals(fnName)){
            listener.onOpenUrl(fnData);
        }else if("webContentLoaded".equals(fnName)){
            listener.onWebContentLoaded2(fnData);
        }else if("closeWebView".equals(fnName)){
            listener.onCloseWebView2(fnData);
        }
    }

    /**
     * jsFnCall calls these on the WebView's JavaScript bridge thread, not the UI thread.
     */
    public interface JsBridgeListener{
        void onOpenUrl(String urlString);
        void onWebContentLoaded2(String message);
        void onCloseWebView2(String message);
    }
}
