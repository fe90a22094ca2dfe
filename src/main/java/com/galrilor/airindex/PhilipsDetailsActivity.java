/*
 * Drives a detail screen for one networked air purifier: it shows indoor air quality, lets the
 * user control the purifier, shows filter wear and health hints, and shares a screenshot. onCreate
 * builds the views, takes the current appliance from CurrentApplianceManager (or later finds it by
 * discovery once Wi-Fi connects), then binds listeners and registers a connectivity receiver. Port
 * updates arrive through onAppliancePortUpdate only while the activity is resumed and are redrawn
 * by refreshStatus. Control taps write properties to the AirPurifierPort and mark the button with
 * a tag until the device echoes the new value. A 28-day air-quality history is fetched through
 * CppController and drawn on the chart.
 */
package com.galrilor.airindex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galrilor.airindex.bean.AirQualityData;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.bean.HealthHintInfo;
import com.galrilor.airindex.data.AppDataStore;
import com.galrilor.airindex.image.ImageLoader;
import com.galrilor.airindex.philips.AirPurifierPort;
import com.galrilor.airindex.philips.AirPurifierPortProperties;
import com.galrilor.airindex.philips.AirQualityUtils;
import com.galrilor.airindex.philips.Appliance;
import com.galrilor.airindex.utils.ImageUtils;
import com.galrilor.airindex.utils.Logger;
import com.galrilor.airindex.utils.ShareManager;
import com.galrilor.airindex.utils.Utils;
import com.galrilor.airindex.views.AIChartView;
import com.galrilor.airindex.views.AIProgressBar;
import com.galrilor.airindex.views.AITextView;
import com.galrilor.airindex.views.AirMeterView;
import com.galrilor.airindex.views.ToastHelper;
import com.philips.cdp.dicommclient.appliance.CurrentApplianceManager;
import com.philips.cdp.dicommclient.appliance.DICommAppliance;
import com.philips.cdp.dicommclient.appliance.DICommApplianceListener;
import com.philips.cdp.dicommclient.cpp.CppController;
import com.philips.cdp.dicommclient.cpp.ICPDownloadListener;
import com.philips.cdp.dicommclient.discovery.DiscoveryEventListener;
import com.philips.cdp.dicommclient.discovery.DiscoveryManager;
import com.philips.cdp.dicommclient.networknode.ConnectionState;
import com.philips.cdp.dicommclient.port.DICommPort;
import com.philips.cdp.dicommclient.port.common.DevicePort;
import com.philips.cdp.dicommclient.port.common.DevicePortProperties;
import com.philips.cdp.dicommclient.port.common.PairingHandler;

import java.util.TimeZone;

/**
 * Acts as its own click handler, chart scroll listener, appliance listener and cloud download
 * listener, so all callbacks share the fields below.
 */
