/*
 * Shows a locally hosted HTML page in a WebView, chosen by string extras on the launching intent.
 * onCreate reads the action, pollutant and type extras, sets up the WebView, then builds a path
 * from the configured internalWebPrefix, the locale segment from getCurrentCode, the action, and
 * either the pollutant or the type name, and loads it.
 */
package com.galrilor.airindex;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrilor.airindex.util.AppUtils;
import app.util2.Log2;

/**
 * 《 详情界面 》
 */
public class AIPollutantDetailsActivity extends BaseActivity
{
    /**
     * Read from the intent in onCreate and used only by loadPage; each is null when its extra is
     * absent.
     */
    private String action;
    private String pollutant;
    private String type;

    private WebView webView;
    private WebViewClient webViewClient;

    public AIPollutantDetailsActivity()
    {
        // Built at construction so initWebView can attach it.
        webViewClient = new DetailsWebViewClient(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_web_layout);

        Intent inIntent = getIntent();
        action = inIntent.getStringExtra("action");
        pollutant = inIntent.getStringExtra("pollutant");
        type = inIntent.getStringExtra("type");

        // initWebView must run first: loadPage calls loadUrl on the webView field that initWebView
        // assigns.
        initWebView();
        loadPage();
    }

    private void initWebView()
    {
        this.webView = (WebView)this.findViewById(R.id.simpleWeb_webView_id);
        this.webView.setWebViewClient(webViewClient);

        WebSettings webSettings = webView.getSettings();
        // With no cache, each load of the page fetches it again instead of reusing a cached copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    private void loadPage()
    {
        String path = null;
        // Example: action "pollutant" with pollutant "pm25" gives prefix/code/pollutant/pm25.html.
        // Any other action, such as "index" with type "aqi", gives prefix/code/index/aqi.html. A
        // null extra is written by String.format as the text "null".
        if ("pollutant".equals(action))
            path = String.format("%s/%s/%s/%s.html", AppUtils.getProperty("internalWebPrefix"), getCurrentCode(),action,pollutant);
        else
            path = String.format("%s/%s/%s/%s.html",AppUtils.getProperty("internalWebPrefix"), getCurrentCode(),action,type);
        Log2.logInfo(getLocalClassName(),String.format("loadUrl(%s)",path));
        webView.loadUrl(path);
    }

    private String getCurrentCode()
    {
        String locale = AIApp.getInstance().getLocale();
        if (TextUtils.equals(locale,""))
            return "";
        else if (TextUtils.equals(locale,""))
            return "";
        else
            return "";
    }
}
