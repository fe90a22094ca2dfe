/*
 * Adds air-quality devices from a vendor account that the user signs in to through OAuth inside a
 * WebView. The ViewFlipper's first child is a hint page with the brand's app icon and a store
 * link, and the Next menu item flips to the web view, which loads the login URL as soon as the
 * view is first built. The access and refresh tokens sit in package-visible fields. Any message
 * sent to refreshHandler calls submitDevice, which runs AddDeviceTask to post those tokens with
 * phone and location details. Results go to the hosting DevicesEditActivity, which is captured in
 * onAttach and cleared in onDetach; a task that finishes after detach only releases its result.
 */
package com.galrilor.airindex.fragment;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.galrilor.airindex.FIApp;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.image.ImageLoader;
import com.galrilor.airindex.network.ApiResult;
import com.galrilor.airindex.network.DeviceApi;
import com.galrilor.airindex.util.AppUtils;
import com.galrilor.airindex.widget.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IkairFragment extends DeviceConnectFragment implements View.OnClickListener{
	private ViewFlipper flipper; // View 容器
	private WebView webView; // 登录View
	private MenuItem menuNext;
	private Button linkButton; // 前往 iKair App 应用
	private DeviceApi deviceApi;
	private DevicesEditActivity activity;
	/**
	 * Package-visible token fields sent as vendor_params by AddDeviceTask; they are read on the
	 * background thread when the request JSON is built.
	 */
	String accessToken;
	String refreshToken;
	/**
	 * Created in onCreate and nulled in onDetach; any message it receives starts submitDevice on
	 * the thread whose looper it was built with, the main thread for onCreate.
	 */
	Handler refreshHandler;
	private final String appStoreUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.ikair.ikair";
	private final String oauthUrl = "https://oauth.ikair.com/account?client_id=YOUR_CLIENT_ID&response_type=token&state=abc";
	
	public static IkairFragment newInstance(){
		return new IkairFragment();
	}
	
	/**
	 * The loading dialog is shown before the task starts so onPostExecute can dismiss it.
	 * DeviceApi is fetched lazily with the application context because onDetach drops the
	 * reference.
	 */
	private void submitDevice() {
		activity.showLoadingDialog();
		if (deviceApi == null) {
			deviceApi = DeviceApi.getInstance(activity.getApplicationContext());
		}

		String deviceId = FIApp.getInstance().getDeviceId();
		AddDeviceTask asyncTask = new AddDeviceTask(deviceId);
		asyncTask.execute();
	}

	/**
	 * The execute params are unused; the phone id comes through the constructor, and the tokens
	 * and brand are read from the enclosing fragment.
	 */
	private class AddDeviceTask extends AsyncTask<String, Void, ApiResult> {
		private String deviceId; // 手机的唯一标识码

		public AddDeviceTask(String deviceId) {
			this.deviceId = deviceId;
		}

		@Override
		protected ApiResult doInBackground(String... params) {
			String device = buildRequestJson();
			ApiResult result = deviceApi.addDevice(device);
			if (!result.isSuccess()) {
				return result;
			}
			// On success each returned bean is stamped off the main thread with this fragment's
			// brand, the phone id and subscribeState 1 before the activity sees it.
			ArrayList<DeviceBean> list = result.devices;
			for (DeviceBean bean : list) {
				bean.setBrand(brand);
				bean.phoneId = deviceId;
				bean.subscribeState = 1;
			}
			return result;
		}

		/**
		 * Nests vendor_params (the two tokens) and user_info (location, phone id, app version and
		 * device make, model and OS) under the brand code. A JSONException yields null, which is
		 * passed straight to addDevice.
		 */
		private String buildRequestJson() {
			try {
				JSONObject vendorParamsJson = new JSONObject();
				vendorParamsJson.put("access_token", accessToken);
				vendorParamsJson.put("refresh_token", refreshToken);
				
				Location location = FIApp.getInstance().location;
				JSONObject userInfoJson = new JSONObject();
				// With no known location the lat and lon keys are left out entirely rather than
				// sent empty.
				if (location != null) {
					userInfoJson.put("lat", location.getLatitude());
					userInfoJson.put("lon", location.getLongitude());
				}
				userInfoJson.put("idfv", deviceId);
				userInfoJson.put("app_version", AppUtils.getAppVersion());
				userInfoJson.put("device_type", "Android");
				// Joins make and model with a space, e.g. brand "acme" and model "X1" give "acme
				// X1".
				userInfoJson.put("device_name", String.format("%s %s", Build.BRAND, Build.MODEL));
				userInfoJson.put("device_os", Build.VERSION.RELEASE);

				JSONObject deviceJson = new JSONObject();
				deviceJson.put("brand", brand.code);
				deviceJson.put("vendor_params", vendorParamsJson);
				deviceJson.put("user_info", userInfoJson);
				return deviceJson.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			// activity is nulled in onDetach, so a task that outlives the fragment only frees the
			// result and touches no views.
			if (activity == null) {
				result.release();
				return;
			}
			activity.dismissLoadingDialog();
			// Once the request finishes, whatever the outcome, the web view steps back one history
			// entry if it has one.
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
			}
			if (!result.isSuccess()) {
				ToastUtils.show(R.string.add_device_fail);
			} else {
				ArrayList<DeviceBean> list = result.devices;
				// Several devices use the list callback; otherwise element 0 is handed over alone.
				if (list.size() > 1) {
					activity.onDevicesAdded(list);
				} else {
					activity.onDeviceAdded(list.get(0));
				}
			}
			// Released on every path, after the beans have been passed to the activity.
			result.release();
		}
	}

	private class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) { // 收到消息后提交设备
			submitDevice();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (DevicesEditActivity)getActivity();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// Created only if null, so an existing handler is kept.
		if(refreshHandler == null){
			refreshHandler = new RefreshHandler();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The flipper and web view survive onDestroyView. They are inflated, and the login page
		// loaded, only the first time, and later calls return the same tree with the same WebView.
		if(flipper == null){
			flipper = (ViewFlipper)inflater.inflate(R.layout.fragment_ikair, container, false);
			linkButton = (Button)flipper.findViewById(R.id.deviceHint_linkBtn_id);
			ImageView appIcon = (ImageView)flipper.findViewById(R.id.deviceHint_appIcon_id);
			ImageLoader.getInstance().displayImage(appIcon, brand.appIconUrl);
			initWebView();
			linkButton.setOnClickListener(this);
		}
		linkButton.setText(R.string.ikair_app);
		return flipper;
	}
	
	private void initWebView(){
		webView = (WebView)flipper.findViewById(R.id.ikair_webView_id);
		// webViewClient is assigned by its field initializer when the fragment is constructed, so
		// it is already set here even though it is declared below.
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		WebSettings settings = webView.getSettings();
        // No cache, so the login page is always fetched fresh, and JavaScript with automatic
        // window opening is enabled so its scripts can run.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(true); //允许使用js
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.loadUrl(oauthUrl);
	}
	
	private WebViewClient webViewClient = new IkairWebViewClient(this);
	
	private WebChromeClient webChromeClient = new WebChromeClient();
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_next, menu);
		menuNext = menu.getItem(0);
		// If the flipper already shows the web view, for example when the menu is rebuilt after
		// Next was used, the Next item stays hidden.
		int currentIndex = flipper.getDisplayedChild();
		if(menuNext != null && currentIndex > 0){
			menuNext.setVisible(false);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){
			activity.setTitle(brand.name);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false for other items so they are handled elsewhere.
		if(item.getItemId() != R.id.menu_next_id){
			return false;
		}
		// Next only moves from the hint page (child 0) to the web view; after that the item is
		// hidden in every case.
		if(flipper.getDisplayedChild() == 0) {
			flipper.showNext();
		}
		if(menuNext != null){
			menuNext.setVisible(false);
		}
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		activity.setTitle(brand.name);
	}
	
	@Override
	public void onDestroyOptionsMenu() {
		menuNext = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The web view is torn down by detaching its clients, stopping loading and removing it
		// from the flipper before destroy. Every reference is then dropped, so the next attach
		// inflates a fresh tree in onCreateView.
		if(webView != null){
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
			webView.stopLoading();
			webView.removeAllViews();
			flipper.removeView(webView);
			webView.destroy();
			webView = null;
			flipper.removeAllViews();
		}
		// linkButton is dereferenced unconditionally, so onDetach expects onCreateView to have
		// run.
		linkButton.setOnClickListener(null);
		linkButton = null;
		flipper = null;
		activity = null;
		deviceApi = null;
		refreshHandler = null;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch(id){
		case R.id.deviceHint_linkBtn_id: // 前往 iKair 应用
			AppUtils.openUrl(getContext(), appStoreUrl);
			break;
		default:
			break;
		}
	}
	
	// 解码 URL，解码失败时返回原字符串
	final String decodeUrl(String url) {
		// Null or empty input returns null, not the input. Otherwise form decoding applies, e.g.
		// "a%20b+c" becomes "a b c", since '+' also decodes to a space.
		if(TextUtils.isEmpty(url)){
			return null;
		}
		try {
			return URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}

	@Override
	public String getPageName() {
		return "IkairFragment";
	}
}
