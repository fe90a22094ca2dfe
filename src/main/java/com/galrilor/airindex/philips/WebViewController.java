/*
 * Owns one WebView and the JsBridge exposed to it as "JsHandler". configure() enables JavaScript
 * and storage and adds the bridge; loadUrl and sendDataToWebview drive the page; cleanUp removes
 * the bridge, detaches the view and destroys it. Because addJavascriptInterface applies from the
 * next page load, configure must run before loadUrl. After cleanUp, loadUrl and configure must not
 * be called, since webView is null.
 */
package com.galrilor.airindex.philips;

import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewController {
    private JsBridge jsBridge;
    private WebView webView;

    public WebViewController(JsBridge.JsBridgeListener listener, WebView webView) {
        jsBridge = new JsBridge(listener, webView);
        this.webView = webView;
    }

    /**
     * The view is removed from its parent before destroy(). jsBridge.destroy() then clears the
     * bridge's view, so a javaFnCall already posted skips its loadUrl.
     */
    public void cleanUp(){
        webView.removeJavascriptInterface("JsHandler");
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.stopLoading();
        webView.removeAllViews();
        ViewGroup viewGroup = (ViewGroup) webView.getParent();
        if(viewGroup != null){
            viewGroup.removeView(webView);
        }
        webView.destroy();

        jsBridge.destroy();
        webView = null;
        jsBridge = null;
    }

    public void loadUrl(String url){
        webView.loadUrl(url);
    }

    public void sendDataToWebview(String message) {
        // Does nothing after cleanUp. Otherwise the page receives displayJavaMsg with
        // "sendDataToWebview::" followed by the message.
        if(jsBridge == null) return;
        jsBridge.javaFnCall("sendDataToWebview", message);
    }

    public void configure(){
        WebSettings  webSettings = webView.getSettings();
        //支持JavaScript
        webSettings.setJavaScriptEnabled(true);
        // 开启 DOM storage API 功能
        webSettings.setDomStorageEnabled(true);

        //开启 database storage API 功能
        webSettings.setDatabaseEnabled(true);
        //最大缓存
        webSettings.setAppCacheMaxSize(8192);

        // 开启 Application Caches 功能
        webSettings.setAppCacheEnabled(true);

        //设置 WebView 缓存。在加载网页时网页缓存在本地加载的更快，这里有几个枚举值：
        // LOAD_CACHE_ELSE_NETWORK只要本地有，无论是否过期，或者no-cache都使用缓存中的数据。
        // LOAD_NO_CACHE不使用缓存，只从网络获取数据。
        // LOAD_DEFAULT根据cache-control决定是否从网络上取数据。
        // LOAD_CACHE_ONLY不使用网络，只读取本地缓存数据。
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        //支持文件访问
        webSettings.setAllowFileAccess(true);

        //支持插件
        webSettings.setPluginState(WebSettings.PluginState.ON);

        //设置支持缩放
        webSettings.setBuiltInZoomControls(false);//是否声明有内置的缩放组件缩放

        //Sets whether the WebView should stretch its content width based on the device display metrics.
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.addJavascriptInterface(jsBridge, "JsHandler");

    }
}
