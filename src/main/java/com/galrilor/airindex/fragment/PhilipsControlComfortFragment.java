/*
 * Shows the detail screen for one air purifier: live index readings, 24-hour charts, filter life
 * bars, health advice, brand links and a grid of device controls whose layout depends on the model
 * string. onCreateView binds the views. onViewCreated wires the listeners and starts a 24-hour
 * history download, whose result arrives in onDataDownload. Device updates come in through
 * updateDevice, which sends purifier readings to updateReadings and updateControls and filter data
 * to updateFilterBars. User commands go out through the host activity. Each command parks the
 * expected value in the button's content description, and routine updates skip that button until
 * the device reports the same value back.
 */
package com.galrilor.airindex.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galrilor.airindex.FIApp;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIDimWebActivity;
import com.galrilor.airindex.activity.PhilipsDetailsActivity;
import com.galrilor.airindex.basics.AppUtils;
import com.galrilor.airindex.basics.Analytics;
import com.galrilor.airindex.basics.BitmapSampler;
import com.galrilor.airindex.bean.AirDataSet;
import com.galrilor.airindex.bean.HealthAdvice;
import com.galrilor.airindex.bean.PollutantReading;
import com.galrilor.airindex.device.Appliance;
import com.galrilor.airindex.device.AirPurifierPort;
import com.galrilor.airindex.device.DeviceProperties;
import com.galrilor.airindex.device.EnvironmentUtils;
import com.galrilor.airindex.device.FilterProperties;
import com.galrilor.airindex.device.PhilipsFilterPort;
import com.galrilor.airindex.image.ImageLoader;
import com.galrilor.airindex.widget.AIProgressBar;
import com.galrilor.airindex.widget.AITextView;
import com.galrilor.airindex.widget.AirMeterView;
import com.galrilor.airindex.widget.ChartView;
import com.galrilor.airindex.widget.InfoPopup;
import com.galrilor.airindex.widget.PickerView;
import com.galrilor.airindex.widget.TintedDrawable;
import com.galrilor.airindex.widget.ToastUtils;
import com.philips.cdp.dicommclient.cpp.CppController;
import com.philips.cdp.dicommclient.cpp.ICPDownloadListener;
import com.philips.cdp.dicommclient.port.DICommPort;
import com.philips.cdp.dicommclient.port.common.DevicePort;

import java.util.ArrayList;
import java.util.Date;

/**
 * 用于显示Philips空净的控制详情
 */
public class PhilipsControlComfortFragment extends PhilipsControlFragment implements View.OnClickListener, ICPDownloadListener{

	/**
	 * Spinner shown while the history download runs. onDataDownload hides it whatever the result
	 * code.
	 */
	private ProgressBar progressBar;
	/**
	 * Host activity, cast in onAttach and cleared in onDetach. It supplies the appliance, the
	 * current properties and every command sent to the device.
	 */
	private PhilipsDetailsActivity activity;
	/**
	 * Set in downloadData and kept so onDetach can remove this fragment as the download listener.
	 */
	private CppController cppController;
	/**
	 * Heading above the advice card. resetViews hides it and showControls shows it, always
	 * together with the card.
	 */
	private View adviceTitle;

	/**
	 * controlTag is final, so it is fixed here, and getControlName returns it.
	 */
	public PhilipsControlComfortFragment() {
		controlTag = "ComfortControl";
	}

	@Override
	public String getControlName() {
		return controlTag;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast means this fragment can only be attached to a PhilipsDetailsActivity; any other
		// host throws ClassCastException here.
		activity = (PhilipsDetailsActivity) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Shared views are bound first. The three setup calls below read rootView and activity, so
		// they must run after this inflate and after onAttach.
		rootView = inflater.inflate(R.layout.philips_ap_detail_comfort, container, false);
		contentLayout = (LinearLayout) rootView.findViewById(R.id.philipsControl_contentLayout_id);
		indexBar = (AirMeterView) rootView.findViewById(R.id.philipsControl_indexBar_id);
		indexValue = (TextView) rootView.findViewById(R.id.philipsControl_index_id);
		standard = (TextView) rootView.findViewById(R.id.philipsControl_standard_id);
		indexDescription = (TextView) rootView.findViewById(R.id.philipsControl_indexDescription_id);
		rangeValue = (AITextView) rootView.findViewById(R.id.philipsControl_rangeValue_id);
		infoButton = (ImageView) rootView.findViewById(R.id.philipsControl_info_id);
		// Theme 1 recolours the info icon with the secondary text colour through TintedDrawable;
		// any other theme uses the plain resource.
		int themeId = FIApp.getInstance().theme;
		if( 1 == themeId){
			Resources resources = getResources();
			int color = resources.getColor(R.color.text_color_secondary);
			TintedDrawable drawable = new TintedDrawable(resources, R.drawable.detail_info, color);
			infoButton.setImageDrawable(drawable);
		}else{
			infoButton.setImageResource(R.drawable.detail_info);
		}
		// controlLayout
		setupControlLayout();
		// AQI
		setupAqiLayout();
		// PM2.5
		setupPm25Layout();
		progressBar = (ProgressBar) rootView.findViewById(R.id.philipsControl_progressBar_id);
		adviceTitle = rootView.findViewById(R.id.philipsControl_adviceTitle_id);
		purifierAdvice = (RelativeLayout) rootView.findViewById(R.id.philipsControl_purifierAdvice_id);
		adviceIcon = (ImageView) purifierAdvice.findViewById(R.id.healthAdvice_icon_id);
		adviceTitleText = (TextView) purifierAdvice.findViewById(R.id.healthAdvice_title_id);
		adviceDescription = (TextView) purifierAdvice.findViewById(R.id.healthAdvice_description_id);
		cfBar = (AIProgressBar) rootView.findViewById(R.id.philipsControl_CFBar_id);
		acfBar = (AIProgressBar) rootView.findViewById(R.id.philipsControl_ACFBar_id);
		hfBar = (AIProgressBar) rootView.findViewById(R.id.philipsControl_HFBar_id);

		preFilterText = (AITextView) rootView.findViewById(R.id.philipsControl_preFilter_id);
		acfText = (AITextView) rootView.findViewById(R.id.philipsControl_acf_id);
		hfText = (AITextView) rootView.findViewById(R.id.philipsControl_hf_id);

		acfButton = (TextView) rootView.findViewById(R.id.philipsControl_ACFBtn_id);
		hfButton = (TextView) rootView.findViewById(R.id.philipsControl_HFBtn_id);
		// About Layout
		brandLayout = rootView.findViewById(R.id.philipsControl_brandLayout_id);
		brandIcon = (ImageView) rootView.findViewById(R.id.philipsControl_brandIcon_id);
		brandName = (TextView) rootView.findViewById(R.id.philipsControl_brandName_id);
		manualButton = (TextView) rootView.findViewById(R.id.philipsControl_manualBtn_id);
		faqButton = (TextView) rootView.findViewById(R.id.philipsControl_faqBtn_id);
		summary = (TextView) rootView.findViewById(R.id.philipsControl_summary_id);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Listeners are wired and the history download starts on every view creation. Current
		// readings are drawn right away only if the appliance exists and reports connected;
		// otherwise the screen waits for updateDevice.
		super.onViewCreated(view, savedInstanceState);
		// 事件初始化
		initListeners();
		// 下载过去24小时数据
		downloadData();
		if(activity.appliance != null && activity.appliance.isConnected()){
			AirPurifierPort purifierPort = activity.appliance.getAirPurifierPort();
			PhilipsFilterPort filterPort = activity.appliance.getFilterPort();
			updateReadings(purifierPort);
			updateFilterBars(filterPort, purifierPort);
		}
	}

