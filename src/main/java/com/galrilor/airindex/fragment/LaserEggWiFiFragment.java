/*
 * Runs a two-page Wi-Fi setup flow hosted by DevicesEditActivity: the first page shows the SSID
 * and a password field, the menu's next item moves to the second page, and next again opens a text
 * dialog whose OK button unlocks at four characters. DeviceFindListener scans discovered devices
 * for a name that starts with deviceNamePrefix, stops discovery on the first match that has a MAC,
 * stores that MAC and posts message 0 to the handler. RegisterDeviceTask then looks up the device
 * by that MAC, registers it with a JSON body built from the brand, the location and phone details,
 * and passes the returned devices to the activity. A single ProgressDialog is reused for every
 * step, and dismissing it stops discovery.
 */
package com.galrilor.airindex.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.galrilor.airindex.FIApp;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.bean.ConnectConfig;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.network.ApiResult;
import com.galrilor.airindex.network.DeviceApi;
import com.galrilor.airindex.network.DeviceInfoResult;
import com.galrilor.airindex.utils.AppUtils;
import com.galrilor.airindex.utils.FormTextWatcher;
import com.galrilor.airindex.widget.ToastUtils;
import com.belderix.easylink.EasyLinkAPI;
import com.belderix.jmdns.JmdnsAPI;
import com.belderix.jmdns.JmdnsListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// LaserEgg 连接的逻辑
public class LaserEggWiFiFragment extends DeviceConnectFragment implements View.OnClickListener {

	/**
	 * Takes no arguments; the origin is supplied afterwards through setOrigin.
	 */
	public static LaserEggWiFiFragment newInstance() {
		return new LaserEggWiFiFragment();
	}

