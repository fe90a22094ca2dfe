/*
 * Loads an info page chosen by intent extras into a WebView. The action extra picks the page
 * folder; for the pollutant action the pollutant extra names the page, and otherwise the type
 * extra does. The address is built with a language code and passed through BackendRedirect before
 * loading.
 */
package com.galrilor.airindex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.http.BackendRedirect;
import app.util2.Log2;

public class AISimpleWebActivity extends Activity {
	private String action, pollutant, type;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_web_layout);
		
		Intent intent = getIntent();
		action = intent.getStringExtra("com.galrilor.airindex.action");
		pollutant = intent.getStringExtra("com.galrilor.airindex.pollutant");
		type = intent.getStringExtra("com.galrilor.airindex.type");
		
		initWebView();
		loadPage();
	}

	private void initWebView() {
		webView = (WebView)findViewById(R.id.simpleWeb_webView_id);
		webView.setWebViewClient(webViewClient);
		
		WebSettings settings = webView.getSettings();
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setUseWideViewPort(true);
		settings.setAllowFileAccess(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
	}
	
	/**
	 * For example, action pollutant with pollutant pm25 in traditional Chinese gives
	 * .../cht/pollutant/pm25.html. Any other action uses type instead, and a missing extra is
	 * formatted as the text null.
	 */
	private void loadPage() {
		String url;
		if("pollutant".equals(action)) {
			url = String.format("http://203.0.113.10/air/air/v5/%s/%s/%s.html",
					getLanguageCode(), action, pollutant);
		} else {
			url = String.format("http://203.0.113.10/air/air/v5/%s/%s/%s.html",
					getLanguageCode(), action, type);
		}
		
		Log2.logDebug(getLocalClassName(), String.format("loadUrl(%s)", url));
		webView.loadUrl(BackendRedirect.redirect(url));
	}
	
	/**
	 * Any language other than the two Chinese names, including null, maps to en.
	 */
	private String getLanguageCode() {
		String language = App.getInstance().getLanguage();
		String code;
		if (TextUtils.equals(language, "简体中文")) {
			code = "chs";
		} else if (TextUtils.equals(language, "繁體中文")) {
			code = "cht";
		} else {
			code = "en";
		}
		return code;
	}
	
	private WebViewClient webViewClient = new WebViewClient() {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps the WebView on this page when a link inside it is tapped.
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			
		}
	};
}
