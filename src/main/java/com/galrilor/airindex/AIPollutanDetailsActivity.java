/*
 * Shows a pollutant or category detail page in a WebView. onCreate stores three intent extras in
 * fields, sets up the WebView, then builds a URL from the app language, the action and either the
 * pollutant or type extra. The URL is passed through BackendRedirect before loading. initWebView
 * must run before loadUrl, because loadUrl uses webView.
 */
package com.galrilor.airindex;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrilor.airindex.base.BaseActivity;
import app.http.BackendRedirect;
import app.util2.Log2;

public class AIPollutanDetailsActivity extends BaseActivity {

    private WebView webView;
    private String action;
    private String pollutant;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_web_layout);

        Intent intent = getIntent();
        action = intent.getStringExtra("com.galrilor.airindex.action");
        pollutant = intent.getStringExtra("com.galrilor.airindex.pollutant");
        type = intent.getStringExtra("com.galrilor.airindex.type");

        initWebView();
        loadUrl();
    }

    private void initWebView() {
        webView = (WebView) findViewById(R.id.simpleWeb_webView_id);
        webView.setWebViewClient(webViewClient);

        WebSettings webSettings = webView.getSettings();
        // LOAD_NO_CACHE makes each visit fetch the page from the network instead of a cached copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    private void loadUrl() {

        String url;
        // Example: action "pollutant" with pollutant "pm25" under Traditional Chinese gives
        // .../cht/pollutant/pm25.html. Any other action, including a missing one, uses the type
        // extra instead, and a missing extra is formatted as "null".
        if("pollutant".equals(action))
            url = String.format("http://203.0.113.10/air/air/v5/%s/%s/%s.html", getLanguage(), action, pollutant);
        else
            url = String.format("http://203.0.113.10/air/air/v5/%s/%s/%s.html", getLanguage(), action, type);
        Log2.logDebug(getLocalClassName(), String.format("loadUrl(%s)", url));
        webView.loadUrl(BackendRedirect.redirect(url));
    }

    // Maps the app's display language to the page's language path segment.
    private String getLanguage() {
        String lan = App.getInstance().getLanguage();

        // TextUtils.equals accepts null, so an unset language falls through to "en" like any
        // unmatched name.
        if(TextUtils.equals(lan, "简体中文"))
            return "chs";
        else if(TextUtils.equals(lan, "繁體中文"))
            return "cht";
        else return "en";
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    };
}
