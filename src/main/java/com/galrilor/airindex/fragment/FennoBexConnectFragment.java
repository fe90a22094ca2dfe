/*
 * Runs a two-page connect flow for a Bluetooth air-index device, held in a ViewFlipper. The first
 * page shows buttons that lead to the Bluetooth, location and app-permission settings. Moving
 * forward through the menu item or the next button first checks canProceed, then starts a scan for
 * the model given to setDevice. setDevice must run before onAttach, because onAttach reads
 * connectConfig.model to pick the BluetoothManager. A receiver registered in onAttach re-runs
 * updateGuideState whenever location providers or the Bluetooth state change. When the listener
 * reports a connection, addDevice saves the device, broadcasts its id and closes the host
 * activity.
 */
package com.galrilor.airindex.fragment;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galrilor.airindex.FIApp;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.bean.ConnectConfig;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.bluetooth.BluetoothManager;
import com.galrilor.airindex.db.DeviceManager;
import com.galrilor.airindex.kit.Analytics;
import com.galrilor.airindex.utils.AppUtils;

public class FennoBexConnectFragment extends BaseFragment implements View.OnClickListener {
	private DevicesEditActivity activity;
	/**
	 * Set by setDevice; its model picks the BluetoothManager instance and the scan target, and its
	 * modelName is copied into the saved device.
	 */
	private ConnectConfig connectConfig;
	private BrandBean brand;

	private BluetoothManager bluetoothManager;
	private BluetoothStateListener bluetoothListener;
	private DeviceManager deviceRepository;

	private ViewFlipper flipper;
	private ImageView iconView;
	private TextView hintView;
	private View bluetoothButton;
	private View locationButton;
	private View permissionsButton;
	private AppCompatButton nextButton;
	private Animation slideInRight;
	private Animation slideOutLeft;
	private Animation slideInLeft;
	private Animation slideOutRight;
	/**
	 * Non-null only while registered, so repeated register or unregister calls do nothing.
	 */
	private StateChangeReceiver stateReceiver;

