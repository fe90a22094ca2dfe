/*
 * Shows a web sign-in page in a WebView and watches its navigations for the redirect URL. start
 * passes the auth URL and the redirect prefix as extras, and onCreate reads them and loads the
 * page. When a navigation begins with the prefix, the full URL goes out as a local broadcast with
 * action action_redirect_result and the activity finishes; Platform's receiver picks that
 * broadcast up. Every other navigation is handled by ExternalLinkClient.
 */
package com.galrilor.airindex.social;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.util2.ExternalLinkClient;
import app.util2.FullscreenChromeClient;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.DABasicActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/** 负责处理网页的认证 **/
public class AuthWebActivity extends DABasicActivity {
	private WebView webView;
	private FrameLayout container;
	private RedirectWebViewClient webClient;
	private String url;
	private String redirectUrl;
	
	/**
	 * An empty auth URL launches nothing. A context that is not an activity has no task to join,
	 * so the launch needs FLAG_ACTIVITY_NEW_TASK.
	 */
	public static final void start(Context context, String authUrl, String redirectUrl) {
		if( TextUtils.isEmpty(authUrl) ) {
			return;
		}
		Intent it = new Intent(context.getApplicationContext(), AuthWebActivity.class);
		it.putExtra("url", authUrl);
		it.putExtra("RedirectUrl", redirectUrl);
		if (!(context instanceof Activity) ) {
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(it);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so it is in place before the window and
		// content view are created.
		applyAnimBottomTheme(getThemeMode());
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_layout);
        container = (FrameLayout) findViewById(R.id.web_layout_id);
		Intent it = getIntent();
        url = it.getStringExtra("url");
        redirectUrl = it.getStringExtra("RedirectUrl");
		setupWebView();
    }
    
    @SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		webView = (WebView) findViewById(R.id.web_webview);
		
		WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Force dark is used only above API 28 and only in dark mode; otherwise the page keeps its
		// own colours.
		if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.P ) {
			boolean isDarkMode = App.Companion.getInstance().isDarkMode();
			if ( isDarkMode ) {
				settings.setForceDark(WebSettings.FORCE_DARK_ON);
			}
		}
		{
			webView.setLongClickable(true);
			webView.setScrollbarFadingEnabled(true);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		}
		{
			// The client gets the application context, so it does not hold this activity through
			// its context.
			webClient = new RedirectWebViewClient(getApplicationContext());
			webView.setWebViewClient(webClient);
		}
		{
			webView.setWebChromeClient(new FullscreenChromeClient());
		}
		webView.loadUrl(url);
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	webView.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	webView.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	// Stops loading and drops both clients first so no callback reaches the finishing
    	// activity. The WebView is then removed from its parent before destroy, and the link
    	// client is detached last.
    	super.onDestroy();
    	webView.stopLoading();
    	webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        webView.removeAllViews();
        container.removeView(webView);
        webView.destroy();
        container.removeAllViews();
        webClient.detach();
        webClient = null;
        webView = null;
        container = null;
    }
    
    private class RedirectWebViewClient extends ExternalLinkClient {
    	
    	public RedirectWebViewClient(Context context) {
    		super(context);
    	}
    	
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// This is a prefix match, so any query or fragment after redirectUrl stays in the
    		// broadcast URL. Returning true keeps the WebView from loading the redirect target
    		// itself.
    		if( url.startsWith(redirectUrl) ) {
    			Intent it = new Intent("action_redirect_result");
    			it.putExtra("redirect_result", url);
    			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(it);
    			finish();
    			return true;
    		}
    		return super.shouldOverrideUrlLoading(view, url);
    	}
    }
}
