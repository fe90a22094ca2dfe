/*
 * Shows one web page whose address and optional title arrive as the intent extras "url" and
 * "title". onCreate reads the extras and builds the DocsViewerClient before initViews inflates the
 * layout, wires the toolbar and navigation buttons, and configures the WebView, which then loads
 * the url. The client has to exist by then because initWebView installs it. Links whose extension
 * is pdf are rerouted through the Google Docs viewer prefix. Each finished page refreshes the
 * back/forward icons and, while no title is known, adopts the page title. onDestroy tears down the
 * listeners, WebView and client in a fixed order.
 */
package com.galrilor.airindex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.util2.ExternalLinkClient;
import app.util2.FullscreenChromeClient;
import app.util2.Log2;

// 包装 WebActivity, ，加载请求url
public class AIWebActivity extends BaseActivity
{
	// 保存要加载的url
	private String url;
	/**
	 * Null or empty when the intent carried no title; onPageFinished then fills it from the page,
	 * and once it is non-empty it is never replaced.
	 */
	private String title;
	private LinearLayout containerLayout;
	WebView webView;
	private ImageButton backButton;
	private ImageButton forwardButton;
	private ImageButton refreshButton;
	// 声明 WebClient
	private DocsViewerClient webClient;
	// 定义 Google docs viewer 的前缀
	private final String docsViewerPrefix = "https://docs.google.com/gview?embedded=true&url=";
	private Toolbar toolbar;
	// 后退、前进、刷新按钮的点击监听
	private View.OnClickListener clickListener = new WebNavigationClickListener(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only has an effect if startHelper has already created the loading dialog; before that
		// the helper is null and BaseActivity skips the call.
		applyHelperState(true);
		
		// Must run before initViews: initViews reads title, and initWebView reads url and installs
		// webClient, both set here.
		readIntentExtras();
		initViews();
		
		// 只针对汽车连接， 让 Activiy 横屏并保持屏幕常亮
		registerOrientationReceiver();
	}

	private void readIntentExtras() 
	{
		Intent intent = getIntent(); 
		// May be null when the extra is missing; it is passed unchanged to loadPage in
		// initWebView.
		url = intent.getStringExtra("url");
		title = intent.getStringExtra("title");
		
		// 创建 webClient
		webClient = new DocsViewerClient(getApplicationContext());
	}

	private void initViews() 
	{
		setContentView(R.layout.webview_layout);

		// 初始化控件
		containerLayout = (LinearLayout)findViewById(R.id.web_layout_id);
		backButton = (ImageButton) findViewById(R.id.web_webview_back_id);
		forwardButton = (ImageButton) findViewById(R.id.web_webview_forward_id);
		refreshButton = (ImageButton) findViewById(R.id.web_webview_refresh_id);
		
		// 设置ToolBar
		toolbar = (Toolbar) findViewById(R.id.web_toolbar_id);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		// The up arrow arrives as android.R.id.home, which onOptionsItemSelected turns into
		// finish().
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		
		// The title may still be null here; onPageFinished supplies the page title later in that
		// case.
		setTitle(title);
		setClickListeners();
		initWebView();
	}

	protected void setClickListeners() 
	{
		refreshButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		forwardButton.setOnClickListener(clickListener);
	}