	// 进行配置的父级
	private DevicesEditActivity activity;
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException if the host is not a DevicesEditActivity, so this
		// fragment can only live inside that activity.
		activity = (DevicesEditActivity) getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this flag the framework never calls onCreateOptionsMenu, and the next item that
		// drives the page flow would not appear.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	// 下一个按钮
	private MenuItem nextMenuItem;
	// 创建菜单
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_next, menu);
		// Kept only while the menu exists; onDestroyOptionsMenu clears it.
		nextMenuItem = menu.findItem(R.id.menu_next_id);
	}

	// 销毁菜单选项
	public void onDestroyOptionsMenu() {
		super.onDestroyOptionsMenu();
		this.nextMenuItem = null;
	}

	// 选择了菜单
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_next_id:
				// The flipper has two steps: index 0 hides the keyboard and moves to index 1, and
				// index 1 opens the dialog; any other index does nothing but still consumes the
				// item.
				int flipperIndex = flipper.getDisplayedChild();
				if (flipperIndex == 0) {
					hideKeyboard(passwordEdit);
					flipper.showNext();
				} else if (flipperIndex == 1) {
					showPasswordDialog();
				}
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}


	private ViewFlipper flipper;
	private View rootView;
	private Button manualButton;

	EditText ssidEdit;
	EditText passwordEdit;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view tree is inflated once and reused when the view is recreated, because
		// onDestroyView does not clear rootView; only onDetach does.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_laseregg_wifi, container, false);
			flipper = (ViewFlipper) rootView.findViewById(R.id.leWifi_viewFlipper_id);
			manualButton = (Button) rootView.findViewById(R.id.leWifi_manualBtn_id);
			ssidEdit = (EditText) rootView.findViewById(R.id.leWifi_ssid_id);
			passwordEdit = (EditText) rootView.findViewById(R.id.leWifi_password_id);
		}
		// Registered on every call because onDetach clears the listener, while the cached button
		// may be returned again.
		manualButton.setOnClickListener(this);
		return rootView;
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.leWifi_manualBtn_id:
				// Nothing happens until brand is set; origin is whatever setOrigin last stored,
				// and may be null.
				if (brand != null) activity.showManualSetup(brand, origin);
				break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		activity.setTitle(R.string.ApplianceWifi_Title);
		// The SSID is refilled from the activity on every start, so an edit the user made to it is
		// overwritten when the fragment restarts.
		String ssid = activity.getWifiSsid();
		ssidEdit.setText(ssid);
		passwordEdit.requestFocus();
	}

	// 隐藏或者显示
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) activity.setTitle(R.string.ApplianceWifi_Title);
	}

	/**
	 * 处理返回键，返回true, 则拦截返回键。
	 */
	public boolean handleBackPressed() {
		// On the second page Back steps back to the first page and is consumed; on the first page
		// it is passed on to the caller.
		int index = flipper.getDisplayedChild();
		if (index == 1) {
			flipper.showPrevious();
			return true;
		}
		return false;
	}

	public void onDestroyView() {
		// The task is cancelled before the progress dialog is dismissed, so a running registration
		// does not later update views or the activity after they are gone.
		cancelRegisterTask();
		dismissProgress();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Discovery is stopped before easyLink and jmdns are cleared, because stopDiscovery cannot
		// reach them once they are null.
		stopDiscovery();
		manualButton.setOnClickListener(null);
		dialog = null;
		dialogEdit = null;
		ssidEdit = null;
		passwordEdit = null;
		rootView = null;
		flipper = null;
		manualButton = null;
		easyLink = null;
		jmdns = null;
		activity = null;
	}

	private AlertDialog dialog;
	EditText dialogEdit;
	private Button dialogOkButton;
	private PasswordLengthWatcher passwordWatcher;

	// 显示输入 Origins 编号的对话框
	private void showPasswordDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.input_origins_number_hint);
		builder.setView(R.layout.dialog_edittext_layout);
		builder.setNegativeButton(R.string.Text_Cancel, null);
		builder.setPositiveButton(R.string.Text_Ok, positiveClickListener);
		dialog = builder.show();
		// The positive button can only be read after show(); before that it does not exist yet.
		dialogOkButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		dialogEdit = (EditText) dialog.findViewById(R.id.dialogEdit_edittext_id);
		// One watcher is shared by every dialog shown, and it reads the current dialogEdit and
		// dialogOkButton fields, so it always acts on the latest dialog.
		if (passwordWatcher == null) passwordWatcher = new PasswordLengthWatcher();
		dialogEdit.addTextChangedListener(passwordWatcher);
		// Starts disabled, so OK cannot be pressed until the watcher sees enough characters.
		dialogOkButton.setEnabled(false);
	}

	private class PasswordLengthWatcher extends FormTextWatcher {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (dialogOkButton == null || dialogEdit == null) return;
			int length = dialogEdit.getText().length();
			// Four or more characters enable OK: "abc" has length 3 and stays disabled, while
			// "abcd" has length 4 and enables it.
			boolean enabled = length > 3;
			if (enabled) {
				dialogOkButton.setEnabled(true);
			} else {
				dialogOkButton.setEnabled(false);
			}
		}
	}

	private DialogInterface.OnClickListener positiveClickListener = new PositiveClickListener(this);

	// progress dialog
	private ProgressDialog progressDialog;
	private DismissStopListener dismissListener;
	private class DismissStopListener implements DialogInterface.OnDismissListener {
		public void onDismiss(DialogInterface dialog) { stopDiscovery(); }
	}
	// 显示
	final void showProgress(int message_res_id) {
		// One ProgressDialog is created on first use and reused afterwards; each call only
		// replaces its message and shows it again.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity);
		}
		if (dismissListener == null) dismissListener = new DismissStopListener();
		// Dismissing the progress dialog, by the user or by dismissProgress, also stops discovery.
		progressDialog.setOnDismissListener(dismissListener);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(getString(message_res_id));
		progressDialog.show();
	}
	// 设置进度
	final void setProgressMessage(int message_res_id) {
		// Does nothing while the dialog is hidden, so a late progress message cannot reopen it.
		if (progressDialog == null || !progressDialog.isShowing()) return;
		progressDialog.setMessage(getString(message_res_id));
	}
	// 关闭
	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/* E Z L I N K 用于指导配置 */
	EasyLinkAPI easyLink;

	// E Z L I N K 停止设备配置
	private void stopDiscovery() {
		if (easyLink != null) easyLink.stopEasyLink();
		if (jmdns != null) jmdns.stopMdnsService();
	}

	final private String serviceType = "_easylink._tcp.local.";
	private Handler handler = new DiscoveryHandler(this);
	JmdnsAPI jmdns;

	class DeviceFindListener implements JmdnsListener {
		boolean found = false;
		/**
		 * synchronized together with the found flag means a batch can trigger at most once, even
		 * if several callbacks arrive.
		 */
		public synchronized void onJmdnsFind(JSONArray devices) {
			try {
				if (found || devices == null) return;
				int size = devices.length();
				if (size < 1) return;

				for (int i = 0; i < size; i++) {
					JSONObject device = devices.getJSONObject(i);
					String deviceName = device.optString("deviceName");
					// Entries with no name are skipped; a name that matches but has an empty MAC
					// is also skipped, and the loop keeps looking.
					if (TextUtils.isEmpty(deviceName)) continue;

					String upper = deviceName.toUpperCase();
					// The match is case-insensitive because both sides are upper-cased, so
					// "egg-01" matches a prefix of "EGG".
					if (upper.startsWith(deviceNamePrefix.toUpperCase())) {
						String mac = device.optString("deviceMac");
						if (!TextUtils.isEmpty(mac)) {
							found = true;
							// Discovery stops once a name matches and its MAC is non-empty.
							stopDiscovery();
							// The MAC is assigned before message 0 is posted, so it is already set
							// when that message is handled.
							deviceMac = mac;
							handler.sendEmptyMessage(0);
							return;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	String deviceNamePrefix;
	DeviceFindListener deviceFindListener;
	// 获取设备的mac地址，设备的配置的信息
	private String deviceMac;

	RegisterDeviceTask registerTask;
	// 取消注册设备的任务
	private void cancelRegisterTask() {
		// Only a task that is still running is cancelled and dropped; a task that has finished
		// clears its own reference in onPostExecute.
		if (registerTask != null &&
				!registerTask.isCancelled() &&
				registerTask.getStatus() != AsyncTask.Status.FINISHED) {
			registerTask.cancel(true);
			registerTask = null;
		}
	}

	class RegisterDeviceTask extends AsyncTask<String, Void, ApiResult> {

		private String idfv;
		/**
		 * The field initializer runs in the constructor on the calling thread, so the SSID is read
		 * from the EditText before the background work starts.
		 */
		private String ssid = ssidEdit.getText().toString();

		public RegisterDeviceTask(String idfv) {
			this.idfv = idfv;
		}

		private String buildRegisterBody(String rawId) {
			try {
				FIApp app = FIApp.getInstance();
				Location location = app.location;
				JSONObject vendorParams = new JSONObject();
				vendorParams.put("device_raw_id", rawId);

				JSONObject userInfo = new JSONObject();
				// lat and lon are left out entirely when no location is known; the other user_info
				// keys are always sent.
				if(location != null) {
					userInfo.put("lat", location.getLatitude());
					userInfo.put("lon", location.getLongitude());
				}
				userInfo.put("idfv", idfv);
				userInfo.put("app_version", AppUtils.getAppVersion());
				userInfo.put("device_type", "Android");
				// Joins Build.BRAND and Build.MODEL with one space.
				userInfo.put("device_name", String.format("%s %s", Build.BRAND, Build.MODEL));
				userInfo.put("device_os", Build.VERSION.RELEASE);

				JSONObject body = new JSONObject();
				body.put("brand", brand.brandId);
				body.put("vendor_params", vendorParams);
				body.put("user_info", userInfo);
				return body.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected ApiResult doInBackground(String... params) {
			// Sends what 1 with the string resource id in arg1, so the progress text is updated
			// through the handler rather than from this worker thread.
			handler.sendMessage(handler.obtainMessage(1, R.string.reg_to_origins, 0));
			DeviceApi api = DeviceApi.getInstance(getContext());
			DeviceInfoResult result = api.fetchDevice(deviceMac);
			// A failed lookup returns null, and onPostExecute turns that into the failure toast.
			if(!result.isSuccess()) {
				return null;
			}

			handler.sendMessage(handler.obtainMessage(1, R.string.reg_device, 0));
			String body = buildRegisterBody(result.getRawId());
			ApiResult apiResult = api.registerDevice(body);
			if(!apiResult.isSuccess()) {
				// A failed registration result is returned unchanged; onPostExecute checks
				// isSuccess and shows the same toast.
				return apiResult;
			}

			// 将数据填充完整
			for(DeviceBean bean: apiResult.devices) {
				bean.setBrand(brand);
				bean.idfv = idfv;
				bean.ssid = ssid;
				bean.connectType = 1;
			}
			return apiResult;
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			dismissProgress();
			registerTask = null;
			if (isCancelled()) return;

			if (result != null && result.isSuccess()) {
				ArrayList<DeviceBean> devices = result.devices;
				// Two or more devices go to the list screen; otherwise the first device is opened
				// directly.
				if(devices.size() > 1) {
					activity.showDeviceList(devices);
				} else {
					activity.showDevice(devices.get(0));
				}
				result.clear();
			} else {
				ToastUtils.show(R.string.add_device_fail);
			}
		}
	}

	private ConnectConfig origin;
	public void setOrigin(ConnectConfig origin) {
		this.origin = origin;
	}

	@Override
	public String getPageName() {
		// The page name is fixed and does not depend on the class name.
		return "LaserEggWiFiFragment";
	}
}