	@Override
	public void onDetach() {
		// Removes every click and context-menu listener and dismisses both popups, so the views
		// keep no reference back to this fragment. timerPopup is also nulled, so showTimerMenu
		// rebuilds it; infoWindow is only dismissed.
		super.onDetach();
		if(fanSpeedButton != null){
			unregisterForContextMenu(fanSpeedButton);
			fanSpeedButton.setOnClickListener(null);
		}
		if(autoButton != null){
			unregisterForContextMenu(autoButton);
			autoButton.setOnClickListener(null);
		}
		if(lightButton != null){
			unregisterForContextMenu(lightButton);
			lightButton.setOnClickListener(null);
		}
		if(infoWindow != null){
			infoWindow.dismiss();
		}
		if(timerPopup != null){
			timerPopup.dismiss();
			timerPopup = null;
		}
		if(cppController != null){
			// Stops further download callbacks. onDataDownload also checks for a null activity
			// before it touches any view.
			cppController.removeDownloadDataListener();
		}
		if(aqiLayout != null){
			aqiLayout.setOnClickListener(null);
		}
		if(pm25Layout != null){
			pm25Layout.setOnClickListener(null);
		}
		if(powerButton != null){
			powerButton.setOnClickListener(null);
		}
		if(timerButton != null){
			timerButton.setOnClickListener(null);
		}
		if(timerCancelButton != null){
			timerCancelButton.setOnClickListener(null);
		}
		if(timerSaveButton != null){
			timerSaveButton.setOnClickListener(null);
		}
		if(manualButton != null){
			manualButton.setOnClickListener(null);
		}
		if(faqButton != null){
			faqButton.setOnClickListener(null);
		}
		if(brandLayout != null){
			brandLayout.setOnClickListener(null);
		}
		if(acfButton != null){
			acfButton.setOnClickListener(null);
		}
		if(hfButton != null){
			hfButton.setOnClickListener(null);
		}
		if(purifierAdvice != null){
			purifierAdvice.setOnClickListener(null);
		}
		// From here activity is null, so methods that read it must not run again until the next
		// onAttach.
		rootView = null;
		activity = null;
		cppController = null;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only the light, auto and fan speed buttons are registered for context menus. The light
		// button exists only in the "AC2889" layout. Auto and fan speed pick their menu by the
		// same model check, so every other model gets the simba menus.
		switch (v.getId()){
			case R.id.philipsControl_lightBtn_id:
				activity.getMenuInflater().inflate(R.menu.menu_philips_comfort_light, menu);
				break;
			case R.id.philipsControl_autoBtn_id:
				if("AC2889".equals(activity.getModel())){
					activity.getMenuInflater().inflate(R.menu.menu_philips_comfort_mode, menu);
				}else{
					activity.getMenuInflater().inflate(R.menu.menu_philips_simba_mode, menu);
				}
				break;
			case R.id.philipsControl_fanSpeedBtn_id:
				if("AC2889".equals(activity.getModel())){
					activity.getMenuInflater().inflate(R.menu.menu_philips_comfort_speed, menu);
				}else{
					activity.getMenuInflater().inflate(R.menu.menu_philips_simba_speed, menu);
				}
				break;
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Maps each menu item to the code it sends. Modes are "A", "B", "N" and "P". Fan speeds
		// are "s", "1" to "3" and "t". Brightness goes from 0 to 100 in steps of 25. Items with no
		// case here go straight to the superclass.
		switch (item.getItemId()){
			case R.id.philipsMode_allergy_id:
				setAutoMode("A", R.string.auto_mode_allergen);
				break;
			case R.id.philipsMode_bacteria_id:
				setAutoMode("B", R.string.auto_mode_bacteria);
				break;
			case R.id.philipsMode_night_sense_id:
				setAutoMode("N", R.string.auto_mode_night_sense);
				break;
			case R.id.philipsMode_pollute_id:
				setAutoMode("P", R.string.auto_mode_general);
				break;
			case R.id.philipsSpeed_silent_id:
				setFanSpeed("s", R.string.silent);
				break;
			case R.id.philipsSpeed_1_id:
				setFanSpeed("1", R.string.fan_speed_1);
				break;
			case R.id.philipsSpeed_2_id:
				setFanSpeed("2", R.string.fan_speed_2);
				break;
			case R.id.philipsSpeed_3_id:
				setFanSpeed("3", R.string.fan_speed_3);
				break;
			case R.id.philipsSpeed_turbo_id:
				setFanSpeed("t", R.string.turbo);
				break;
			case R.id.philipsLight_brightness0_id:
				setBrightness(0);
				break;
			case R.id.philipsLight_brightness25_id:
				setBrightness(25);
				break;
			case R.id.philipsLight_brightness50_id:
				setBrightness(50);
				break;
			case R.id.philipsLight_brightness75_id:
				setBrightness(75);
				break;
			case R.id.philipsLight_brightness100_id:
				setBrightness(100);
				break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// One listener serves every clickable view, dispatched by id. Buttons that have a menu
		// open their context menu here, so a plain tap works like a long press.
		switch (v.getId()){
			case R.id.philipsControl_purifierAdvice_id:
				FIDimWebActivity.startHealthAdvice(activity, healthAdvice); // 空净建议详情
				break;
			case R.id.philipsControl_manualBtn_id:
				openUrl(getString(R.string.user_manual_link));// "User Manual"
				Analytics.logUserManual();
				break;
			case R.id.philipsControl_faqBtn_id:
				openUrl(getString(R.string.faq_link));// "FAQ"
				Analytics.logFaq();
				break;
			case R.id.philipsControl_brandLayout_id:
				openUrl(activity.deviceInfo.productUrl);// product link
				Analytics.logBrandLink(activity.deviceInfo.productUrl);
				break;
			case R.id.philipsControl_powerBtn_id:
				togglePower();
				break;
			case R.id.philipsControl_lightBtn_id:
				lightButton.showContextMenu();
				break;
			case R.id.philipsControl_autoBtn_id:
				autoButton.showContextMenu();
				break;
			case R.id.philipsControl_fanSpeedBtn_id:
				fanSpeedButton.showContextMenu();
				break;
			case R.id.philipsControl_childLock_id:
				// Simba：Child lock switch
				toggleChildLock();
				break;
			case R.id.philipsControl_timerBtn_id:
				showTimerMenu();
				break;
			case R.id.philipsTimer_cancel_id:
				// Cancel puts the picker back on position 0 (off), so the next opening starts
				// there.
				timerPicker.setSelectedItemPosition(0);
				timerPopup.dismiss();
				break;
			case R.id.philipsTimer_save_id:
				// The picker position equals the hour count, because the list holds off at index 0
				// and i hours at index i. Choosing the 3 hours entry calls setTimer(3).
				setTimer(timerPicker.getCurrentItemPosition());
				timerPicker.setSelectedItemPosition(0);
				timerPopup.dismiss();
				break;
			case R.id.philipsControl_info_id:
				// The info page key follows the same isPm25Mode switch that the main meter uses.
				FIDimWebActivity.startIndexInfo(getContext(), isPm25Mode() ? "pm25" : "iaql");
				break;
			case R.id.philipsControl_aqiLayout_id:
				showInfo(v, "iaql", R.string.indoor_allergen_index);
				break;
			case R.id.philipsControl_pm25Layout_id:
				showInfo(v, "pm25", R.string.pm25);
				break;
			case R.id.philipsControl_ACFBtn_id:
				// Both purchase buttons go through openUrl, so they too show only a toast while
				// the activity reports disconnected.
				openUrl("http://detail.tmall.com/item.htm?spm=0.0.0.0.zulDHJ&id=39911620022&origin=15_global_en_purifier-app_purifier-app");
				Analytics.logFilterPurchase();
				break;
			case R.id.philipsControl_HFBtn_id:
				openUrl("http://detail.tmall.com/item.htm?id=39899461374&origin=15_global_en_purifier-app_purifier-app");
				Analytics.logFilterPurchase();
				break;
		}
	}

	// 主要事件初始化
	private void initListeners(){
		// 帮助类
		Drawable[] drawables = manualButton.getCompoundDrawables();
		// Index 0 is the left compound drawable, so both help buttons need a left drawable in the
		// layout.
		activity.tintDrawable(drawables[0], R.attr.colorActionIconTint);
		drawables = faqButton.getCompoundDrawables();
		activity.tintDrawable(drawables[0], R.attr.colorActionIconTint);
		// 基本信息
		infoButton.setOnClickListener(this);
		// 帮助类
		manualButton.setOnClickListener(this);
		faqButton.setOnClickListener(this);
		acfButton.setOnClickListener(this);
		hfButton.setOnClickListener(this);
		// 空净建议
		purifierAdvice.setOnClickListener(this);
		// Without an appliance, the summary asks the user to connect over Wi-Fi and names the
		// device. updateReadings hides the summary once readings arrive.
		if(activity.appliance == null){// WIFI连接提示
			summary.setText(getString(R.string.connection_wifi_hint, activity.deviceInfo.deviceName));
		}
		// brand info
		brandLayout.setOnClickListener(this);
		// Brand logo and name come from the activity's deviceInfo, the same object whose
		// productUrl the brand click opens.
		ImageLoader.getInstance().displayImage(brandIcon, activity.deviceInfo.brandLogoUrl);
		brandName.setText(activity.deviceInfo.brandName);
	}

	// PM2.5面板设置
	private void setupPm25Layout(){
		// The PM2.5 panel reuses the shared reading layout, so its children are looked up inside
		// pm25Layout, not rootView. The panel stays disabled until onDataDownload has chart data.
		pm25Layout = rootView.findViewById(R.id.philipsControl_pm25Layout_id);
		pm25Layout.setOnClickListener(this);
		pm25Layout.setEnabled(false);
		TextView name = (TextView) pm25Layout.findViewById(R.id.reading_name_id);
		TextView unit = (TextView) pm25Layout.findViewById(R.id.reading_unit_id);
		name.setText(R.string.pm25);
		unit.setText(R.string.ugm3_text);
		pm25Value = (TextView) pm25Layout.findViewById(R.id.reading_value_id);
		pm25LevelDescription = (TextView) pm25Layout.findViewById(R.id.reading_levelDescription_id);
		pm25Chart = (ChartView) pm25Layout.findViewById(R.id.reading_chartView_id);
		((GradientDrawable)pm25LevelDescription.getBackground()).setColor(Color.TRANSPARENT);
	}
	// AQI面板设置
	private void setupAqiLayout(){
		// Same reading layout as the PM2.5 panel but with no unit label. onDataDownload enables
		// both panels together.
		aqiLayout = rootView.findViewById(R.id.philipsControl_aqiLayout_id);
		aqiLayout.setOnClickListener(this);
		aqiLayout.setEnabled(false);
		TextView name = (TextView) aqiLayout.findViewById(R.id.reading_name_id);
		name.setText(R.string.indoor_allergen_index);
		aqiValue = (TextView) aqiLayout.findViewById(R.id.reading_value_id);
		aqiLevelDescription = (TextView) aqiLayout.findViewById(R.id.reading_levelDescription_id);
		aqiChart = (ChartView) aqiLayout.findViewById(R.id.reading_chartView_id);
		((GradientDrawable)aqiLevelDescription.getBackground()).setColor(Color.TRANSPARENT);
	}

	// 设置控制面板
	private void setupControlLayout(){
		// The control grid is a ViewStub filled with one of two layouts. "AC2889" gets the timer
		// and light buttons; any other model gets the child lock. Buttons missing from the chosen
		// layout stay null, which is why the update and toggle methods null-check them.
		controlTitle = rootView.findViewById(R.id.philipsControl_controlTitle_id);
		ViewStub stub = (ViewStub) rootView.findViewById(R.id.philipsControl_controlViewStub_id);
		if(activity.getModel().equals("AC2889")){// comfort
			stub.setLayoutResource(R.layout.philips_ap_detail_control_comfort_layout);
			stub.inflate();
			controlLayout = (GridLayout) rootView.findViewById(R.id.philipsControl_controlLayout_id);
			timerButton = (TextView) controlLayout.findViewById(R.id.philipsControl_timerBtn_id);

			lightButton = (TextView) controlLayout.findViewById(R.id.philipsControl_lightBtn_id);
			registerForContextMenu(lightButton);
		}else{// simba
			stub.setLayoutResource(R.layout.philips_ap_detail_control_simba_layout);
			stub.inflate();
			controlLayout = (GridLayout) rootView.findViewById(R.id.philipsControl_controlLayout_id);
			childLockButton = (ToggleButton) controlLayout.findViewById(R.id.philipsControl_childLock_id);
		}
		powerButton = (ToggleButton) controlLayout.findViewById(R.id.philipsControl_powerBtn_id);
		autoButton = (TextView) controlLayout.findViewById(R.id.philipsControl_autoBtn_id);
		fanSpeedButton = (TextView) controlLayout.findViewById(R.id.philipsControl_fanSpeedBtn_id);
		registerForContextMenu(fanSpeedButton);
		registerForContextMenu(autoButton);

		// Each grid child gets half the screen width that is left after both side margins and one
		// gap, giving two columns. With a 1080 px screen, 48 px margins and a 30 px gap, (1080 -
		// 96 - 30) / 2 = 477 px. Integer division drops any odd pixel.
		int horizonMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
		int margin = getResources().getDimensionPixelSize(R.dimen.dip_10);
		int screenWidth = AppUtils.getScreenWidth(getContext());
		int width = (screenWidth - 2 * horizonMargin - margin) / 2;
		int childCount = controlLayout.getChildCount();
		// Every grid child gets the shared click listener; onClick ignores ids it has no case for.
		for(int i = 0; i < childCount; i++){
			View child = controlLayout.getChildAt(i);
			GridLayout.LayoutParams params = (GridLayout.LayoutParams) child.getLayoutParams();
			params.width = width;
			child.setOnClickListener(this);// 设置Control点击事件
		}
	}

	// 显示详情
	private void showInfo(View v, String key, int titleId){
		// Each tap builds a new popup and keeps only the latest, which is the one onDetach
		// dismisses.
		infoWindow = new InfoPopup(activity, activity.getOwnerId(), activity.getModel());
		infoWindow.show(v, key, titleId);
	}

	// 显示Timer
	private void showTimerMenu(){
		// The popup is built once and reused. onDetach nulls it, so the next view creation builds
		// it again.
		if(timerPopup == null){
			View view = AppUtils.inflate(getContext(), R.layout.philips_comfort_timer_layout);
			timerCancelButton = view.findViewById(R.id.philipsTimer_cancel_id);
			timerSaveButton = view.findViewById(R.id.philipsTimer_save_id);
			timerPicker = (PickerView) view.findViewById(R.id.philipsTimer_picker_id);
			ArrayList<String> data = new ArrayList<>();
			data.add(getString(R.string.off_text));
			String format = getString(R.string.timer_hours);
			// Entries 1 to 12 use the timer_hours pattern, giving 13 entries in all with off
			// first.
			for(int i = 1; i <12+1; i++){
				String txt = String.format(format, i);
				data.add(txt);
			}
			timerPicker.setData(data);
			timerCancelButton.setOnClickListener(this);
			timerSaveButton.setOnClickListener(this);

			timerPopup = new PopupWindow(getContext());
			int height = getResources().getDimensionPixelSize(R.dimen.timer_menu_height);
			timerPopup.setHeight(height);
			timerPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			Drawable background = getResources().getDrawable(R.drawable.detail_popup_bg);
			timerPopup.setBackgroundDrawable(background);
			// Focusable together with outside-touchable lets a tap outside the popup close it.
			timerPopup.setFocusable(true);
			timerPopup.setOutsideTouchable(true);
			timerPopup.setContentView(view);
		}
		if(!timerPopup.isShowing()){
			// Only the timer button reaches this method, and that button exists only in the
			// "AC2889" layout, so timerButton is set whenever the popup is anchored to it.
			timerPopup.showAtLocation(timerButton, Gravity.BOTTOM, 0, 0);
		}
	}

	// 公用空净更新接口
	@Override
	public void updateDevice(Appliance appliance, DICommPort<?> port) {
		// Updates from a released appliance are dropped. A purifier update redraws the readings
		// and the filter colours, and a filter update redraws only the bars. A device port update
		// is handed to the activity, and any other port type is ignored.
		if(appliance.isReleased()){
			return;
		}
		if(port instanceof AirPurifierPort){// Reading updated
			AirPurifierPort purifierPort = (AirPurifierPort) port;
			updateReadings(purifierPort);
			updateFilterBars(appliance.getFilterPort(), purifierPort);
		}else if(port instanceof PhilipsFilterPort){// filter updated
			PhilipsFilterPort filterPort = (PhilipsFilterPort) port;
			updateFilterBars(filterPort, appliance.getAirPurifierPort());
		}else if(port instanceof DevicePort){
			DevicePort devicePort = (DevicePort) port;
			activity.updateDevicePort(devicePort);
		}
	}

	// 重置置空参数
	@Override
	public void resetViews(){
		// Clears the screen only when there is no live connection; with a connected appliance it
		// does nothing and the last values stay. Controls and advice are hidden and the summary is
		// shown until updateReadings and showControls bring them back.
		if(activity.appliance == null || !activity.appliance.isConnected()){
			// 归零AirMeter
			indexBar.setValue(0, 0);
			indexValue.setText(null);
			indexDescription.setText(null);
			indexDescription.setBackgroundColor(Color.TRANSPARENT);
			// read values
			pm25Value.setText(null);
			pm25LevelDescription.setText(null);
			pm25LevelDescription.setBackgroundColor(Color.TRANSPARENT);
			aqiValue.setText(null);
			aqiLevelDescription.setText(null);
			aqiLevelDescription.setBackgroundColor(Color.TRANSPARENT);
			// filter bars
			acfBar.setProgress(0L);
			hfBar.setProgress(0L);
			cfBar.setProgress(0L);
			// summary
			AppUtils.setVisibility(summary, View.VISIBLE);
			// GONE
			AppUtils.setVisibility(controlLayout, View.GONE);
			AppUtils.setVisibility(controlTitle, View.GONE);
			AppUtils.setVisibility(purifierAdvice, View.GONE);
			AppUtils.setVisibility(adviceTitle, View.GONE);
		}
	}

	// 更新CF/ACF/HF滤网裸机颜色
	private void updateProgressColors(AirPurifierPort airPurifierPort){
		// Falls back to iaql 0 when there is no purifier port, or the port has no properties yet,
		// so the bars still get a colour.
		int aqi = 0;
		if(airPurifierPort != null){
			DeviceProperties properties = airPurifierPort.getPortProperties();
			if(properties != null){
				aqi = properties.iaql;
			}
		}
		int color = EnvironmentUtils.getPreFilterColor(aqi);
		cfBar.setProgressColor(color);
		color = EnvironmentUtils.getAcfColor(aqi);
		acfBar.setProgressColor(color);
		color = EnvironmentUtils.getHfColor(aqi);
		hfBar.setProgressColor(color);
	}

	// 更新Filter光柱
	private void updateFilterBars(PhilipsFilterPort port, AirPurifierPort airPurifierPort){
		// Without a filter port or filter properties, only the colours are refreshed; the progress
		// values and texts keep their previous state.
		if(port == null){
			updateProgressColors(airPurifierPort);
			return;
		}
		// iaql drives the bar colours and texts; it stays 0 while no purifier data is available.
		int aqi = 0;
		if(airPurifierPort != null){
			DeviceProperties properties = airPurifierPort.getPortProperties();
			if(properties != null){
				aqi = properties.iaql;
			}
		}
		FilterProperties filterProperties = port.getPortProperties();
		if(filterProperties == null){
			updateProgressColors(airPurifierPort);
			return;
		}
		// max values
		int hfMax = EnvironmentUtils.getFilterMax(filterProperties.hfLifetime);
		int acfMax = EnvironmentUtils.getFilterMax(filterProperties.acfLifetime);

		// remaining
		int cf = 360 - filterProperties.preFilterUsage;
		// Remaining life is maximum minus usage. The pre-filter uses a fixed maximum of 360, so a
		// usage of 100 leaves 260. The other two filters take their maximum from the reported
		// lifetime through getFilterMax.
		int hf = hfMax - filterProperties.hfUsage;
		int acf = acfMax - filterProperties.acfUsage;

		int color = EnvironmentUtils.getPreFilterColor(aqi);
		cfBar.updateProgress(cf, color);
		preFilterText.setText(EnvironmentUtils.getPreFilterText(filterProperties.preFilterUsage, aqi));

		// acfBar and hfBar get their maximum set before each update, while cfBar keeps whatever
		// maximum it already has.
		acfBar.setMaxValues(acfMax);
		color = EnvironmentUtils.getAcfColor(aqi);
		acfBar.updateProgress(acf, color);
		acfText.setText(EnvironmentUtils.getAcfText(filterProperties.acfUsage, aqi));

		hfBar.setMaxValues(hfMax);
		color = EnvironmentUtils.getHfColor(aqi);
		hfBar.updateProgress(hf, color);
		hfText.setText(EnvironmentUtils.getHfText(filterProperties.hfUsage, aqi));
	}

	// 更新读取参数
	private void updateReadings(AirPurifierPort portReading){
		// Nothing changes until the port has properties. The first properties with data hide the
		// summary hint.
		if(portReading != null){
			DeviceProperties properties = portReading.getPortProperties();
			if(properties != null){
				AppUtils.setVisibility(summary, View.GONE);
				// 获取aqi参数
				int aqi = properties.getIaql();
				int aqiDescription = EnvironmentUtils.getIaqlDescription(aqi);// level description
				int aqiDescriptionBg = EnvironmentUtils.getIaqlBackground(aqi);// description background
				// 获取pm2.5参数
				int pm25 = properties.getPm25();
				int pm25Description = EnvironmentUtils.getPm25Description(pm25);// level description
				int pm25DescriptionBg = EnvironmentUtils.getPm25Background(pm25);// description background
				// 主要面板参数
				if(isPm25Mode()){
					// The main meter shows one index, chosen by isPm25Mode. PM2.5 uses a 0 to
					// 500.4 scale and the allergen index a 0 to 12 scale. The two small panels
					// below always show both values.
					standard.setText(R.string.pm25);
					indexValue.setText("" + pm25);
					indexDescription.setText(pm25Description);
					indexDescription.setBackgroundResource(pm25DescriptionBg);
					// update airmeter
					rangeValue.setRightText("500.4");
					indexBar.setMaxValues(500.4F);
					indexBar.setValue(pm25, EnvironmentUtils.getPm25Color(pm25));
				}else{
					standard.setText(R.string.indoor_allergen_index);
					indexValue.setText("" + aqi);
					indexDescription.setText(aqiDescription);
					indexDescription.setBackgroundResource(aqiDescriptionBg);
					// update airmeter
					rangeValue.setRightText("12");
					indexBar.setMaxValues(12.0F);
					indexBar.setValue(aqi, EnvironmentUtils.getIaqlColor(aqi));
				}
				// Controls
				updateControls(properties);
				// Controls are updated before they are made visible, so the first time they appear
				// they already reflect the device state.
				showControls();
				// health advice
				healthAdvice = EnvironmentUtils.getHealthAdvice(aqi, healthAdvice);
				showAdvice(healthAdvice);
				aqiValue.setText("" + aqi);
				aqiLevelDescription.setText(aqiDescription);
				aqiLevelDescription.setBackgroundResource(aqiDescriptionBg);
				//pm2.5
				pm25Value.setText("" + pm25);
				pm25LevelDescription.setText(pm25Description);
				pm25LevelDescription.setBackgroundResource(pm25DescriptionBg);
			}
		}
	}

	// 更新控制面板
	private void updateControls(DeviceProperties properties){
		// While powerButton holds a pending marker from togglePower, the whole update is skipped,
		// not just the power switch. Once the device reports that power value, the marker is
		// cleared and the update applies. For example, after tapping on the marker is "1", and
		// reports of "0" are ignored.
		boolean powerOn;
		CharSequence sign = powerButton.getContentDescription();
		if(sign != null){// 正在交互数据中  开关控制不接受Update例行数据
			if(sign.equals(properties.getPower())){// 交互完成
				powerButton.setContentDescription(null);
			}else{// 交互没完成
				return;
			}
		}
		// power
		powerOn = properties.isPowerOn();
		powerButton.setChecked(powerOn);
		// Per-button updates run only while the device is powered; when it is off, disableControls
		// greys out every control.
		if(powerOn){
			// 更新控制面板属性
			updateLightState(properties);
			updateAutoState(properties);
			updateTimerState(properties);
			updateFanState(properties);
			updateChildLockState(properties);
		}else{
			disableControls();
		}
	}

	// 更新Light状态
	private void updateLightState(DeviceProperties properties){
		// The pending marker is compared with the brightness as a string. After setBrightness(50),
		// updates are ignored until brightness 50 is reported.
		if(lightButton != null){
			CharSequence sign = lightButton.getContentDescription();
			if(sign != null){// 正在交互数据中
				if(sign.equals("" + properties.brightness)){// 交互完成
					lightButton.setContentDescription(null);
				}else{// 交互没完成
					return;
				}
			}
			// 更新Light Button
			updateLightButton(properties.isLightOn(), properties.brightness);
			lightButton.setEnabled(true);
		}
	}
	// 更新Timer状态
	private void updateTimerState(DeviceProperties properties){
		// The marker holds the hour count stored by setTimer and is matched against getTimerHours
		// in the same string form.
		if(timerButton != null){
			CharSequence sign = timerButton.getContentDescription();
			if(sign != null){// 正在交互数据中
				if(sign.equals("" + properties.getTimerHours())){// 交互完成
					timerButton.setContentDescription(null);
				}else{// 交互没完成
					return;
				}
			}
			// 更新Timer Button
			updateTimerButton(properties.getTimerHours(), properties.getTimerMinutes());
			timerButton.setEnabled(true);
		}
	}
	// 更新Auto状态
	private void updateAutoState(DeviceProperties properties){
		if(autoButton != null){
			// Mode "M" shows the button as off with the generic label. Any other code shows it as
			// on, with the text from getModeText.
			String autoMode = properties.getMode();
			CharSequence sign = autoButton.getContentDescription();
			if(sign != null){ // 正在交互数据中
				if(sign.equals(autoMode)){// 交互完成
					autoButton.setContentDescription(null);
				}else{// 交互没完成
					return;
				}
			}
			// 更新Auto Button
			autoButton.getCompoundDrawables()[0].setAlpha(255);
			if("M".equals(autoMode)){// manual
				autoButton.setText(R.string.auto_mode);
				autoButton.setBackgroundResource(R.drawable.philips_control_btn_off_selector);
			}else{// auto
				autoButton.setBackgroundResource(R.drawable.philips_control_btn_selector);
				autoButton.setText(EnvironmentUtils.getModeText(autoMode));
			}
			autoButton.setEnabled(true);
		}
	}
	// 更新风速
	private void updateFanState(DeviceProperties properties){
		if(fanSpeedButton != null){
			// Matched against the raw speed code, such as "s" or "t", that setFanSpeed stored.
			CharSequence sign = fanSpeedButton.getContentDescription();
			if(sign != null){// 正在交互数据中
				if(sign.equals(properties.getFanSpeed())){// 交互完成
					fanSpeedButton.setContentDescription(null);
				}else{// 交互没完成
					return;
				}
			}
			// update
			fanSpeedButton.setText(EnvironmentUtils.getFanSpeedText(properties.getFanSpeed()));
			fanSpeedButton.getCompoundDrawables()[0].setAlpha(255);
			fanSpeedButton.setEnabled(true);
		}
	}
	// 更新childLock
	private void updateChildLockState(DeviceProperties properties){
		if(childLockButton != null){
			CharSequence sign = childLockButton.getContentDescription();
			boolean isOn = properties.isChildLocked();
			// The lock state is turned into "1" or "0" because toggleChildLock stores its pending
			// marker in that form.
			String current = isOn ? "1" : "0";
			if(sign != null){// 正在交互数据中
				if(sign.equals(current)){// 交互完成
					childLockButton.setContentDescription(null);
				}else{// 交互没完成
					return;
				}
			}
			// update
			childLockButton.setEnabled(true);
			childLockButton.setChecked(isOn);
			childLockButton.getCompoundDrawables()[0].setAlpha(255);
		}
	}
	// 禁用Controls
	private void disableControls(){
		// Greys out controls by disabling them and drawing their left icons at alpha 127, about
		// half of 255. The light background goes back to full alpha, so no brightness shading
		// carries over. autoButton and fanSpeedButton are not null-checked, since
		// setupControlLayout looks them up for every model.
		if(lightButton != null){
			lightButton.setEnabled(false);
			lightButton.getCompoundDrawables()[0].setAlpha(127);
			lightButton.getBackground().setAlpha(255);
		}
		if(timerButton != null){
			timerButton.setText(R.string.timer);
			timerButton.setEnabled(false);
			timerButton.getCompoundDrawables()[0].setAlpha(127);
		}
		if(childLockButton != null){
			childLockButton.setText(R.string.off_text);
			childLockButton.setEnabled(false);
			childLockButton.setChecked(false);
			childLockButton.getCompoundDrawables()[0].setAlpha(127);
		}
		autoButton.setText(R.string.auto_mode);
		autoButton.setEnabled(false);
		autoButton.getCompoundDrawables()[0].setAlpha(127);
		fanSpeedButton.setEnabled(false);
		fanSpeedButton.setText(R.string.fan_speed);
		fanSpeedButton.getCompoundDrawables()[0].setAlpha(127);
	}
	// 更新Light Button
	private void updateLightButton(boolean isOn, int percent){
		// When the light is on, the background alpha scales with brightness: 50 percent gives
		// round(0.5 * 255) = 128, and 0 percent gives 0. When it is off, the off background is
		// drawn at full alpha.
		lightButton.getCompoundDrawables()[0].setAlpha(255);
		int alpha = 255;
		if(isOn){// On
			alpha = Math.round(percent / 100.0F * 255.0F);
			lightButton.setBackgroundResource(R.drawable.philips_control_btn_selector);
		}else{// Off
			lightButton.setBackgroundResource(R.drawable.philips_control_btn_off_selector);
		}
		lightButton.getBackground().setAlpha(alpha);
	}
	// 更新Timer Button
	private void updateTimerButton(int hours, int minutes){
		timerButton.getCompoundDrawables()[0].setAlpha(255);
		// The label shows the minutes value only when hours is above zero. setTimer passes hours *
		// 60, so 2 hours reads "120 Minutes".
		if(hours > 0){
			String txt = "" + minutes + " Minutes";
			timerButton.setText(txt);
			timerButton.setBackgroundResource(R.drawable.philips_control_btn_selector);
		}else{
			timerButton.setBackgroundResource(R.drawable.philips_control_btn_off_selector);
			timerButton.setText(R.string.timer);
		}
	}

	// 开关空净
	private void togglePower(){
		// The direction comes from the activity's last known properties, not from the switch's
		// checked state. Turning off greys the controls at once. Both directions set the pending
		// power marker and clear every other button's marker, so the first update after the power
		// change refreshes all controls.
		DeviceProperties properties = activity.getProperties();
		if(properties.isPowerOn()){// on
			disableControls();
			powerButton.setContentDescription("0");
			activity.setPower("0");
		}else{// off
			powerButton.setContentDescription("1");
			activity.setPower("1");
		}
		fanSpeedButton.setContentDescription(null);
		autoButton.setContentDescription(null);
		if(lightButton != null){
			lightButton.setContentDescription(null);
		}
		if(timerButton != null){
			timerButton.setContentDescription(null);
		}
		if(childLockButton != null){
			childLockButton.setContentDescription(null);
		}
		Analytics.logPower();
	}

	// 空净mood(0 - 100)
	private void setBrightness(int brightness){
		// The marker is set before the request, so updateLightState ignores updates that arrive
		// before the device applies the value. The button is redrawn straight away, with 0 shown
		// as off.
		lightButton.setContentDescription("" + brightness);
		updateLightButton(brightness != 0, brightness);
		activity.setBrightness(brightness);
		Analytics.logLight();
	}
	// 风速
	private void setFanSpeed(String speed, int value){
		// Picking a speed also draws the auto button as off with the generic label. Its marker is
		// not set, so the next update can still set it from the reported mode.
		fanSpeedButton.setContentDescription(speed);
		fanSpeedButton.setText(value);
		// 设为off
		autoButton.setBackgroundResource(R.drawable.philips_control_btn_off_selector);
		autoButton.setText(R.string.auto_mode);
		activity.setFanSpeed(speed);
		Analytics.logFanSpeed();
	}
	// 模式(环境,舒适,......等)
	private void setAutoMode(String mode, int value){
		// Shows the chosen mode as on straight away and parks the mode code as the pending marker.
		autoButton.setContentDescription(mode);
		autoButton.setBackgroundResource(R.drawable.philips_control_btn_selector);
		autoButton.setText(value);
		activity.setMode(mode);
		Analytics.logMode();
	}
	// 定时
	private void setTimer(int hours){
		// Stores the hour count as the marker and shows the new minutes label straight away; 0
		// from the off entry shows the plain timer label.
		timerButton.setContentDescription("" + hours);
		updateTimerButton(hours, hours * 60);
		activity.setTimer(hours);
		Analytics.logTimer();
	}
	// 打开，关闭儿童锁
	private void toggleChildLock(){
		// The pending marker is the opposite of the current lock state, in "1"/"0" form. The
		// switch itself is left to updateChildLockState.
		boolean isOpen = activity.getProperties().isChildLocked();
		childLockButton.setContentDescription(String.valueOf(isOpen ? "0" : "1"));
		activity.setChildLock(!isOpen);
		Analytics.logChildLock();
	}

	// PM2.5 模式标识
	private boolean isPm25Mode(){
		// Index type "1" selects PM2.5. Any other value, or missing properties, falls back to the
		// allergen index.
		DeviceProperties properties = activity.getProperties();
		return properties != null && "1".equals(properties.getIndexType());
	}

	// 打开网页链接
	private void openUrl(String url){
		// While the activity reports disconnected, a short toast is shown instead of opening the
		// link.
		if(activity.isDisconnected()){
			ToastUtils.show(R.string.amap_da_disconnect, Toast.LENGTH_SHORT);
		}else{
			AppUtils.openUrl(activity.getApplicationContext(), url);
		}
	}

	// 显示控制面板
	private void showControls(){
		// Only controlTitle is checked, so the four views appear together the first time. Later
		// calls do nothing until resetViews hides them again.
		if(controlTitle.getVisibility() != View.VISIBLE){
			controlTitle.setVisibility(View.VISIBLE);
			controlLayout.setVisibility(View.VISIBLE);
			adviceTitle.setVisibility(View.VISIBLE);
			purifierAdvice.setVisibility(View.VISIBLE);
		}
	}

	// 显示健康建议
	private void showAdvice(HealthAdvice advice){
		// The frame drawable is recoloured with the advice colour before it is set behind the
		// icon.
		if(advice == null){
			return;
		}
		GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.health_advice_frame);
		drawable.setColor(advice.color);
		adviceIcon.setBackgroundDrawable(drawable);
		adviceIcon.setImageResource(advice.iconRes);
		adviceTitleText.setText(advice.title);
		adviceDescription.setText(advice.description);
	}

	// 下载数据
	private void downloadData(){
		// Builds a query for the last 24 hours. The end bound is now, wrapped with a "le" prefix
		// and a "Z" suffix. The start bound is 86,400,000 ms earlier and uses "ge". Both the iaql
		// and pm25 keys are requested, up to 1500 entries.
		long time = System.currentTimeMillis();
		Date date = new Date(time);
		String endTime = String.format("le%sZ", AppUtils.formatDate(date));
		date.setTime(time - 24 * 60 * 60 * 1000);// 24 Hours Ago
		String startTime = AppUtils.formatDate(date);
		// 起始时间的小时部分
		sinceHour = startTime.substring(0, 13);
		// sinceHour keeps the first 13 characters of the formatted start time, taken before the
		// prefix is added. onDataDownload passes it to parseAirData.
		startTime = String.format("ge%sZ", startTime);
		StringBuilder params = new StringBuilder();
		// Only "AC1214" is queried as Simba. Every other model uses DiComfort, including any model
		// that got the simba control layout.
		if("AC1214".equals(activity.getModel())){
			params.append("proposition=Simba");
		}else{
			params.append("proposition=DiComfort");
		}
		params.append("&timestamp=").append(startTime).append("&timestamp=").append(endTime)
				.append("&ownerid=").append(activity.getOwnerId())
				.append("&key=iaql,pm25").append("&_elements=proposition,timestamp,ownerid,resourcetype,key,value")
				.append("&_count=1500");
		// The listener is registered before the request so the result reaches onDataDownload.
		cppController = CppController.getInstance();
		cppController.setDownloadDataListener(this);
		cppController.downloadDataFromCPP(params.toString(), 4096);
	}
	// 下载数据回调，解析后在UI线程更新图表
	private String sinceHour;
	@Override
	public void onDataDownload(int code, String result) {
		// Only code 0 fills the charts. On any other code the progress bar is hidden and the charts
		// and reading panels stay disabled.
		final PhilipsDetailsActivity activity = this.activity;
		if(code == 0){
			// Parsing runs on the thread that delivered the callback; only the view changes are
			// posted to the UI thread.
			final AirDataSet airData = EnvironmentUtils.parseAirData(result, sinceHour);
			if(activity != null){
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppUtils.setVisibility(progressBar, View.GONE);
						if(airData != null){
							aqiLayout.setEnabled(true);
							pm25Layout.setEnabled(true);
							updateChart(aqiChart, airData.iaqlReadings);
							updateChart(pm25Chart, airData.pm25Readings);
						}
					}

					// Charts always get exactly 24 entries. With 30 readings, the last 24 are
					// copied into a new list. With 20, 4 empty PollutantReading objects are
					// inserted at the front of the parsed list itself, so the gap shows at the
					// older end.
					private void updateChart(ChartView chartView, ArrayList<PollutantReading> data){
						if(data == null){
							return;
						}
						int availability = 24;
						int size = data.size();
						if(size > availability - 1){
							data = new ArrayList<>(data.subList(size - availability, size));
						}else{
							int needAdd = availability - size;
							for(; needAdd > 0; needAdd--){
								data.add(0, new PollutantReading());
							}
						}
						chartView.set24HoursPollutantData(data);
					}
				});
			}
		} else if(activity != null){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppUtils.setVisibility(progressBar, View.GONE);
				}
			});
		}
	}

	@Override
	public String getShareText() {
		// Fills the share template with the activity title and the main meter's label, value and
		// level text as currently shown.
		return getString(R.string.share_philips_comfort, activity.getTitle(), standard.getText(), indexValue.getText(), indexDescription.getText());
	}

	@Override
	public String getShareImagePath() {
		// Builds a PNG with the toolbar, the content and an inflated footer stacked top to bottom.
		// The footer is never attached to a window, so it is measured and laid out by hand at the
		// content width before it is drawn.
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		int footerHeight = getResources().getDimensionPixelSize(R.dimen.share_footer_height);
		int width = contentLayout.getWidth();
		int headerHeight = activity.toolbar.getHeight();
		int height = headerHeight + contentLayout.getHeight() + footerHeight;
		// INFO：PHilips需要将footer also ToolBar(header) 加入到分享图片中
		View footerView = AppUtils.inflate(getContext(), R.layout.share_footer_layout);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, footerHeight);
		footerView.setLayoutParams(layoutParams);
		footerView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(footerHeight, View.MeasureSpec.EXACTLY));
		footerView.layout(0, 0, width, footerHeight);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The primary colour fills the whole bitmap first, behind any transparent parts of the
		// three views.
		canvas.drawColor(activity.getThemeColor(R.attr.colorPrimary));
		activity.toolbar.draw(canvas);
		canvas.save();
		canvas.translate(0, headerHeight);
		contentLayout.draw(canvas);
		// The second translate adds height - footerHeight - headerHeight, which is the content
		// height, so the footer starts right below the content. With a 168 px toolbar, 2000 px of
		// content and a 150 px footer, the footer starts at 2168.
		canvas.translate(0, height - footerHeight - headerHeight);
		footerView.draw(canvas);
		canvas.restore();
		// save the canvas to file.
		String fileName = String.format("%s.png",System.currentTimeMillis());
		// The bitmap is recycled right after saving, so it must not be used past this point; the
		// path returned by BitmapSampler is passed on.
		String string = BitmapSampler.saveBitmap(fileName, bitmap);
		bitmap.recycle();
		return string;
	}

	// 声明控件
	private LinearLayout contentLayout;
	/**
	 * Set once in the constructor; getControlName returns it.
	 */
	private final String controlTag;
	private View rootView;
	// index面板
	private AirMeterView indexBar;
	private TextView indexValue;
	private TextView standard;
	private ImageView infoButton;
	private AITextView rangeValue;
	private TextView indexDescription;
	// AQI面板
	private View aqiLayout;
	private TextView aqiValue;
	private TextView aqiLevelDescription;
	private ChartView aqiChart;
	// PM2.5面板
	private View pm25Layout;
	private TextView pm25Value;
	private TextView pm25LevelDescription;
	private ChartView pm25Chart;
	// 空净建议
	private RelativeLayout purifierAdvice;
	private TextView adviceTitleText;
	private ImageView adviceIcon;
	private TextView adviceDescription;
	/**
	 * Last advice computed in updateReadings. It is passed back into getHealthAdvice and opened
	 * when the advice card is tapped.
	 */
	private HealthAdvice healthAdvice;
	// brand info
	private View brandLayout;
	private TextView brandName;
	private ImageView brandIcon;
	private TextView manualButton;
	private TextView faqButton;
	private TextView summary;
	// 空净过滤
	private AIProgressBar cfBar;
	private AIProgressBar acfBar;
	private AIProgressBar hfBar;
	private AITextView preFilterText;
	private AITextView acfText;
	private AITextView hfText;
	private TextView acfButton;
	private TextView hfButton;
	// Controls
	private View controlTitle;
	private GridLayout controlLayout;
	private PickerView timerPicker;
	private View timerCancelButton;
	private View timerSaveButton;
	/**
	 * Built lazily by showTimerMenu and nulled in onDetach.
	 */
	private PopupWindow timerPopup;
	private InfoPopup infoWindow;
	/**
	 * Set only with the "AC2889" control layout, null otherwise. Its content description holds the
	 * pending brightness.
	 */
	private TextView lightButton;
	/**
	 * Set only with the "AC2889" control layout. Its content description holds the pending hour
	 * count.
	 */
	private TextView timerButton;
	private TextView fanSpeedButton;
	private TextView autoButton;
	/**
	 * Its content description doubles as the pending power marker checked by updateControls.
	 */
	private ToggleButton powerButton;
	/**
	 * Set only with the non-"AC2889" control layout, null otherwise.
	 */
	private ToggleButton childLockButton;
}
