/*
 * Shows a help web page for the access-point setup step, localized by the app's locale code. The
 * view is inflated and kept until onDestroyView; onViewCreated configures the WebView and loads
 * the page, and onPause and onResume are passed on to the WebView. onDestroyView stops and
 * destroys the WebView. handleBackPressed lets the host step back through the page history before
 * it handles Back itself.
 */
package com.galrilor.airindex.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.galrilor.airindex.FIApp;
import com.galrilor.airindex.R;

public class PhilipsEwsAPModeFragment extends Fragment {
	private FrameLayout rootLayout;
	private WebView helpWebView;
	/**
	 * The %s is replaced by FIApp's locale code in onViewCreated, giving one help page per locale.
	 */
	private final String helpUrlFormat = "https://app-help.example/app/philips/ews/%s/ews-help.html";

	private void initWebView(){
		// Color 0 is fully transparent, so the layout behind shows until the page draws.
		helpWebView.setBackgroundColor(0);
		WebSettings settings = helpWebView.getSettings();
		// The page is always fetched from the network, never from cache.
		settings.setCacheMode( WebSettings.LOAD_NO_CACHE );
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setUseWideViewPort( true );
		settings.setAllowFileAccess( true );
		settings.setSupportZoom( false );
		settings.setBuiltInZoomControls( false );
		settings.setSupportMultipleWindows( false );
		settings.setJavaScriptEnabled( true );
		settings.setJavaScriptCanOpenWindowsAutomatically( true );
		// Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
		// to an external browser.
		helpWebView.setWebViewClient( new WebViewClient() );
		helpWebView.setWebChromeClient( new WebChromeClient() );
	}

	public static PhilipsEwsAPModeFragment newInstance(){
		PhilipsEwsAPModeFragment fragment = new PhilipsEwsAPModeFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated only when no layout is cached; onDestroyView clears rootLayout, so a new view
		// is built after each destroy.
		if(rootLayout == null){
			rootLayout = (FrameLayout) inflater.inflate(R.layout.philips_ap_ews_access_point_mode, container, false);
			helpWebView = (WebView) rootLayout.findViewById(R.id.philips_ews_ap_help_web);
		}
	    return rootLayout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The WebView is stopped, its clients detached and it is removed from its parent before
		// destroy() runs.
		helpWebView.stopLoading();
		helpWebView.setWebViewClient( null );
		helpWebView.setWebChromeClient( null );
		helpWebView.removeAllViewsInLayout();
		rootLayout.removeView(helpWebView);
		helpWebView.destroy();
		rootLayout.removeAllViewsInLayout();
		// Cleared so the next onCreateView inflates a fresh layout; onPause and onResume would
		// throw if called after this without a new view.
		helpWebView = null;
		rootLayout = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		helpWebView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		helpWebView.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		initWebView();
		String s = String.format(helpUrlFormat, FIApp.getInstance().getLocaleCode());
		helpWebView.loadUrl(s);
	}

	public boolean handleBackPressed(){
		// Returns true when the WebView went back a page and the press is consumed; false tells
		// the host to handle Back itself.
		if(helpWebView.canGoBack()){
			helpWebView.goBack();
			return true;
		}
		return false;
	}
}
