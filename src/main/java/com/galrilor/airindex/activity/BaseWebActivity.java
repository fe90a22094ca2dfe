/*
 * Supplies subclasses a WebView teardown: stop loading, clear its clients and children, detach it
 * from the parent, then destroy it.
 */
package com.galrilor.airindex.activity;

import android.view.ViewGroup;
import android.webkit.WebView;

public class BaseWebActivity extends BaseActivity {
	protected void removeWebView(ViewGroup parent, WebView webView) {
		webView.stopLoading();
		webView.setWebViewClient(null);
		webView.setWebChromeClient(null);
		webView.removeAllViews();
		parent.removeView(webView);
		webView.destroy();
	}
}
