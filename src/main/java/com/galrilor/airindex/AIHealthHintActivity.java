/*
 * Shows a web page of health hints for one air-quality level. onCreate reads the level and hint
 * type from the starting intent, sets up the WebView, then builds a language-specific page address
 * and loads it through BackendRedirect. initWebView must run before loadHintUrl, because
 * loadHintUrl uses the webView field that initWebView assigns.
 */
package com.galrilor.airindex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.http.BackendRedirect;
import app.util2.Log2;

public class AIHealthHintActivity extends Activity {

	private int level;
	private String hintType;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.health_hint_layout);
		
		Intent intent = getIntent();
		// Defaults to 0 when the extra is absent. The level becomes the number after the
		// underscore in the page name.
		level = intent.getIntExtra("com.galrilor.airindex.level", 0);
		hintType = intent.getStringExtra("com.galrilor.airindex.hintType");
		
		initWebView();
		
		loadHintUrl();
	}

	private void initWebView() {
		webView = (WebView)findViewById(R.id.healthHint_webView_id);
		webView.setBackgroundColor(Color.TRANSPARENT);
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
	 * The app language picks the path segment: simplified Chinese gives chs, traditional Chinese
	 * gives cht, and any other value, including null, gives en. For example, hintType sport with
	 * level 3 in English yields .../en/hint/sport_3.html.
	 */
	private void loadHintUrl() {
		String url;
		String language = App.getInstance().getLanguage();
		if (TextUtils.equals(language, "简体中文")) {
			url = String.format("http://203.0.113.10/air/air/v5/%s/hint/%s_%s.html", 
					"chs", hintType, level);
		} else if (TextUtils.equals(language, "繁體中文")) {
			url = String.format("http://203.0.113.10/air/air/v5/%s/hint/%s_%s.html", 
					"cht", hintType, level);
		} else {
			url = String.format("http://203.0.113.10/air/air/v5/%s/hint/%s_%s.html", 
					"en", hintType, level);
		}
		
		// Ad-free users get a query flag appended after the page name.
		if (App.getInstance().isAdFree()) {
			url += "?p=1";
		}
		
		Log2.logInfo(getLocalClassName(), String.format("loadUrl(%s)", url));
		webView.loadUrl(BackendRedirect.redirect(url));
	}
	
	private WebViewClient webViewClient = new WebViewClient() {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from following links tapped inside the page, so the
			// hint page stays shown.
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			
		}
	};
}