	public static FennoBexConnectFragment newInstance() {
		return new FennoBexConnectFragment();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		bluetoothListener = new BluetoothStateListener();
		// Throws if setDevice has not yet supplied connectConfig.
		bluetoothManager = BluetoothManager.getInstance(connectConfig.model, null);
		bluetoothManager.addListener(bluetoothListener);
		// The host must be a DevicesEditActivity, or this cast throws ClassCastException.
		activity = (DevicesEditActivity) getActivity();
		deviceRepository = DeviceManager.getInstance(context.getApplicationContext());
		// Registered on the fragment's context and unregistered in onDetach with the same
		// getContext().
		registerStateReceiver(this.getContext());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_next, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated only while flipper is null, so it is reused across view recreation;
		// onDetach clears flipper, so the next attach inflates it again.
		if (flipper == null) {
			flipper = (ViewFlipper) inflater.inflate(R.layout.fragment_fennobex_connect, container, false);
			hintView = (TextView) flipper.findViewById(R.id.fennobex_connect_hint_id);
			iconView = (ImageView) flipper.findViewById(R.id.fennobex_connect_icon_id);
			bluetoothButton = flipper.findViewById(R.id.fennobex_connect_guide_bluetooth_btn);
			locationButton = flipper.findViewById(R.id.fennobex_connect_guide_location_btn);
			permissionsButton = flipper.findViewById(R.id.fennobex_connect_guide_permissions_btn);
			nextButton = (AppCompatButton) flipper.findViewById(R.id.fennobex_connect_next_btn);

			int selectorId = R.color.btn_blue_selector;
			ColorStateList tint = getResources().getColorStateList(selectorId);
			// Sets the tint through ViewCompat so the blue selector also applies on platform
			// versions without a native background tint list.
			ViewCompat.setBackgroundTintList(nextButton, tint);
		}
		return flipper;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The receiver is unregistered before any field is cleared, and stopScan runs while
		// activity is still set, because it needs that activity.
		unregisterStateReceiver(this.getContext());
		bluetoothManager.removeListener(bluetoothListener);
		bluetoothManager.stopScan(activity);
		bluetoothButton.setOnClickListener(null);
		locationButton.setOnClickListener(null);
		nextButton.setOnClickListener(null);
		activity = null;
		deviceRepository = null;
		bluetoothManager = null;
		bluetoothListener = null;
		flipper = null;
		iconView = null;
		hintView = null;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Restores the title whenever the fragment becomes visible again.
		if (!hidden) activity.setTitle(R.string.connect_device);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Uses the same check as the next button; returning false on failure leaves the item
		// unhandled.
		if (canProceed()) {
			showNextPage();
			refreshBluetoothStatus();
			return true;
		}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		activity.setTitle(R.string.connect_device);
		// Refreshes the guide buttons on each start, so returning from a settings screen updates
		// them.
		updateGuideState();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Relies on onCreateView having filled these fields; loadAnimations needs the activity
		// that onAttach set.
		bluetoothButton.setOnClickListener(this);
		locationButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		permissionsButton.setOnClickListener(this);
		loadAnimations();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.fennobex_connect_guide_bluetooth_btn: {
				openSettingsAction(Settings.ACTION_BLUETOOTH_SETTINGS);
				break;
			}
			case R.id.fennobex_connect_guide_location_btn: {
				openSettingsAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				break;
			}
			case R.id.fennobex_connect_guide_permissions_btn: {
				// Opens this app's details page, where the user can grant the location permission.
				openAppSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				break;
			}
			case R.id.fennobex_connect_next_btn: {
				if (canProceed()) {
					showNextPage();
					refreshBluetoothStatus();
				}
				break;
			}
		}
	}

	/**
	 * 处理返回键操作.
	 *
	 * @return 返回 是否已经处理了返回键. true : 处理了.
	 */
	public boolean goBack() {
		// Child 1 is the scanning page. On child 0 this returns false, so the caller handles back
		// itself.
		if (flipper.getDisplayedChild() == 1) {
			showPreviousPage();
			return true;
		}
		return false;
	}

	/**
	 * Must be called before the fragment is attached.
	 */
	public void setDevice(BrandBean brand, ConnectConfig config) {
		this.brand = brand;
		this.connectConfig = config;
	}

	/**
	 * 扫描状态刷新
	 */
	private void refreshBluetoothStatus() {
		// With Bluetooth on, shows the searching icon and starts a scan at once. With it off, sets
		// the same target and asks the user to enable Bluetooth.
		if (bluetoothManager.isEnabled()) {
			iconView.setImageDrawable(VectorDrawableCompat.create(getResources(),
					R.drawable.bluetooth_searching, activity.getTheme()));
			hintView.setText(R.string.FennoBex_AddStatusConnecting);
			bluetoothManager.startScan(activity, connectConfig.model, null);
		} else {
			iconView.setImageDrawable(VectorDrawableCompat.create(getResources(),
					R.drawable.bluetooth_disabled, activity.getTheme()));
			hintView.setText(R.string.FennoBex_AddStatusBTDisabled);
			bluetoothManager.setTarget(connectConfig.model, null);
			bluetoothManager.requestEnable(activity);
		}
	}

	/**
	 * 展示“下一页”的内容
	 */
	private void showNextPage() {
		// Moving forward slides the new page in from the right; showPreviousPage mirrors this.
		flipper.setInAnimation(slideInRight);
		flipper.setOutAnimation(slideOutLeft);
		flipper.showNext();
	}

	/**
	 * 展示“上一页”的内容
	 */
	private void showPreviousPage() {
		flipper.setInAnimation(slideInLeft);
		flipper.setOutAnimation(slideOutRight);
		flipper.showPrevious();
	}

	/**
	 * 功能: 加载动画效果
	 */
	private void loadAnimations() {
		// Loads the animations with the application context so they do not hold the activity.
		Context context = activity.getApplicationContext();
		slideInRight  = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
		slideOutLeft  = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
		slideInLeft   = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
		slideOutRight = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
	}

	/**
	 * onBluetoothStateChanged only swaps the icon and hint text; it does not start a scan.
	 */
	private class BluetoothStateListener implements BluetoothManager.BluetoothListener {
		@Override
		public void onBluetoothStateChanged(boolean enabled) {
			if (enabled) {
				iconView.setImageResource(R.drawable.bluetooth_searching);
				hintView.setText(R.string.FennoBex_AddStatusConnecting);
			} else {
				iconView.setImageResource(R.drawable.bluetooth_disabled);
				hintView.setText(R.string.FennoBex_AddStatusBTDisabled);
			}
		}

		@Override
		public void onDeviceConnected(String deviceId, boolean connected) {
			// Disconnect events are ignored. The null check covers a callback that arrives after
			// onDetach has cleared bluetoothManager.
			if (!connected)
				return;
			if (bluetoothManager != null)
				bluetoothManager.stopScan(activity);
			addDevice(deviceId);
		}
	}

	/**
	 * Saves the connected device, reports it, broadcasts FENNOBEX_ADDED with its deviceId, then
	 * closes the host activity.
	 */
	private void addDevice(String deviceId) {
		DeviceBean device = new DeviceBean();
		device.setBrand(brand);
		device.deviceId = deviceId;
		device.modelName = connectConfig.modelName;
		device.deviceType = 3;
		device.model = connectConfig.model;
		// Ties the saved device to the user currently held by the app singleton.
		device.userId = FIApp.getInstance().getUserId();
		device.displayName = device.name;
		deviceRepository.addDevice(device);

		Analytics.trackFennoBexAdded();

		// The broadcast is sent before finish(), while getContext() is still available.
		Intent intent = new Intent("com.galrilor.airindex.FENNOBEX_ADDED");
		intent.putExtra("deviceId", device.deviceId);
		getContext().sendBroadcast(intent);
		activity.finish();
	}

	private class StateChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both actions lead to the same full recheck of the three guide buttons.
			if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)
					|| BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				updateGuideState();
			}
		}
	}

	private void unregisterStateReceiver(Context context) {
		if (stateReceiver == null)
			return;
		context.unregisterReceiver(stateReceiver);
		stateReceiver = null;
	}

	private void registerStateReceiver(Context context) {
		if (stateReceiver != null)
			return;
		stateReceiver = new StateChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(stateReceiver, filter);
	}

	private boolean isLocationEnabled() {
		try {
			// Any mode other than LOCATION_MODE_OFF counts as enabled; if the setting is missing,
			// this returns false.
			int mode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
			return mode != Settings.Secure.LOCATION_MODE_OFF;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void openSettingsAction(String action) {
		Intent intent = new Intent(action);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Starts the settings screen only if some activity resolves the action, so a missing
		// screen does nothing instead of throwing.
		if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivity(intent);
		}
	}

	private void openAppSettings(String action) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(action);
		// The package name is written out here instead of being read from the context.
		Uri uri = Uri.fromParts("package", "com.galrilor.airindex", null);
		intent.setData(uri);
		startActivity(intent);
	}

	private boolean canProceed() {
		boolean can;
		// An exact, case-sensitive match on the model string.
		if ("FennoBex".equals(connectConfig.model)) {
			can = true;
		} else {
			// && binds tighter than ||, so below Android M this is always true; from M on
			// Bluetooth, the location service and the location permission must all be on. The
			// model "FennoBex" skips every check.
			can = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M
					|| bluetoothManager.isEnabled() && isLocationEnabled() && AppUtils.hasLocationPermission(getContext());
		}
		return can;
	}

	private void updateGuideState() {
		// can starts as the Bluetooth state, and each visible location or permission button forces
		// it to false. Example: on API 26 with Bluetooth on, location off and permission granted,
		// the Bluetooth button hides, the location button shows, can becomes false and next stays
		// disabled. Below M, only the Bluetooth button can appear.
		boolean can = bluetoothManager.isEnabled();
		int vis = can ? View.GONE : View.VISIBLE;
		bluetoothButton.setVisibility(vis);
		vis = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isLocationEnabled()) ? View.GONE : View.VISIBLE;
		locationButton.setVisibility(vis);
		if (vis == View.VISIBLE)
			can = false;
		vis = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || AppUtils.hasLocationPermission(getContext()) ? View.GONE : View.VISIBLE;
		permissionsButton.setVisibility(vis);
		if (vis == View.VISIBLE)
			can = false;
		// Enabled only when none of the three guide buttons is visible.
		nextButton.setEnabled(can);
	}

	@Override
	public String getPageName() {
		return "FennoBexConnectFragment";
	}
}