	// 配置 WebView
	private void initWebView()
	{
		webView = (WebView)findViewById(R.id.web_webView_id);
		// 允许长按
		webView.setLongClickable(true);
		
		//设置自动显示/隐藏滚动条
		webView.setScrollbarFadingEnabled(true);
		//滚动条覆盖在内容内部
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		// Web 设置
		WebSettings webSettings = webView.getSettings();
		// 设置不使用缓存
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		// 使用宽视口
		webSettings.setUseWideViewPort(true);
        // 设置网页手动可以缩放
		webSettings.setSupportZoom(true);
		// 不显示内置缩放按钮
		webSettings.setBuiltInZoomControls(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		// The client is installed before loadPage so that the first page's onPageFinished already
		// reaches DocsViewerClient.
		webView.setWebViewClient(webClient);
		webView.setWebChromeClient(new FullscreenChromeClient());
		loadPage(url);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// After finishing, the item still falls through to super, and its result is returned.
			finish();
			break;

		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	// 销毁顺序： webView -> webClient -> containerLayout
	@Override
	protected void onDestroy() 
	{
		// super runs first, so BaseActivity dismisses the loading dialog, unregisters the
		// orientation receiver and clears keep-screen-on before this teardown.
		super.onDestroy();
		// 置空监听器
		backButton.setOnClickListener(null);
		forwardButton.setOnClickListener(null);
		refreshButton.setOnClickListener(null);
		// Clients are cleared before stopLoading so no later page callback reaches
		// DocsViewerClient, whose onPageFinished touches webView and the buttons that are nulled
		// below.
		webView.setWebViewClient(null);
		webView.setWebChromeClient(null);
		
		webView.stopLoading();
		webView.removeAllViewsInLayout();
		// The WebView is taken out of its parent layout before destroy() is called on it.
		containerLayout.removeView(webView);
		containerLayout.removeAllViewsInLayout();
		// Webview使用结束后，一定要执行这个func清理内存,
		webView.destroy();
		// 等待webView释放完毕后释放webClient
		webClient.detach();
		// 释放引用
		webClient = null;
		webView = null;
		containerLayout = null;
		backButton = null;
		forwardButton = null;
		refreshButton = null;
	}
	
	// 刷新前进后退按钮状态
	private void updateNavButtons()
	{
		// The buttons stay clickable either way; only the icon changes, to the blue selector when
		// history allows the move and to the pressed drawable when it doesn't.
		if (webView.canGoBack()) 
			backButton.setImageResource(R.drawable.btn_back_blue_selector);
		else 
			backButton.setImageResource(R.drawable.nav_back_pressed);
		
		if (webView.canGoForward()) 
			forwardButton.setImageResource(R.drawable.btn_forward_blue_selector);
		else
			forwardButton.setImageResource(R.drawable.nav_forward_pressed);
	}
	
	private void loadPage(String urlString)
	{
		// The single loading path, shared by initWebView and the PDF rewrite in DocsViewerClient.
		webView.loadUrl(urlString);
	}
	
	/**
	 * An inner class, so it can reach the activity's loadPage, docsViewerPrefix, title and
	 * webView.
	 */
	private class DocsViewerClient extends ExternalLinkClient 
	{
		public DocsViewerClient(Context context)
		{
			super(context);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			Log2.logDebug(getLocalClassName(), "shouldOverrideUrlLoading的url="+url);
			boolean isHandled = false;
			String extension = MimeTypeMap.getFileExtensionFromUrl(url);
			
			if (TextUtils.isEmpty(extension)) 
				isHandled = super.shouldOverrideUrlLoading(view, url);
			else 
			{
				// 判断是Pdf文件类型
				boolean isPdfFile = "pdf".equalsIgnoreCase(extension);
				//	开头是否是 https://docs.google.com/gview?embedded=true&url=
				boolean isStartWithDocsPrefix = url.startsWith(docsViewerPrefix);
				// 如果是pdf文件, 并且不是url不是 Docs Viewer开头
				if(isPdfFile && !isStartWithDocsPrefix)
				{
					// Only the local parameter is reassigned; the prefix check above keeps an
					// already wrapped address from being wrapped a second time.
					url = docsViewerPrefix + url;
					loadPage(url);
					isHandled = true;
				}
				else
					isHandled = super.shouldOverrideUrlLoading(view, url);
			}
			
			return isHandled;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			Log2.logDebug(getLocalClassName(), "onPageFinished()的Url="+url);
			
			// Navigation history is only settled once a page has finished, so the icons are
			// refreshed here.
			updateNavButtons();
			super.onPageFinished(view, url);
			
			//设置WebView标题
			if(TextUtils.isEmpty(title))
			{
				// If the page has no title either, title stays empty and the next finished page is
				// tried again.
				title = webView.getTitle();
				setTitle(title);
			}
		}
	}
}