public class PhilipsDetailsActivity extends BaseActivity implements View.OnClickListener,AIChartView.ScrollListener
																		,DICommApplianceListener,ICPDownloadListener {

	private final int mode = 1;

	/**
	 * Device record passed in the launch intent under "object"; supplies the model name, brand
	 * fields, cppId for discovery and the two health hints, which refreshStatus replaces as AQI
	 * changes.
	 */
	private DeviceBean device;

	// 控件
	private Toolbar toolbar;
	private LinearLayout contentLayout;
	// * 控制面板
	private AirMeterView indexBar;
	private TextView indexStatus;
	private TextView summaryText;
	private GridLayout controlLayout;
	private TextView lightLabel;
	private TextView lockLabel;
	private TextView fanSpeedLabel;
	private ToggleButton powerButton;
	private ToggleButton lightButton;
	private ToggleButton lockButton;
	private TextView speedButton;
	private View controlTitle;

	private View suggestTitle;
	private View suggestLayout;
	private RelativeLayout purifierHint;
	private ImageView purifierHintIcon;
	private TextView purifierHintType;
	TextView purifierHintText;
	private RelativeLayout workoutHint;
	private ImageView workoutHintIcon;
	private TextView workoutHintType;
	TextView workoutHintText;
	AIChartView chartView;
	/**
	 * Receives the text reported by the chart's scroll callback in onInfo.
	 */
	TextView aqiView;
	// 滤网
	private AIProgressBar cfProgressBar;
	private AIProgressBar mcfProgressBar;
	private AIProgressBar acfProgressBar;
	private AIProgressBar hfProgressBar;
	private AITextView preFilterText;
	private AITextView mcfText;
	private AITextView acfText;
	private AITextView hfText;
	private TextView mcfButton;
	private TextView acfButton;
	private TextView hfButton;
	// * 关于
	private RelativeLayout brandLayout;
	private ImageView brandIcon;
	private TextView brandName;
	private TextView brandUrl;
	private TextView explainButton;
	private TextView userManualButton;
	private TextView faqButton;

	/**
	 * Set only when a history download starts, so it stays null if no appliance was available at
	 * creation.
	 */
	private CppController cppController;
	ProgressBar progressBar;

	/**
	 * Air purifier port of the current appliance; null until an appliance is known, and every
	 * control method writes through it.
	 */
	AirPurifierPort appliance;

	/**
	 * Comes either from CurrentApplianceManager at creation or from discovery by device.cppId;
	 * null means no appliance is paired yet.
	 */
	private Appliance purifier;// 飞利浦的空气净化器，通过它，我们可以访问底层数据
	private ConnectivityManager connectivityManager;
	private WifiManager wifiManager;
	private ConnectivityReceiver networkReceiver;

	// * 用于获取apppliance对象........设备发现
	DiscoveryManager discoveryManager;
	/**
	 * Created lazily by startDiscovery and reused, so repeated Wi-Fi connects add the same
	 * listener instance.
	 */
	private PhilipsDiscoveryListener discoveryListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Many later methods dereference device without a null check, so this extra must be
		// present.
		device = getIntent().getParcelableExtra("object");

		// initViews must run first because loadCurrentAppliance writes to summaryText when no
		// appliance exists.
		initViews();
		loadCurrentAppliance();
		// bindListeners runs after the appliance lookup so its refreshStatus call sees the port,
		// if there is one.
		bindListeners();

		// Registering here means a Wi-Fi connection event can start discovery when no appliance
		// was found above.
		registerNetworkReceiver();

		TrackerService.trackDetail(getApplicationContext());
	}

	// 获取当前显示的appliance对象，如果为null,则提示用户进行连接
	final void loadCurrentAppliance() {
		this.purifier = (Appliance) CurrentApplianceManager.getInstance().getCurrentAppliance();
		if (purifier != null) {// 此时，不需要再进行扫描了
			Logger.info("Philips - PhilipsControlActivity", String.format("onCreate(AppCppId = %s \n AirPurifier = %s)",
					CppController.getInstance().getAppCppId(), this.purifier.toString()));
			this.appliance = purifier.getAirPurifierPort();// 给appliance赋值，相后我再来刷新显示的数据
			// The download builds its query from purifier.getClientId(), so it is only started on
			// this non-null path.
			downloadAirQuality();
		} else {// purifier为null,无法配对，就 提示用户进行连接
			// Without an appliance the summary line tells the user to connect the named model over
			// Wi-Fi instead of showing air quality.
			summaryText.setText(getString(R.string.connection_wifi_hint, device.modelName));
		}
	}

	private void initViews() {
		setContentView(R.layout.philips_ap_control);
		// * toolbar
		toolbar = (Toolbar) findViewById(R.id.philipsControl_toolBar_id);
		// The toolbar must be installed as the action bar before getSupportActionBar can return
		// it.
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		contentLayout = (LinearLayout) findViewById(R.id.philipsControl_contentLayout_id);
		// * content
		indexBar = (AirMeterView) findViewById(R.id.philipsControl_indexBar_id);
		indexStatus = (TextView) findViewById(R.id.philipsControl_indexStatus_id);
		// * 控制
		controlLayout = (GridLayout) findViewById(R.id.philipsControl_controlLayout_id);
		controlTitle = findViewById(R.id.philipsControl_controlTitle_id);
		powerButton = (ToggleButton) findViewById(R.id.philipsControl_powerBtn_id);
		lightButton = (ToggleButton) findViewById(R.id.philipsControl_lightBtn_id);
		lockButton = (ToggleButton) findViewById(R.id.philipsControl_lockBtn_id);
		speedButton = (TextView) findViewById(R.id.philipsControl_speedBtn_id);
		progressBar = (ProgressBar) findViewById(R.id.philipsControl_progressBar_id);
		lightLabel = (TextView) findViewById(R.id.philipsControl_light_id);
		lockLabel = (TextView) findViewById(R.id.philipsControl_lock_id);
		fanSpeedLabel = (TextView) findViewById(R.id.philipsControl_fanSpeed_id);
		// * 健康指南
		aqiView = (TextView) findViewById(R.id.philipsControl_AQIView_id);
		chartView = (AIChartView) findViewById(R.id.philipsControl_chartView_id);
		suggestTitle = findViewById(R.id.philipsControl_suggestTitle_id);
		suggestLayout = findViewById(R.id.philipsControl_suggestLayout_id);
		purifierHint = (RelativeLayout) findViewById(R.id.philipsControl_purifierHint_id);
		// Both hint cards reuse one item layout, so their children are looked up inside each card
		// rather than in the activity.
		purifierHintIcon = (ImageView) purifierHint.findViewById(R.id.healthHintItem_icon_id);
		purifierHintType = (TextView) purifierHint.findViewById(R.id.healthHint_type_id);
		purifierHintText = (TextView) purifierHint.findViewById(R.id.healthHint_hint_id);
		workoutHint = (RelativeLayout) findViewById(R.id.philipsControl_workoutIndoorHint_id);
		workoutHintIcon = (ImageView) workoutHint.findViewById(R.id.healthHintItem_icon_id);
		workoutHintType = (TextView) workoutHint.findViewById(R.id.healthHint_type_id);
		workoutHintText = (TextView) workoutHint.findViewById(R.id.healthHint_hint_id);
		// * 滤网状态
		cfProgressBar = (AIProgressBar) findViewById(R.id.philipsControl_CFBar_id);
		mcfProgressBar = (AIProgressBar) findViewById(R.id.philipsControl_MCFBar_id);
		acfProgressBar = (AIProgressBar) findViewById(R.id.philipsControl_ACFBar_id);
		hfProgressBar = (AIProgressBar) findViewById(R.id.philipsControl_HFBar_id);
		preFilterText = (AITextView) findViewById(R.id.philipsControl_preFilter_id);
		mcfText = (AITextView) findViewById(R.id.philipsControl_mcf_id);
		acfText = (AITextView) findViewById(R.id.philipsControl_acf_id);
		hfText = (AITextView) findViewById(R.id.philipsControl_hf_id);
		mcfButton = (TextView) findViewById(R.id.philipsControl_MCFBtn_id);
		acfButton = (TextView) findViewById(R.id.philipsControl_ACFBtn_id);
		hfButton = (TextView) findViewById(R.id.philipsControl_HFBtn_id);
		// * 关于
		brandLayout = (RelativeLayout) findViewById(R.id.philipsControl_brandLayout_id);
		brandIcon = (ImageView) findViewById(R.id.philipsControl_brandIcon_id);
		brandName = (TextView) findViewById(R.id.philipsControl_brandName_id);
		brandUrl = (TextView) findViewById(R.id.philipsControl_brandUrl_id);
		explainButton = (TextView) findViewById(R.id.philipsControl_explainBtn_id);
		userManualButton = (TextView) findViewById(R.id.philipsControl_umBtn_id);
		faqButton = (TextView) findViewById(R.id.philipsControl_faqBtn_id);
		// * summary
		summaryText = (TextView) findViewById(R.id.philipsControl_summary_id);
	}

	private void bindListeners() {
		// Registration lets speedButton.showContextMenu in onClick open the menu inflated by
		// onCreateContextMenu.
		registerForContextMenu(speedButton);

		powerButton.setOnClickListener(this);
		lightButton.setOnClickListener(this);
		lockButton.setOnClickListener(this);
		speedButton.setOnClickListener(this);
		// * 关于
		userManualButton.setOnClickListener(this);
		explainButton.setOnClickListener(this);
		faqButton.setOnClickListener(this);
		brandLayout.setOnClickListener(this);
		mcfButton.setOnClickListener(this);
		acfButton.setOnClickListener(this);
		hfButton.setOnClickListener(this);

		chartView.setScrollListener(this);

		// * other bind kind
		setupHintLayouts();
		// Draws the first state immediately; returns at once when appliance is still null.
		refreshStatus(appliance);
		
		// Brand icon, name and link come from the device record, not from the appliance.
		ImageLoader.getInstance().display(brandIcon, device.brandIconUrl);
		brandName.setText(device.brandName);
		brandUrl.setText(device.brandUrl);
	}

	// 设置爱护健康的布局
	private void setupHintLayouts() {
		purifierHint.setOnClickListener(this);
		workoutHint.setOnClickListener(this);
		// Both cards get zero width and weight 1 so they split the row evenly, with a 5dip margin
		// on their inner sides forming the gap between them.
		int m = getResources().getDimensionPixelSize(R.dimen.dip_5);
		LinearLayout.LayoutParams purifierLp = (LinearLayout.LayoutParams) purifierHint.getLayoutParams();
		purifierLp.width = 0;
		purifierLp.weight = 1;
		purifierLp.rightMargin = m;
		purifierHint.setLayoutParams(purifierLp);
		LinearLayout.LayoutParams workoutLp = (LinearLayout.LayoutParams) workoutHint.getLayoutParams();
		workoutLp.width = 0;
		workoutLp.weight = 1;
		workoutLp.leftMargin = m;
		workoutHint.setLayoutParams(workoutLp);
		// Posting defers HintLayoutRunnable until the card has been laid out.
		purifierHint.post(new HintLayoutRunnable(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are dropped before any request code is checked, so data is never read
		// for them.
		if(resultCode == Activity.RESULT_CANCELED){
			return;
		}
		switch (requestCode) {
		// Request code 1 is the share sheet started from the options menu; its result carries the
		// chosen platform.
		case 1: // 分享
			if(resultCode!= Activity.RESULT_OK){
				return;
			}
			String platform = data.getStringExtra("sharePlatform");
			shareTo(platform);
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Titles the screen with the appliance name when known, falling back to the name in the
		// device record.
		String name = purifier != null? purifier.getName(): device.name;
		setTitle(name);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The appliance listener is held only while resumed; updates arriving while paused are not
		// drawn until the next one after resume.
		CurrentApplianceManager.getInstance().addApplianceListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		CurrentApplianceManager.getInstance().removeApplianceListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerNetworkReceiver in onCreate; unregistering a receiver that was never
		// registered would throw.
		unregisterReceiver(networkReceiver);// 首先要取消广播接收器
		// stopDiscovery fetches the manager itself, so it works even when discovery was never
		// started.
		stopDiscovery();

		if (cppController != null) {
			// Detaching the download listener keeps the shared CppController from calling back
			// into this destroyed activity.
			cppController.removeDownloadDataListener();
		}
		// * 清空各控件的事件
		powerButton.setOnClickListener(null);
		lightButton.setOnClickListener(null);
		lockButton.setOnClickListener(null);
		speedButton.setOnClickListener(null);
		// * 关于
		userManualButton.setOnClickListener(null);
		faqButton.setOnClickListener(null);
		brandLayout.setOnClickListener(null);
		mcfButton.setOnClickListener(null);
		acfButton.setOnClickListener(null);
		hfButton.setOnClickListener(null);

		purifierHint.setOnClickListener(null);
		workoutHint.setOnClickListener(null);
		chartView.setScrollListener(null);

		// Dropping these references after the listeners are cleared keeps late callbacks from
		// reaching stale objects.
		networkReceiver = null;
		connectivityManager = null;
		wifiManager = null;
		cppController = null;
		appliance = null;
		purifier = null;
		discoveryManager = null;
		discoveryListener = null;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The same speed menu is inflated for every registered view; only speedButton is
		// registered.
		getMenuInflater().inflate(R.menu.menu_speed, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_philips_details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isTrue = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.menu_share_id:// 分享:
				// Sharing is refused with a toast while isDaConnected reports true, the same check
				// openUrl applies.
				if(isDaConnected()){
					ToastHelper.show(R.string.disconnect_da, Toast.LENGTH_SHORT);
					return isTrue;
				}
				Intent intent = new Intent(this, ShareSheetActivity.class);
				// Request code 1 routes the result to the share branch of onActivityResult.
				startActivityForResult(intent, 1);
				break;
			case R.id.menuPhilipsDetails_setting_id:// 设置页面:
				Intent settingIntent = new Intent(getApplicationContext(), PhilipsSettingActivity.class);
				settingIntent.putExtra("name", device.name);
				startActivity(settingIntent);
				break;
			default:
				// Unhandled items fall through to the base class, and its answer is returned.
				isTrue = super.onOptionsItemSelected(item);
		}
		return isTrue;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Each menu item maps to a one-character speed code sent as the "om" property: auto to
			// "a", silent to "s", levels to "1"–"3", turbo to "t".
			case R.id.menuSpeed_auto_id:
				setSpeed("a");
				break;
			case R.id.menuSpeed_silent_id:
				setSpeed("s");
				break;
			case R.id.menuSpeed_1_id:
				setSpeed("1");
				break;
			case R.id.menuSpeed_2_id:
				setSpeed("2");
				break;
			case R.id.menuSpeed_3_id:
				setSpeed("3");
				break;
			case R.id.menuSpeed_turbo_id:
				setSpeed("t");
				break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onInfo(String info) {
		// Called by the chart while it scrolls; the text shown is whatever the chart reports.
		aqiView.setText(info);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {// 控制面板区域的
			case R.id.philipsControl_powerBtn_id://开关
				togglePower();
				break;
			case R.id.philipsControl_speedBtn_id://设置风速
				// Tapping the speed button opens the context menu; the actual write happens in
				// onContextItemSelected.
				speedButton.showContextMenu();
				break;
			case R.id.philipsControl_lightBtn_id://亮度
				toggleLight();
				break;
			case R.id.philipsControl_lockBtn_id://锁屏
				toggleLock();
				break;
			case R.id.philipsControl_purifierHint_id://净化
				// Opens the hint page with the hint that refreshStatus last chose for the current
				// indoor AQI.
				openHealthHint(device.purifierHint);
				break;
			case R.id.philipsControl_workoutIndoorHint_id:
				openHealthHint(device.workoutHint);
				break;
			case R.id.philipsControl_MCFBtn_id://购买滤网
				// Each filter purchase button opens its own fixed link through openUrl and records
				// the same buy-filter event.
				String pre = "http://detail.tmall.com/item.htm?spm=0.0.0.0.4pERVR&id=39880338072&origin=15_global_en_purifier-app_purifier-app";
				openUrl(pre);
				TrackerService.trackBuyFilter(getApplicationContext());
				break;
			case R.id.philipsControl_ACFBtn_id://购买活性炭过滤网
				String ac = "http://detail.tmall.com/item.htm?spm=0.0.0.0.zulDHJ&id=39911620022&origin=15_global_en_purifier-app_purifier-app";
				openUrl(ac);
				TrackerService.trackBuyFilter(getApplicationContext());
				break;
			case R.id.philipsControl_HFBtn_id://购买HEPA过滤网
				String hf = "http://detail.tmall.com/item.htm?id=39899461374&origin=15_global_en_purifier-app_purifier-app";
				openUrl(hf);
				TrackerService.trackBuyFilter(getApplicationContext());
				break;
			case R.id.philipsControl_explainBtn_id://AQI explain
				Intent intent = new Intent(getApplicationContext(), PhilipsAQIExplainActivity.class);
				startActivity(intent);
				break;
			case R.id.philipsControl_umBtn_id://使用说明
				// Manual and FAQ links come from string resources, so they can vary by locale.
				String umUrl = getString(R.string.user_manual_link);
				openUrl(umUrl);
				break;
			case R.id.philipsControl_faqBtn_id:// 常见问题
				String faqUrl = getString(R.string.faq_link);
				openUrl(faqUrl);
				break;
			case R.id.philipsControl_brandLayout_id:// 品牌
				// The brand card opens the brand link from the device record.
				String amazonUrl = device.brandUrl;
				openUrl(amazonUrl);
				break;
			default:
				break;
		}
	}

	private void togglePower() {
		// A ToggleButton flips its checked state before onClick runs, so isChecked already holds
		// the state the user asked for.
		TrackerService.trackPowerState(getApplicationContext(), powerButton.isChecked());
		if (powerButton.isChecked()) {
			appliance.putProperties("pwr", "1");
			// The tag records the requested value; updatePowerState then leaves the button alone
			// until the device reports the same "pwr" value.
			powerButton.setTag("1");
		} else {
			appliance.putProperties("pwr", "0");
			powerButton.setTag("0");
		}
	}

	private void toggleLight() {
		TrackerService.trackLightState(getApplicationContext(), lightButton.isChecked());
		if (lightButton.isChecked()) {
			// Same pattern as power: write "aqil" and tag the button with the requested value
			// until the device confirms it.
			appliance.putProperties("aqil", "1");
			lightButton.setTag("1");
		} else {
			appliance.putProperties("aqil", "0");
			lightButton.setTag("0");
		}
	}

	private void toggleLock() {
		TrackerService.trackLockState(getApplicationContext(), lockButton.isChecked());
		if (lockButton.isChecked()) {
			// Same pattern for "cl"; updateLockState compares against "1" or "0" derived from
			// isLocked.
			appliance.putProperties("cl", "1");
			lockButton.setTag("1");
		} else {
			appliance.putProperties("cl", "0");
			lockButton.setTag("0");
		}
	}

	private void setSpeed(String speed) {
		TrackerService.trackFanSpeed(getApplicationContext(), speed);
		// Unlike the toggles, appliance is used here without a null check, so the menu must only
		// be reachable once a port exists.
		appliance.putProperties("om", speed);
		// 作为标志是操作了菜单项，如果有tag,说明一个操作请求没有收到反馈的数据
		speedButton.setTag(speed);
		// Shows the raw code, for example "t", until updateSpeedState sees the device report it.
		speedButton.setText(speed);
	}

	private void openHealthHint(HealthHintInfo hint) {
		// With no port properties yet, -1 is passed in the AQI slot; otherwise the current indoor
		// AQI is passed, and the remaining arguments are the same either way.
		AirPurifierPortProperties portProperties = appliance.getPortProperties();
		if(portProperties == null){
			AIDimWebActivity.start(this, hint, -1, -1, -1, -1, -1, -1, -1, -1000);
		}else{
			AIDimWebActivity.start(this, hint, portProperties.getIndoorAqi(), -1, -1, -1, -1, -1, -1, -1000);
		}
	}

	private void openUrl(String url) {
		// Every outbound link goes through this check; while isDaConnected is true a toast is
		// shown and nothing is opened.
		if(isDaConnected()){
			ToastHelper.show(R.string.disconnect_da, Toast.LENGTH_SHORT);
			return;
		}
		Utils.openUrl(getApplicationContext(), url);
	}

	private void refreshStatus(AirPurifierPort appliance) {
		// Called both at bind time and from port updates; a missing port or missing properties
		// leaves the screen unchanged.
		if (appliance == null) {
			return;
		}
		AirPurifierPortProperties status = appliance.getPortProperties();
		if (status != null) {
			// * header area
			int index = AirQualityUtils.getLevel(status.getIndoorAqi());
			// Levels below 5 are kept and any higher level is pinned to 9 on the meter; for
			// example level 3 stays 3 and level 6 becomes 9.
			index = index < 5 ? index : 9;
			indexBar.setIndex(index, AirQualityUtils.getMeterColor(status.getIndoorAqi()));
			indexStatus.setText(AirQualityUtils.getStatusText(status.getIndoorAqi()));
			indexStatus.setBackgroundResource(AirQualityUtils.getStatusBackground(status.getIndoorAqi()));
			summaryText.setText(AirQualityUtils.getSummary(status.getIndoorAqi()));
			// * control area
			if(status.isPowerOn()){// 有电
				powerButton.setTextOff(getText(R.string.off_text));
				// powerOn
				updatePowerState(status);
				// speed
				updateSpeedState(status);
				// light
				updateLightState(status);
				// lock
				updateLockState(status);
				setControlsEnabled(true, true);
			}else{// powerOff
				// Offline shows "!" on the power button and disables every control, including
				// power.
				if(status.isOffline()){// * offLine
					powerButton.setTextOff("!");
					setControlsEnabled(false, false);
				}else{// * onLine without power
					// Online but off keeps only the power button usable so the user can switch it
					// on.
					setControlsEnabled(false, true);
				}
				// powerOff
				showOffState();
			}
			// showControls
			showControls();
			// * 滤网特殊处理
			cfProgressBar.setValue(112-status.getCfTime(), AirQualityUtils.getCfColor(status.getCfTime()));
			// Each bar shows the remaining life as a fixed maximum minus the reported time (112,
			// 960, 2880 and 2880); for example a cf time of 12 gives 112 − 12 = 100, with colour
			// and text chosen from the raw time.
			mcfProgressBar.setValue(960-status.getMcfTime(), AirQualityUtils.getMcfColor(status.getMcfTime()));
			acfProgressBar.setValue(2880-status.getAcfTime(), AirQualityUtils.getAcfColor(status.getAcfTime()));
			hfProgressBar.setValue(2880-status.getHfTime(), AirQualityUtils.getHfColor(status.getHfTime()));
			preFilterText.setText(AirQualityUtils.getCfText(status.getCfTime()));
			mcfText.setText(AirQualityUtils.getMcfText(status.getMcfTime()));
			acfText.setText(AirQualityUtils.getAcfText(status.getAcfTime()));
			hfText.setText(AirQualityUtils.getHfText(status.getHfTime()));
			// 健康指南
			device.purifierHint = AirQualityUtils.getPurifierHint(status.getIndoorAqi(), device.purifierHint);
			device.workoutHint = AirQualityUtils.getWorkoutHint(status.getIndoorAqi(), device.workoutHint);
			setPurifierHint(device.purifierHint);
			setWorkoutHint(device.workoutHint);
		}
	}

	private void updatePowerState(AirPurifierPortProperties status) {
		// 如果点击过power按钮，依照自己的逻辑显示，直到取得数据的返回
		Object powerTag = powerButton.getTag();
		if (powerTag != null) {
			// A pending tag is cleared only when the reported power equals it; until then the
			// user's toggle stays as shown. Tag "1" with a report of "0" keeps waiting; a later
			// report of "1" clears it so following updates drive the button.
			if (TextUtils.equals(powerTag.toString(), status.getPower())) {
				powerButton.setTag(null);
			}
		} else {
			powerButton.setChecked(status.isPowerOn());
		}
	}

	private void updateLightState(AirPurifierPortProperties status) {
		// 如果点击过light按钮，依照自己的逻辑显示，直到取得数据的返回
		Object lightTag = lightButton.getTag();
		if (lightTag != null) {
			if (TextUtils.equals(lightTag.toString(), status.getAqiLight())) {
				lightButton.setTag(null);
			}
		} else {
			lightButton.setChecked(status.isLightOn());
		}
	}

	private void updateSpeedState(AirPurifierPortProperties status) {
		// 如果点击过speed按钮，依照自己的逻辑显示，直到取得数据的返回
		Object speedTag = speedButton.getTag();
		if (speedTag != null) {
			// A menu choice of "2" keeps its text until the reported fan speed equals "2"; then
			// the tag is cleared and later reports set the text directly.
			if (TextUtils.equals(speedTag.toString(), status.getFanSpeed())) {
				speedButton.setTag(null);
			}
		} else {
			speedButton.setText(status.getFanSpeed());
		}
	}

	private void updateLockState(AirPurifierPortProperties status) {
		// 如果点击过lock按钮，依照自己的逻辑显示，直到取得数据的返回
		Object lockTag = lockButton.getTag();
		if (lockTag != null) {
			// The lock property is read as a boolean, so it is converted to "1" or "0" to match
			// the tag set in toggleLock.
			if (TextUtils.equals(lockTag.toString(), status.isLocked() ? "1" : "0")) {
				lockButton.setTag(null);
			}
		} else {
			lockButton.setChecked(status.isLocked());
		}
	}

	private void showOffState() {
		// Used for both offline and powered-off states; the buttons show off regardless of their
		// last reported values, and their tags are left unchanged.
		speedButton.setText(R.string.off_text);
		powerButton.setChecked(false);
		// light
		lightButton.setChecked(false);
		// lock
		lockButton.setChecked(false);
	}

	/**
	 * The two flags give three states: all enabled when powered, only power enabled when online
	 * but off, and nothing enabled when offline.
	 */
	private void setControlsEnabled(boolean enable, boolean powerEnable) {
		powerButton.setEnabled(powerEnable);// 空气净化器没有网，power就设置为不可用
		speedButton.setEnabled(enable);
		lightButton.setEnabled(enable);
		lockButton.setEnabled(enable);
		// 标题的enable
		lightLabel.setEnabled(enable);
		lockLabel.setEnabled(enable);
		fanSpeedLabel.setEnabled(enable);// speed
	}

	private void showControls() {
		// The control and suggestion sections start hidden and are revealed together on the first
		// status with properties; the title's visibility guards the whole group.
		if (controlTitle.getVisibility() != View.VISIBLE) {
			controlTitle.setVisibility(View.VISIBLE);
			controlLayout.setVisibility(View.VISIBLE);
			suggestTitle.setVisibility(View.VISIBLE);
			suggestLayout.setVisibility(View.VISIBLE);
		}
	}

	private void setWorkoutHint(HealthHintInfo info) {
		// A null hint leaves the card's previous content in place.
		if (info != null) {
			workoutHintIcon.setBackgroundResource(info.iconBackground);
			workoutHintIcon.setImageResource(info.icon);
			workoutHintType.setText(info.type);
			workoutHintText.setText(info.hint);
		}
	}

	private void setPurifierHint(HealthHintInfo info) {
		if (info != null) {
			purifierHintIcon.setBackgroundResource(info.iconBackground);
			purifierHintIcon.setImageResource(info.icon);
			purifierHintType.setText(info.type);
			purifierHintText.setText(info.hint);
		}
	}

	private void updateDeviceName2(DevicePort devicePort){
		// Logs both names, then titles the screen with the device-reported name when properties
		// exist.
		DevicePortProperties portProperties = devicePort.getPortProperties();
		Logger.info(getLocalClassName(), String.format("Philips - DevicePort-updateDeviceName(%s , %s)", purifier.getName(), portProperties==null?null:portProperties.getName()));
		if(portProperties != null){
			setTitle(portProperties.getName());

			// Only a differing name is saved: in memory on the appliance, in the app's store by
			// client id, and through the discovery manager's database.
			if(!TextUtils.equals(purifier.getName(),portProperties.getName())){
				purifier.updateName(portProperties.getName());
				AppDataStore.getInstance(getApplicationContext()).updateDeviceName(portProperties.getName()
						, purifier.getClientId());// 更新更数据库显示
				// * database
				discoveryManager.updateApplianceInDatabase(purifier);
			}
		}
	}

	// 下载从 28 天前到当前时间的空气质量数据
	private void downloadAirQuality() {
		// 当前时间换算到 GMT+8
		TimeZone tzCN = TimeZone.getTimeZone("GMT+8");
		// The offset moves local time to GMT+8; on a GMT−5 device it is 8h − (−5h) = 13h, added to
		// the current time.
		TimeZone tzUS = TimeZone.getDefault();
		long mills = System.currentTimeMillis();
		long offset = tzCN.getOffset(mills) - tzUS.getOffset(mills);
		long completeMills = mills + offset;
		// Both dates are formatted as date, "T", time, plus a fixed suffix, from the shifted
		// milliseconds.
		String endDate = String.format("%tFT%tT.1508314Z", completeMills, completeMills);
		// 起始时间 是最终时间减去 28 天
		long startMills = completeMills - 2419200000L;
		String startDate = String.format("%tFT%tT.1508314Z", startMills, startMills);

		// The query is a semicolon-separated list: client id, data type, then start and end dates.
		String urlEntry = String.format("Clientid=%s;datatype=airquality.1;", purifier.getClientId());
		urlEntry += ("startDate=" + startDate + ";");
		urlEntry += ("endDate=" + endDate);

		cppController = CppController.getInstance();
		// The listener must be set before the download is requested so onDataDownload reaches this
		// activity.
		cppController.setDownloadDataListener(this);
		cppController.downloadDataFromCPP(urlEntry, 4096);
	}

	@Override
	public void onDataDownload(int status, String dataFromCloud) {
		Logger.debug(getLocalClassName(), String.format("onDataDownload(status = %s)", status));
		// Parsing happens on the callback's thread; only a non-null result is passed to the UI
		// thread, so failed or unparsable downloads are ignored.
		final AirQualityData airQuality = AirQualityUtils.parseAirQuality(dataFromCloud);
		if (airQuality != null) {
			runOnUiThread(new DataUpdateRunnable(this, airQuality));
		}
	}

	@Override
	public void onAppliancePortUpdate(DICommAppliance appliance, DICommPort<?> diCommPort) {
		Log.d(getLocalClassName(), String.format("onAppliancePortUpdate(%s)", diCommPort.getClass().getSimpleName()));
		// Air purifier ports redraw the status; device ports carry the name, handled by
		// updateDeviceName2; other port types are ignored.
		if (diCommPort instanceof AirPurifierPort) {
			this.refreshStatus((AirPurifierPort) diCommPort);
		} else if (diCommPort instanceof DevicePort) {
			updateDeviceName2((DevicePort) diCommPort);
		}
	}

	@Override
	public void onAppliancePortError(DICommAppliance diCommAppliance, DICommPort<?> diCommPort, com.philips.cdp.dicommclient.request.Error error) {
		// Port errors are only logged; the screen keeps its last state.
		Log.d(getLocalClassName(), "onAppliancePortError()");
	}

	private void shareTo(String platform){
		// An empty or missing platform from the share sheet ends the share quietly.
		if(TextUtils.isEmpty(platform)){
			return;
		}
		String stateText = getString(R.string.philips_share_text, getTitle(), indexStatus.getText());
		ShareManager shareManager = ShareManager.getInstance();
		// "ShortMessage" shares text only; every other platform also gets a captured screenshot
		// path.
		if("ShortMessage".equals(platform)){
			shareManager.share(this, platform, stateText, null);
		}else {
			String imagePath = captureShareImage();
			shareManager.share(this, platform, stateText, imagePath);
		}
	}

	// * 把 toolbar、内容和底部图片画到一张图上并保存，返回图片路径
	private String captureShareImage(){
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		// 图片
		Bitmap imageBitmap = ImageUtils.getShareFooterBitmap();
		// The composed image stacks toolbar, content and footer; for example 168 + 2000 + 300
		// gives a 2468-pixel-high bitmap, with the footer starting at 2168.
		int imageHeight = imageBitmap.getHeight();
		// 内容
		int contentWidth = contentLayout.getWidth();
		int titleBarHeight = toolbar.getHeight();
		int bitmapHeight = titleBarHeight + contentLayout.getHeight() + imageHeight;
		// RGB_565 has no alpha channel, so the primary colour fill below serves as the background.
		Bitmap bitmap = Bitmap.createBitmap(contentWidth, bitmapHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		// align top
		canvas.drawColor(getResources().getColor(R.color.colorPrimary));
		toolbar.draw(canvas);
		// align bottom
		canvas.save();
		// The content is drawn shifted below the toolbar, and the canvas is restored so the footer
		// uses unshifted coordinates.
		canvas.translate(0, titleBarHeight);
		contentLayout.draw(canvas);
		canvas.restore();
		// bottom
		paint.setColor(Color.BLACK);
		int bottomLeft = bitmapHeight - imageHeight;
		// When the footer image is narrower than the content, a black band is drawn first so the
		// strip right of the image is not left empty.
		if (imageBitmap.getWidth() < contentWidth) {
			canvas.drawRect(0, bottomLeft, contentWidth, bitmapHeight, paint);
		}
		canvas.drawBitmap(imageBitmap, 0, bottomLeft, paint);
		// 存储图片
		String path = ImageUtils.saveBitmap(String.format("%s.png", System.currentTimeMillis()), bitmap);
		// * release
		imageBitmap.recycle();
		bitmap.recycle();
		return path;
	}

	private class PhilipsDiscoveryListener implements DiscoveryEventListener{
		/**
		 * Runs on each change in the discovered list; it only looks up the device while no
		 * appliance is held.
		 */
		@Override
		public void onDiscoveredAppliancesListChanged() {
			// Looks up the appliance by device.cppId; on a match it takes the port, stops
			// discovery and starts pairing.
			if(discoveryManager != null && purifier==null){
				purifier = (Appliance) discoveryManager.getApplianceByCppId(device.cppId);
				if(purifier != null){
					PhilipsDetailsActivity.this.appliance = purifier.getAirPurifierPort();
					stopDiscovery();
					PhilipsDetailsActivity.this.startPairing3(purifier);
				}
			}else{
				// When an appliance is already held or the manager was cleared, the listener
				// detaches itself and stops discovery through the singleton.
				DiscoveryManager discoveryManager = DiscoveryManager.getInstance();
				discoveryManager.removeDiscoverEventListener(this);
				discoveryManager.stop();
			}
		}
	}

	private class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only connectivity changes are handled; other actions and disconnections are ignored.
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, 0);
				// The network type comes from the broadcast, defaulting to 0 when the extra is
				// missing.
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networkType);
				if (networkInfo.isConnected()) {
					// On Wi-Fi, no appliance means start discovery, otherwise recheck local versus
					// remote connection; any other connected network marks a known appliance as
					// remotely connected.
					if (networkType == ConnectivityManager.TYPE_WIFI) {
						// null 代表没有配对
						if (purifier == null) {
							startDiscovery();
						} else {
							updateConnectionState();
						}
					} else {
						if (purifier != null) {
							purifier.setConnectionState(ConnectionState.CONNECTED_REMOTELY);
						}
					}
				}
			}
		}
	}

	private void registerNetworkReceiver() {
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		networkReceiver = new ConnectivityReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		this.registerReceiver(networkReceiver, filter);
	}

	private void updateConnectionState() {
		// Quotes are stripped because Wi-Fi SSIDs may be returned wrapped in double quotes, so
		// both sides compare as bare names.
		String applianceSsidString = purifier.getNetworkNode().getHomeSsid().replaceAll("\"", "");
		String connectedSsidString = wifiManager.getConnectionInfo().getSSID().replaceAll("\"", "");
		ConnectionState connectionState = purifier.getNetworkNode().getConnectionState();
		boolean sameSSID = TextUtils.equals(connectedSsidString, applianceSsidString);
		// On the home network a locally connected state is set again as is; off the home network
		// the appliance is switched to remote unless already remote.
		if (sameSSID) {
			if (connectionState == ConnectionState.CONNECTED_LOCALLY) {
				purifier.setConnectionState(ConnectionState.CONNECTED_LOCALLY);
			}
		} else {
			if (connectionState != ConnectionState.CONNECTED_REMOTELY) {
				purifier.setConnectionState(ConnectionState.CONNECTED_REMOTELY);
			}
		}
	}

	// * 出发设备发现与连接

	private void startDiscovery (){
		// Manager and listener are created once and reused across repeated Wi-Fi connects.
		if (this.discoveryManager == null) {
			this.discoveryManager = DiscoveryManager.getInstance();
		}
		if (this.discoveryListener == null) {
			this.discoveryListener = new PhilipsDiscoveryListener();
		}
		this.discoveryManager.addDiscoveryEventListener(this.discoveryListener);
		this.discoveryManager.start();
	}

	private void stopDiscovery() {
		// Always fetches the singleton so stop works even when startDiscovery never ran or the
		// field was cleared.
		discoveryManager = DiscoveryManager.getInstance();
		if (this.discoveryListener != null) {
			this.discoveryManager.removeDiscoverEventListener(this.discoveryListener);
		}
		this.discoveryManager.stop();
	}
	/*
	封装PairingHandler：
	利用PairingHandler的startPairing对appliance对象进行与手机绑定
	*/
	private void startPairing3(Appliance appliance) {
		// The callback gets this activity, and pairing starts right after the handler is built.
		new PairingHandler(new PairingCallback(this), appliance).startPairing();
	}
}
