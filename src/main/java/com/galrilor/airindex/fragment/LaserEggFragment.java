/*
 * Collects a device serial number and registers it with the device API. The ViewFlipper's first
 * child is a hint page with the brand's app icon and a link to the companion app. Next flips to
 * the serial page, and Next there runs SerialSubmitTask, which posts the trimmed serial with phone
 * and location details and hands the returned devices to the hosting DevicesEditActivity.
 * handleBackPress returns from the serial page to the hint page. A help button opens a page built
 * from the app language and the product model set through setProductModel.
 */
package com.galrilor.airindex.fragment;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.galrilor.airindex.FIApp;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.activity.FIWebActivity;
import com.galrilor.airindex.bean.ConnectConfig;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.image.ImageLoader;
import com.galrilor.airindex.network.ApiResult;
import com.galrilor.airindex.network.DeviceApi;
import com.galrilor.airindex.util.AppUtils;
import com.galrilor.airindex.util.FormTextWatcher;
import com.galrilor.airindex.widget.ToastUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于预设 LaserEgg 智能硬件的信息；
 * 让用户添加智能硬件的序列号；
 */
public class LaserEggFragment extends DeviceConnectFragment implements View.OnClickListener {
	private ViewFlipper flipper; // View 容器
	private Button linkButton; // 前往 Kaiterra 应用
	private View findSnButton; // 查找序列号
	private EditText snEdit; // 序列号
	/**
	 * Package-visible and refreshed by each onCreateOptionsMenu; Next is disabled on moving to the
	 * serial page and enabled again by handleBackPress.
	 */
	MenuItem menuNext;
	private DeviceApi deviceApi;
	private DevicesEditActivity activity;
	private ConnectConfig productModel;
	/**
	 * Filled by String.format with the app language and productModel.model.
	 */
	private final String snUrlTemplate = "https://help.example/app/laseregg/find-sn.html?os=Android&lang=%s&model=%s";
	private final String kaiterraUrl = "http://app.kaiterra.com/";
	
	public static LaserEggFragment newInstance(){
		return new LaserEggFragment();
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
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view tree is inflated once and kept; on later calls only the serial field is
		// cleared, so a returning user starts with an empty entry.
		if(flipper == null){
			flipper = (ViewFlipper)inflater.inflate(R.layout.fragment_laseregg, container, false);
			linkButton = (Button)flipper.findViewById(R.id.deviceHint_linkBtn_id);
			snEdit = (EditText)flipper.findViewById(R.id.laserEgg_sn_edit);
			findSnButton = flipper.findViewById(R.id.laserEgg_find_sn_btn);
			ImageView appIcon = (ImageView)flipper.findViewById(R.id.deviceHint_appIcon_id);
			ImageLoader.getInstance().displayImage(appIcon, brand.appIconUrl);
			
			linkButton.setOnClickListener(this);
			findSnButton.setOnClickListener(this);
			snEdit.addTextChangedListener(snTextWatcher);
		} else {
			snEdit.setText(null);
		}
		linkButton.setText(R.string.breathing_space_app);
		return flipper;
	}
	
	private void submitSerial(){
		Editable ed = snEdit.getText();
		// An empty field returns without a dialog or a request. The check is on untrimmed text, so
		// a field holding only spaces still submits, with the serial trimmed to "".
		if(ed == null || ed.length() < 1){
			return;
		}
		activity.showLoadingDialog();
		if(deviceApi == null){
			deviceApi = DeviceApi.getInstance(activity.getApplicationContext());
		}
		
		String deviceId = FIApp.getInstance().getDeviceId();
		SerialSubmitTask asyncTask = new SerialSubmitTask(deviceId);
		asyncTask.execute();
	}
	
	private class SerialSubmitTask extends AsyncTask<String, Void, ApiResult>{
		private String deviceId; // 手机唯一标识码
		private String serial; // 序列号
		
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so the serial is read from the
			// EditText here and not from the background thread.
			serial = snEdit.getText().toString().trim();
		}
		
		public SerialSubmitTask(String deviceId){
			this.deviceId = deviceId;
		}
		
