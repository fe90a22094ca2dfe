/*
 * Shows the usage agreement as two collapsible local HTML pages, privacy policy and terms, picked
 * by app language. Each page sits in its own WebView and is toggled by its button. Opening one
 * page hides the other, so at most one is visible. The menu's agree item records acceptance in
 * Preferences, returns RESULT_OK and finishes; the up arrow just goes back. Both WebViews share
 * one ExternalLinkClient, which onDestroy detaches only after both views are released.
 */
package com.galrilor.airindex;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import app.db.Preferences;
import app.util2.ExternalLinkClient;
import app.util2.FullscreenChromeClient;

public class AgreementActivity extends BaseActivity implements View.OnClickListener
{
	private LinearLayout containerLayout;
	private WebView policyView;
	private WebView termsView;
	private View privacyButton;
	private View termsButton;
	/**
	 * Substituted into the asset file name by buildPolicyUrl, together with the privacyKey below.
	 */
	private final String termsKey = "terms";
	private final String privacyKey = "privacy";
	/**
	 * Shared by both WebViews, so it may only be detached once both are destroyed.
	 */
	private ExternalLinkClient webClient;
	private Toolbar toolbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		initToolbar();

		containerLayout = (LinearLayout) findViewById(R.id.agreement_layout_id);
		policyView = (WebView) findViewById(R.id.agreement_policy_id);
		termsView = (WebView) findViewById(R.id.agreement_terms_id);
		privacyButton = findViewById(R.id.agreement_privacyBtn_id);
		termsButton = findViewById(R.id.agreement_termsBtn_id);
				
		privacyButton.setOnClickListener(this);
		termsButton.setOnClickListener(this);
		
		// Created before configureWebView, which installs it on each view.
		webClient = new ExternalLinkClient(getApplicationContext());
		configureWebView(policyView);
		configureWebView(termsView);
		TrackerService.trackAgreement(getApplicationContext());
	}
	
	private void initToolbar() 
	{
		// 设置ToolBar
		toolbar = (Toolbar) findViewById(R.id.agreement_toolbar_id);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		setTitle(R.string.usage_agreement);
	}
	
	private void configureWebView(WebView webView)
	{
		//设置自动显示/隐藏滚动条
		webView.setScrollbarFadingEnabled(true);
		//滚动条覆盖在内容内部
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Web 设置
		WebSettings webSettings = webView.getSettings();
		// 设置不使用缓存
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setSupportMultipleWindows(true);
		// 使用宽视口
		webSettings.setUseWideViewPort(true);
        // 设置网页不可缩放
		webSettings.setSupportZoom(false);
		// 不显示内置缩放按钮
		webSettings.setBuiltInZoomControls(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Set client and chrome
		webView.setWebViewClient(webClient);
		webView.setWebChromeClient(new FullscreenChromeClient());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_agree, menu);
		// Returning true makes the agree item appear in the action bar.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;
		int itemId = item.getItemId();
		
		switch (itemId)
		{
		case android.R.id.home:
			// Leaves without setResult, so the caller receives the default RESULT_CANCELED.
			onBackPressed();
			break;
			
		case R.id.menu_agree_id:
			// Acceptance is stored before the result is set, so a caller seeing RESULT_OK can rely
			// on the stored flag.
			Preferences.getInstance().setPhilipsAgreementAccepted(true);
			setResult(RESULT_OK);
			finish();
			break;

		default:
			// Items not handled here are passed to super, which supplies the return value.
			ret = super.onOptionsItemSelected(item);
			break;
		}
		
		return ret;
	}
	
	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		switch (id) 
		{
		case R.id.agreement_privacyBtn_id: // 点击了隐私策略按钮
			// 点击后仍然显示则隐藏, 否则显示并绑定数据
			if (policyView.getVisibility() == View.VISIBLE)
			{
				// 隐藏条框的时候, WebView使用 INVISIBLE, 是为了保存滑动位置
				policyView.setVisibility(View.INVISIBLE);
			}
			else 
			{
				// 隐藏 termsWebView
				setVisibilityIfChanged(termsView, View.GONE);
				// The page is reloaded from its asset each time it is shown.
				policyView.setVisibility(View.VISIBLE);
				String url = buildPolicyUrl(privacyKey);
				policyView.loadUrl(url);
			}
			
			break;
			
		case R.id.agreement_termsBtn_id: // 点击了使用条款
			// 点击后仍然显示则隐藏, 否则显示并绑定数据
			if (termsView.getVisibility() == View.VISIBLE) 
			{
				// Terms hides with GONE and gives up its layout space, while the policy view hides
				// with INVISIBLE and keeps its space.
				termsView.setVisibility(View.GONE);
			}
			else 
			{
				// 隐藏 privacyWebView
				setVisibilityIfChanged(policyView, View.INVISIBLE);
				termsView.setVisibility(View.VISIBLE);
				String url = buildPolicyUrl(termsKey);
				termsView.loadUrl(url);
			}
			
			break;

		default:
			break;
		}
	}
	
	// 按语言加载
	private String buildPolicyUrl(String key)
	{
		// Compared against the language display names; any other value, null included, falls back
		// to English. Example: key "terms" with "繁體中文" selects the zh-Hant terms asset.
		String lang = App.getInstance().getLanguage();
		String url = null;
		if ("简体中文".equals(lang))
			url = String.format("file:///android_asset/philips_%s_zh-Hans.html", key);
		else if("繁體中文".equals(lang))
			url = String.format("file:///android_asset/philips_%s_zh-Hant.html", key);
		else
			url = String.format("file:///android_asset/philips_%s_en.html", key);

		return url;
	}
	
	@Override
	protected void onDestroy()
	{
		// super runs first, so BaseActivity's cleanup happens before the WebViews are released.
		super.onDestroy();
		privacyButton.setOnClickListener(null);
		termsButton.setOnClickListener(null);
		// 释放 WebView
		releaseWebView(policyView);
		releaseWebView(termsView);
		// Detached only after both WebViews that used it are destroyed.
		webClient.detach();
		webClient = null;
		
		termsView = null;
		policyView = null;
		termsButton = null;
		privacyButton = null;
		// Nulled last, because releaseWebView above still needs containerLayout to remove each
		// view.
		containerLayout = null;
	}
	
	// 彻底释放 WebView
	private void releaseWebView(WebView webView)
	{
		// Clients are cleared and loading stopped before the view is removed from containerLayout
		// and destroyed.
		webView.setWebViewClient(null);
		webView.setWebChromeClient(null);
		
		webView.stopLoading();
		webView.removeAllViewsInLayout();
		containerLayout.removeView(webView);
		webView.destroy();
	}
}