		@Override
		protected ApiResult doInBackground(String... params) {
			String device = buildRequestJson();
			ApiResult result = deviceApi.addDevice(device);
			if(!result.isSuccess()){
				return result;
			}
			ArrayList<DeviceBean> list = result.devices;
			// On success each returned bean is stamped off the main thread with this fragment's
			// brand, the phone id and subscribeState 1.
			for(DeviceBean bean : list){
				bean.setBrand(brand);
				bean.phoneId = deviceId;
				bean.subscribeState = 1;
			}
			return result;
		}
		
		private String buildRequestJson(){
			try {
				Location location = FIApp.getInstance().location;
				
				JSONObject vendorParamsJson = new JSONObject();
				// The serial was read from the field when the task started and trimmed, e.g. " AB12 "
				// becomes "AB12".
				vendorParamsJson.put("device_raw_id", serial);
				
				JSONObject userInfoJson = new JSONObject();
				// With no known location the lat and lon keys are left out entirely.
				if(location != null){
					userInfoJson.put("lat", location.getLatitude());
					userInfoJson.put("lon", location.getLongitude());
				}
				userInfoJson.put("idfv", deviceId);
				userInfoJson.put("app_version", AppUtils.getAppVersion());
				userInfoJson.put("device_type", "Android");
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
			// result.
			if(activity == null){
				result.release();
				return;
			}
			activity.dismissLoadingDialog();
			if(!result.isSuccess()){
				ToastUtils.show(R.string.add_device_fail);
			}else{
				ArrayList<DeviceBean> list = result.devices;
				// Several devices use the list callback; otherwise element 0 is handed over alone.
				if(list.size() > 1){
					activity.onDevicesAdded(list);
				}else{
					activity.onDeviceAdded(list.get(0));
				}
			}
			result.release();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_next, menu);
		menuNext = menu.getItem(0);
	}
	
	@Override
	public void onStart() {
		super.onStart();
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
		int itemId = item.getItemId();
		if(itemId != R.id.menu_next_id){
			return false;
		}
		// From the hint page, Next disables itself and flips to the serial page; on the serial
		// page it submits.
		if(flipper.getDisplayedChild() == 0){
			if (menuNext != null) {
				menuNext.setEnabled(false);
			}
			flipper.showNext();
		}else{
			submitSerial();
		}
		return true;
	}
	
	@Override
	public void onDestroyOptionsMenu() {
		menuNext = null;
	}

	@Override
	public void onDetach() {
		// Listeners are removed and references dropped before super.onDetach; flipper becomes
		// null, so the next onCreateView inflates a fresh tree.
		linkButton.setOnClickListener(null);
		findSnButton.setOnClickListener(null);
		
		activity = null;
		linkButton = null;
		snEdit = null;
		flipper = null;
		deviceApi = null;
		super.onDetach();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.deviceHint_linkBtn_id: // 前往 Kaiterra 应用
			AppUtils.openUrl(getContext(), kaiterraUrl);
			break;
		case R.id.laserEgg_find_sn_btn: // 查看如何找到序列号
			// productModel must have been set via setProductModel before this button is tapped;
			// e.g. language "en" and model "M1" fill the template's lang and model parameters.
			String findSerialUrl = String.format(snUrlTemplate, FIApp.getInstance().getLanguage(), productModel.model);
			FIWebActivity.start(activity, findSerialUrl, getString(R.string.LaserEgg_HowToFindSN));
			break;
		default:
			break;
		}
	}
	
	public boolean handleBackPress(){
		// Handles back only on the serial page (child 1): it re-enables Next, hides the keyboard
		// for the serial field and returns to the hint page. Returning false lets the caller
		// handle back normally.
		if(flipper.getDisplayedChild() == 1){
			if(menuNext != null){
				menuNext.setEnabled(true);
			}
			hideKeyboard(snEdit);
			flipper.showPrevious();
			return true;
		}
		return false;
	}

	/**
	 * Created with this fragment at construction and attached to the serial field when the view is
	 * first inflated.
	 */
	private FormTextWatcher snTextWatcher = new SerialTextWatcher(this);
	
	public void setProductModel(ConnectConfig productModel) {
		this.productModel = productModel;
	}

	@Override
	public String getPageName() {
		return "LaserEggFragment";
	}
}
