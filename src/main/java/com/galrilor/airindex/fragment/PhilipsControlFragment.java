/*
 * Shows and controls one connected air device on a detail screen: a meter with the current
 * reading, a grid of pollutant readings, device control buttons, a trend chart, health advice,
 * filter status and brand links. The host activity supplies the presenter in onAttach, and the
 * presenter supplies the device model that every section reads. Views are built once in
 * onCreateView and filled again each time refreshViews is called through the view callback
 * interface. A user command goes to the model right away, while the pressed control is dimmed and
 * its content description holds the requested value; update methods leave that control alone until
 * the model reports the same value, then clear the description and re-enable it. Optional panels
 * for diagnostics, connection errors and filter errors are inflated from view stubs only when
 * first needed.
 */
package com.galrilor.airindex.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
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
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galrilor.airindex.FIApp;
import com.galrilor.airindex.MainActivity;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIDimWebActivity;
import com.galrilor.airindex.activity.FIWebActivity;
import com.galrilor.airindex.activity.HomeLabActivity;
import com.galrilor.airindex.activity.PhilipsAQIExplainActivity;
import com.galrilor.airindex.activity.PhilipsControlActivity;
import com.galrilor.airindex.bean.DataBean;
import com.galrilor.airindex.bean.FilterBean;
import com.galrilor.airindex.bean.HealthAdviceBean;
import com.galrilor.airindex.bean.ReadingBean;
import com.galrilor.airindex.bean.TrendBean;
import com.galrilor.airindex.device.ProductFilter;
import com.galrilor.airindex.device.model.AirDevice;
import com.galrilor.airindex.device.model.LightDevice;
import com.galrilor.airindex.image.ImageLoader;
import com.galrilor.airindex.kit.Analytics;
import com.galrilor.airindex.presenter.ControlDevice;
import com.galrilor.airindex.qrcode.QRCodeActivity;
import com.galrilor.airindex.utils.AppUtils;
import com.galrilor.airindex.utils.BitmapFileUtils;
import com.galrilor.airindex.utils.DataChangeListener;
import com.galrilor.airindex.widget.AITextView;
import com.galrilor.airindex.widget.AirChartView;
import com.galrilor.airindex.widget.AirMeterView;
import com.galrilor.airindex.widget.ControlButton;
import com.galrilor.airindex.widget.FIProgressBar;
import com.galrilor.airindex.widget.PickerView;
import com.galrilor.airindex.widget.RadioGroup;
import com.galrilor.airindex.widget.ReadingProgressBar;
import com.galrilor.airindex.widget.ToastUtils;
import com.galrilor.airindex.widget.drawable.TintDrawable;

import java.util.ArrayList;

/**
 * Acts as click listener, radio-change listener, chart-scroll listener and presenter view callback
 * at once, so onClick and onContextItemSelected dispatch on view and menu ids rather than using
 * one listener per view.
 */
public class PhilipsControlFragment extends Fragment implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, AirChartView.ScrollListener, ControlDevice.ViewCallback{

	/**
	 * Alpha for a dimmed icon or control, about half of full opacity (127 of 255); used while a
	 * command is pending or the device is off.
	 */
	private final int disabledAlpha = 127;
	/**
	 * Full opacity, restored when a control is synced with the model again.
	 */
	private final int enabledAlpha = 255;

	private FIApp app;
	private PhilipsControlActivity activity;
	/**
	 * Supplied by the host activity in onAttach; device commands, page links and trend loading go
	 * through it or through model.
	 */
	private ControlDevice presenter;
	private LayoutInflater inflater;

	private LinearLayout contentLayout;
	private View rootView;
	/**
	 * Device state taken from presenter.getDevice(); it must be set before onCreateView, since the
	 * init methods read it.
	 */
	private AirDevice model;

	/**
	 * Registered with the app only when pm25 chart labels were not yet available in
	 * showHeaderState; removed in onDetach.
	 */
	private Pm25DataListener pm25Listener;
	/**
	 * Numeric pm25 label values; when present, setMeterValue maps the AQI onto the meter through
	 * them instead of a plain 0 to 500 scale.
	 */
	private ArrayList<Float> pm25Values;

	private VectorDrawableCompat arrowDrawable;
	private VectorDrawableCompat manualDrawable;
	private VectorDrawableCompat standardsDrawable;
	private VectorDrawableCompat cautionDrawable;

	/**
	 * Created in code only when the model has readings, so this and pollutantGrid stay null for
	 * devices without them.
	 */
	private View pollutantTitle;
	private ViewGroup pollutantGrid;
	/**
	 * Background of levelDescription, cast in initMeterViews; its fill color follows the level
	 * color of the current reading.
	 */
	private GradientDrawable levelBackground;

	private AirMeterView meterView;
	private TextView indexText;
	private TextView levelDescription;
	private TextView standardText;
	private AITextView rangesText;
	private ImageView infoIcon;
	// 显示连接信息
	private TextView connectText;

	// control
	private View controlSection;
	/**
	 * Root of the device-specific control layout inflated from the model's layout resource;
	 * onDetach walks its direct children to drop listeners.
	 */
	private ViewGroup controlLayout;
	/**
	 * Each control below may be absent from a given device layout and is therefore null-checked
	 * before use.
	 */
	private ToggleButton powerToggle;
	private ToggleButton childLockToggle;
	private ToggleButton lightToggle;
	private ControlButton brightnessButton;
	private ControlButton timerButton;
	private ControlButton fanSpeedButton;
	private ControlButton autoButton;
	private TextView functionButton;
	private ControlButton humidityButton;

	// timer
	private PopupWindow timerPopup;
	/**
	 * Created together with the popup on the first showTimerPopup; position 0 means off and
	 * position n means n hours.
	 */
	private PickerView timerPicker;
	private View timerCancelButton;
	private View timerSaveButton;

	// advice
	private View adviceSection;
	private LinearLayout adviceLayout;

	// brand and product info
	private View brandLayout;
	private ImageView brandIcon;
	private TextView brandName;
	private TextView explainButton;
	private TextView supportButton;
	private TextView homeLabButton;

	// trend
	private View trendsProgressBar;
	private RadioGroup pollutantRadios;
	private AirChartView trendsChart;
	private TextView trendsValue;
	private TextView trendsHint;

	// Diagnostics
	private View diagnosticsSection;
	/**
	 * Stays null until showDiagnostics inflates it; being non-null marks the panel as already
	 * created.
	 */
	private View diagnosticsLayout;
	// 数据异常
	private View exceptionLayout;
	// 滤网检测异常
	private View filterErrorLayout;

	// Filter
	private LinearLayout filterLayout;
	/**
	 * Null when the model has no filters, since initFilterViews returns before looking it up.
	 */
	private View filterSection;


	/**
	 * The context is cast to the control activity, so this fragment can only be hosted there;
	 * presenter and model must be ready here because onCreateView reads them.
	 */
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		
		this.app = FIApp.getInstance();
		this.activity = (PhilipsControlActivity) context;
		setPresenter( this.activity.getPresenter() );
	}

	/**
	 * The init order matters: drawables come first because initFilterViews puts the arrow icon on
	 * replace buttons, and the meter and control views come before the trends section because it
	 * inserts the pollutant title and grid into contentLayout relative to the control views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Kept for the item inflations done by the init methods and createTrendRadio.
		this.inflater = inflater;
		this.rootView = inflater.inflate(R.layout.fragment_philips_detail, container, false);

		loadDrawables();
		initMeterViews();
		initControlViews();
		initTrendsSection();
		initAdviceSection();
		initFilterViews();
		initBrandViews();

		return this.rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Attaching only now lets presenter callbacks such as onTrendLoaded and refreshViews find
		// fully built views.
		this.presenter.attachView( this );

		showHeaderState();

		// Selects the first trend tab.
		this.pollutantRadios.checkAt(0);

		// Fills the views at once only when the device is connected and already has data;
		// otherwise they keep their initial state until refreshViews is called.
		if ( this.model.isConnected() && this.model.hasData() ) {
			// 设备已经连接，显示最新数据
			if ( this.model.isHealthy() != true ) {
				// 检测到设备异常
				showDiagnostics();
			}
			refreshViews();
		}
	}

	/**
	 * Tears down what setup created: removes the app-level data listener, drops click listeners
	 * and tags from generated rows, unregisters context menus, detaches the presenter and releases
	 * references so views and activity are not held after detach.
	 */
	@Override
	public void onDetach()
	{
		super.onDetach();
		
		this.app.removeDataChangeListener( this.pm25Listener );

		// 清理掉所有的listener
		if ( this.adviceLayout != null ) {
			clearGroupListeners( this.adviceLayout );
		}
		if (this.pollutantGrid != null) {
			clearGroupListeners( this.pollutantGrid );
		}
		if ( this.filterLayout != null ) {
			clearGroupListeners( this.filterLayout );
		}

		// clear others
		int count = this.controlLayout.getChildCount();
		// Only direct children of the control layout are visited; the menu-backed ids listed here
		// match the controls registered in initControlViews.
		if ( count > 0 ) {
			for (int i=0; i<count; i++) {
				View child = this.controlLayout.getChildAt( i );
				child.setOnClickListener( null );
				switch (child.getId()) {
					case R.id.philips_control_function_btn_id:
					case R.id.philips_control_light_brightness_btn_id:
					case R.id.philips_control_humidity_btn_id:
					case R.id.philips_control_fanspeed_btn_id:
					case R.id.philips_control_auto_btn_id:
						unregisterForContextMenu( child );
						break;
				}
			}
		}

		if ( this.diagnosticsLayout != null ) {
			this.diagnosticsLayout.setOnClickListener( null );
		}
		if ( this.exceptionLayout != null ) {
			this.exceptionLayout.setOnClickListener( null );
		}
		if ( this.filterErrorLayout != null ) {
			this.filterErrorLayout.setOnClickListener( null );
		}
		if ( this.timerCancelButton != null ) {
			this.timerCancelButton.setOnClickListener( null );
		}
		if ( this.timerSaveButton != null ) {
			this.timerSaveButton.setOnClickListener( null );
		}
		if ( this.explainButton != null ) {
			this.explainButton.setOnClickListener( null );
		}
		if ( this.supportButton != null ) {
			this.supportButton.setOnClickListener( null );
		}
		if ( this.homeLabButton != null ) {
			this.homeLabButton.setOnClickListener( null );
		}
		if ( this.brandLayout != null ) {
			this.brandLayout.setOnClickListener(null);
		}
		if ( this.pollutantRadios != null ) {
			this.pollutantRadios.setOnCheckedChangeListener(null);
		}
		if (this.trendsChart != null) {
			this.trendsChart.setScrollListener( null );
		}

		if ( this.presenter != null ) {
			this.presenter.detachView();
		}

		// These references are cleared last, after every step above that reads them.
		this.app = null;
		this.activity = null;
		this.rootView=null;
		this.inflater = null;
		this.model = null;

		this.levelBackground = null;
		this.arrowDrawable = null;
		this.standardsDrawable = null;
		this.manualDrawable = null;
		this.cautionDrawable = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Declares that this fragment contributes to the options menu.
		setHasOptionsMenu( true );
		super.onCreate( savedInstanceState );
	}

	/**
	 * Builds the menu for the control that was long-pressed or clicked: function, brightness and
	 * humidity menus are fixed resources, while the fan speed and mode menus use resources chosen
	 * by the model. In the mode menu the pollution and formaldehyde titles are replaced with model
	 * text, and each lookup is null-checked because the chosen menu may not contain that item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		int id = v.getId();
		switch (id) {
			case R.id.philips_control_function_btn_id:
				activity.getMenuInflater().inflate( R.menu.menu_philips_mario_function, menu);
				menu.setHeaderTitle( R.string.Philips_FunctionTitle );
				break;
			case R.id.philips_control_light_brightness_btn_id:
				activity.getMenuInflater().inflate(R.menu.menu_philips_comfort_light, menu);
				break;
			case R.id.philips_control_humidity_btn_id:
				activity.getMenuInflater().inflate(R.menu.menu_philips_mario_humidity, menu);
				break;
			case R.id.philips_control_fanspeed_btn_id:
				activity.getMenuInflater().inflate( this.model.getFanSpeedMenu(), menu );
				break;
			case R.id.philips_control_auto_btn_id:
				activity.getMenuInflater().inflate( this.model.getModeMenu(), menu );
				MenuItem menuItem = menu.findItem( R.id.philipsMode_pollution_id );
				if ( menuItem != null ) {
					menuItem.setTitle( this.model.getPollutionModeText() );
				}
				menuItem = menu.findItem( R.id.philipsMode_formaldehyde_id );
				if ( menuItem != null ) {
					menuItem.setTitle( this.model.getFormaldehydeModeText() );
				}
				break;
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Translates the chosen menu item into a command code or value and hands it to the matching
	 * setter, which marks the control pending, dims it and sends the command. Items with no case
	 * only reach the superclass call.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id) {
			case R.id.philips_function_purifier:
				setFunction("P");
				break;
			case R.id.philips_function_ph:
				setFunction("PH");
				break;
			case R.id.philips_humidity_40:
				setHumidity( 40, getString(R.string.Philips_Humidity40));
				break;
			case R.id.philips_humidity_50:
				setHumidity( 50, getString(R.string.Philips_Humidity50));
				break;
			case R.id.philips_humidity_60:
				setHumidity( 60, getString(R.string.Philips_Humidity60));
				break;
			case R.id.philips_humidity_70:
				setHumidity( 70, getString(R.string.Philips_Humidity70));
				break;
			// Mode codes are strings passed unchanged to model.setMode with a label for the
			// button; the pollution and formaldehyde entries take their label from the model.
			case R.id.philipsMode_allergy_id:
				setMode("A", R.string.Philips_ModeAllergen);
				break;
			case R.id.philipsMode_pollution_id:
				setMode("P", this.model.getPollutionModeText());
				break;
			case R.id.philipsMode_bacteria_id:
				setMode("B", R.string.Philips_ModeBacteria);
				break;
			case R.id.philipsMode_turbo_id:
				setMode("T", R.string.Philips_ModeTurbo);
				break;
			case R.id.philipsMode_night_sense_id:
				setMode("N", R.string.Philips_ModeNightSense);
				break;
			case R.id.philipsMode_sleep_id:
				setMode("S", R.string.Philips_ModeSleep);
				break;
			case R.id.philipsMode_formaldehyde_id:
				setMode("F", this.model.getFormaldehydeModeText());
				break;
			case R.id.philipsMode_auto_general_id:
				setMode("AG", R.string.Philips_ModeGeneralO2);
				break;
			case R.id.philipsMode_auto_id:
				setMode("AG", R.string.Philips_ModeAuto);
				break;
			// Fan speed codes are passed unchanged to model.setFanSpeed, and the given string
			// resource becomes the button text.
			case R.id.philipsSpeed_1_id:
				setFanSpeed("1", R.string.fan_speed_1);
				break;
			case R.id.philipsSpeed_2_id:
				setFanSpeed("2", R.string.fan_speed_2);
				break;
			case R.id.philipsSpeed_3_id:
				setFanSpeed("3", R.string.fan_speed_3);
				break;
			case R.id.philipsSpeed_silent_id:
				setFanSpeed("s", R.string.PA_Silent);
				break;
			case R.id.philipsSpeed_smart_id:
				setFanSpeed("a", R.string.PA_Auto);
				break;
			case R.id.philipsSpeed_turbo_id:
				setFanSpeed("t", R.string.PA_Turbo);
				break;
			case R.id.philipsSpeed_sleep_id:
				setFanSpeed("s", R.string.Philips_SpeedSleep);
				break;
			// Brightness is a percentage; once synced, setBrightnessView scales the button
			// background alpha by it.
			case R.id.philipsLight_brightness100_id:
				setBrightness( 100 );
				break;
			case R.id.philipsLight_brightness75_id:
				setBrightness( 75 );
				break;
			case R.id.philipsLight_brightness50_id:
				setBrightness( 50 );
				break;
			case R.id.philipsLight_brightness25_id:
				setBrightness( 25 );
				break;
			case R.id.philipsLight_brightness0_id:
				setBrightness( 0 );
				break;
		}
		return super.onContextItemSelected( item );
	}

	/**
	 * Single dispatcher for every click listener set in this class; views carry their payload in
	 * the tag or content description: the advice bean, the home lab product code, the pollutant
	 * detail key or the filter URL.
	 */
	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		switch (id) {
			case R.id.connect_exception_layout_id:
				String url = this.presenter.getConnectHelpUrl();
				FIWebActivity.start( activity, url, null );
				break;
			case R.id.diagnostics_layout_id:
				showDiagnosticsDialog();
				Analytics.logDiagnostics();
				break;
			case R.id.filter_error_layout_id:
				showFilterHelp();
				break;
			case R.id.health_advice_layout_id:
				// Tag set in initAdviceSection and cleared in onDetach, hence the null check.
				HealthAdviceBean data = (HealthAdviceBean) view.getTag();
				if ( data != null ) {
					FIDimWebActivity.start( this.activity, data );
				}
				break;
			case R.id.philips_detail_info_id:
			// The info icon and the pollutant items both carry a detail key as content
			// description, set in updateMeter and createPollutantItem.
			case R.id.detailsPollutant_layout_id:
				openPollutantDetail( view.getContentDescription() );
				break;
			case R.id.philips_detail_support_btn_id:
				presenter.openSupportPage();
				break;
			case R.id.philips_detail_homelab_btn:
				// The tag is set in showHeaderState, which makes this button visible only when a
				// product code exists.
				String productCode = view.getTag().toString();
				HomeLabActivity.start( this, productCode );
				Analytics.logHomeLab();
				break;
			case R.id.philips_detail_explain_btn_id:
				PhilipsAQIExplainActivity.start( this.activity );
				Analytics.logExplain();
				break;
			case R.id.philips_detail_brand_layout_id:
				presenter.openBrandPage();
				break;
			// Menu-backed controls open their context menu on a plain click as well as on the long
			// press given by registerForContextMenu.
			case R.id.philips_control_fanspeed_btn_id:
				view.showContextMenu();
				break;
			case R.id.philips_control_power_btn_id:
				togglePower();
				break;
			case R.id.philips_control_timer_btn_id:
				showTimerPopup( view );
				break;
			case R.id.philips_control_childlock_btn_id:
				toggleChildLock();
				break;
			case R.id.philips_control_light_btn_id:
				toggleLight();
				break;
			case R.id.philips_control_light_brightness_btn_id:
				view.showContextMenu();
				break;
			case R.id.philips_control_humidity_btn_id:
				view.showContextMenu();
				break;
			case R.id.philips_control_function_btn_id:
				view.showContextMenu();
				break;
			case R.id.philips_control_auto_btn_id:
				view.showContextMenu();
				break;
			case R.id.philipsTimer_save_id:
				// 保存timer的设置
				int index = this.timerPicker.getCurrentItemPosition();
				setTimer(index);
				this.timerPicker.setSelectedItemPosition( 0 );
				this.timerPopup.dismiss();
				break;
			case R.id.philipsTimer_cancel_id:
				// Cancel sends nothing; it only resets the picker and closes the popup.
				this.timerPicker.setSelectedItemPosition( 0 );
				this.timerPopup.dismiss();
				break;
			// Content description holds the filter URL, set in initFilterViews only for filters
			// that have one.
			case R.id.philips_purifier_filter_btn:
				presenter.openFilterLink( view.getContentDescription() );
				break;

		}
	}

    /**
     * Ignores results arriving after detach, when model is null, and any request code other than
     * 0. Hiding the spinner and re-enabling the tabs at the end undoes what requestTrend did
     * before the load.
     */
    @Override
    public void onTrendLoaded(int requestCode, String message, ArrayList<TrendBean> list)
    {
		if ( this.model == null || requestCode != 0 )   return;

		// For an empty result, the hint shows only for devices that enable it while healthy.
		// Otherwise the hint stays hidden. Either way the progress bar is hidden and the radios
		// are re-enabled.
		if ( AppUtils.isEmpty(list) ) {
			// data without reading
			if (this.model.isTrendHintEnabled() && this.model.isHealthy()) {
				AppUtils.setVisibility(this.trendsHint, View.VISIBLE);
			} else {
				AppUtils.setVisibility(this.trendsHint, View.GONE);
			}
		} else {
			AppUtils.setVisibility(this.trendsValue, View.VISIBLE);
			AppUtils.setVisibility(this.trendsChart, View.VISIBLE);

			// Asks the presenter for the time labels, passing message as the first argument, the
			// same call showHeaderState makes with "pm25".
			ArrayList<String> timeList = this.presenter.getChartLabels( message, true );

			// The checked tab's text becomes the chart title.
			String title = this.pollutantRadios.getCheckedRadioButton().getText().toString();
			this.trendsChart.showTrend( list, timeList, title );
		}
		AppUtils.setVisibility( this.trendsProgressBar, View.GONE );
		this.pollutantRadios.setEnabled( true );
	}

    /**
     * Every device event rechecks health; only the unhealthy case acts, and showDiagnostics
     * creates its panel only once.
     */
    @Override
    public void onDeviceEvent(com.philips.cdp.dicommclient.port.common.b_2 deviceEvent)
    {
		if ( this.model.isHealthy() != true ) {
			// 检测到设备异常
			showDiagnostics();
		}
	}

    /**
     * The tab's tag is the reading key set in createTrendRadio, and it names the trend to request.
     */
    @Override
    public void onCheckedChanged(RadioGroup parent, int checkedId)
    {
		requestTrend( parent.getChildAt( checkedId ).getTag().toString() );
	}


	/**
	 * Moves the value label horizontally by the offset the chart reports and shows the given date
	 * text.
	 */
	@Override
    public void onScroll(String datetime, float value)
    {
		this.trendsValue.setTranslationX( value );
		this.trendsValue.setText( datetime);
	}

    /**
     * Central redraw after new device data: an offline device gets cleared views and the offline
     * text; otherwise every section is updated from the model and then made visible. In index mode
     * connectText shows the index text and the ranges stay hidden; otherwise the ranges show and
     * connectText hides.
     */
    @Override
    public void refreshViews()
    {
		hideExceptionView();

		if ( this.model.isOffline() ) {
			// clearViews sets connectText to the connecting text through hideDataViews, so the
			// offline text must be set after it.
			clearViews();

			connectText.setText( R.string.Appliance_Offline);
			return;
		}

		// 需要更新的View
		updateMeter();
		updatePollutantViews();
		updateControlStates();
		updateAdvice();
		updateFilters();

		showDataViews();
		if( this.model.isIndexMode() ) {
			connectText.setText( ProductFilter.getIndexText(this.model.getIndexValue()) );
			AppUtils.setVisibility( this.connectText, View.VISIBLE);
		} else {
			this.rangesText.setVisibility( View.VISIBLE );
			AppUtils.setVisibility(this.connectText, View.GONE);
		}
	}
    
    /*************************Public Method******************************/
    @Override
	public void clearViews()
	{
		// clear data
		this.indexText.setText(null);
		this.levelDescription.setText(null);
		// Color 0 is fully transparent, so the level badge background disappears.
		this.levelBackground.setColor( 0 );
		// The meter drops to zero with a transparent color.
		this.meterView.setValue(0f, 0);
		// hide unuseful views
		hideDataViews();
	}

    @Override
	public void showTitle(String title)
	{
		getActivity().setTitle( title );
	}

    /**
     * On the first call inflates the connection exception panel into the shared diagnostics
     * section; making a ViewStub visible inflates it, and a click on the panel opens the
     * presenter's help URL through onClick. Once exceptionLayout exists, later calls return at
     * once.
     */
    @Override
	public void showConnectException()
	{
		if ( this.exceptionLayout != null ) {
			return;
		}
		this.diagnosticsSection = this.rootView.findViewById(R.id.philips_detail_diagnostics_section);
		this.diagnosticsSection.setVisibility(View.VISIBLE);
		ViewStub stub = (ViewStub) this.rootView.findViewById( R.id.philips_detail_exception_viewstub );
		stub.setVisibility(View.VISIBLE);

		this.exceptionLayout = this.rootView.findViewById(R.id.connect_exception_layout_id);
		this.exceptionLayout.setOnClickListener( this );
		ImageView imageView = (ImageView) this.exceptionLayout.findViewById(R.id.connect_exception_icon_id);
		imageView.setImageDrawable( this.cautionDrawable );
	}

	/*-------------------------Private Methods-----------------------------*/
	private void loadDrawables()
	{
		Resources res = getResources();
		Resources.Theme theme = this.activity.getTheme();
		// The arrow keeps its own colors, while the three icons below take the theme's action icon
		// tint.
		this.arrowDrawable = VectorDrawableCompat.create(res, R.drawable.arrow_right_theme, theme);

		// standards info
		this.standardsDrawable = VectorDrawableCompat.create(res, R.drawable.philips_standards, theme);
		final int somColor = this.activity.getThemeColor(R.attr.colorActionIconTint);
		this.standardsDrawable.setTint( somColor );
		// manual info
		this.manualDrawable = VectorDrawableCompat.create(res, R.drawable.philips_manual, theme);
		this.manualDrawable.setTint( somColor );
		// caution info
		this.cautionDrawable = VectorDrawableCompat.create(res, R.drawable.device_circle_caution, theme);
		this.cautionDrawable.setTint( somColor );
	}

	/**
	 * Looks up the meter header views. In index mode the ranges text and the info icon are hidden,
	 * and the standard text is re-anchored: adding BELOW with anchor 0 removes that rule, and
	 * CENTER_IN_PARENT centers it instead.
	 */
	private void initMeterViews()
	{
		this.contentLayout = (LinearLayout) this.rootView.findViewById(R.id.philips_detail_content_layout_id);

		this.meterView = (AirMeterView) this.rootView.findViewById(R.id.philips_detail_meter_id);

		this.indexText = (TextView) this.rootView.findViewById(R.id.philips_detail_index_id);
		this.standardText = (TextView) this.rootView.findViewById(R.id.philips_detail_standard_id);

		this.levelDescription = (TextView) this.rootView.findViewById(R.id.philips_detail_level_description_id);
		// The level badge background must be a GradientDrawable, because its fill color is changed
		// for each reading.
		Drawable drawable = this.levelDescription.getBackground();
		this.levelBackground = (GradientDrawable) drawable;

		this.rangesText = (AITextView) this.rootView.findViewById(R.id.philips_detail_ranges_id);

		this.infoIcon = (ImageView) this.rootView.findViewById(R.id.philips_detail_info_id);
		if ( this.model.isIndexMode() ) {
			this.rangesText.setVisibility( View.GONE );
			this.infoIcon.setVisibility(View.GONE);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.standardText
					.getLayoutParams();
			params.addRule(RelativeLayout.BELOW, 0);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
		}

		// With theme type 1 the info icon is tinted with the secondary text color; otherwise the
		// plain resource is used.
		if ( 1 == this.app.themeType ) {
			Resources res = getResources();
			int drawableId = R.drawable.detail_info;
			int colorId = res.getColor( R.color.text_color_secondary );
			TintDrawable d = new TintDrawable(res, drawableId, colorId);
			this.infoIcon.setImageDrawable( d );
		} else {
			this.infoIcon.setImageResource( R.drawable.detail_info);
		}

		this.connectText = (TextView) this.rootView.findViewById(R.id.philips_detail_connect_id);
	}

	/**
	 * Inflates the control layout named by the model into its stub and wires each control it
	 * contains. Controls missing from that layout stay null; toggles get two-line on and off
	 * labels, and the menu-backed buttons also register for a context menu.
	 */
	private void initControlViews()
	{
		this.controlSection = this.rootView.findViewById(R.id.philips_detail_control_section_id);
		ViewStub stub = (ViewStub) this.rootView.findViewById(R.id.philips_detail_control_viewstub);
		// The layout resource must be set before inflate, which replaces the stub with that
		// layout.
		stub.setLayoutResource( this.model.getControlLayout() );
		stub.inflate();

		this.controlLayout = (ViewGroup) this.rootView.findViewById( R.id.philips_control_layout_id );
		this.powerToggle = (ToggleButton) this.controlLayout.findViewById( R.id.philips_control_power_btn_id );
		this.childLockToggle = (ToggleButton) this.controlLayout.findViewById(R.id.philips_control_childlock_btn_id );
		this.autoButton = (ControlButton) this.controlLayout.findViewById( R.id.philips_control_auto_btn_id );
		this.fanSpeedButton = (ControlButton) this.controlLayout.findViewById( R.id.philips_control_fanspeed_btn_id );
		this.humidityButton = (ControlButton) this.controlLayout.findViewById( R.id.philips_control_humidity_btn_id );
		this.brightnessButton = (ControlButton) this.controlLayout.findViewById( R.id.philips_control_light_brightness_btn_id );
		this.lightToggle = (ToggleButton) this.controlLayout.findViewById( R.id.philips_control_light_btn_id );
		this.functionButton = (TextView) this.controlLayout.findViewById( R.id.philips_control_function_btn_id );
		this.timerButton = (ControlButton) this.controlLayout.findViewById( R.id.philips_control_timer_btn_id );

		if ( this.powerToggle != null ) {
			this.powerToggle.setOnClickListener( this );
			String text = getString( R.string.Philips_Power );
			this.powerToggle.setTextOn( buildOnLabel(text) );
			this.powerToggle.setTextOff( buildOffLabel(text) );
		}

		if ( this.childLockToggle != null ) {
			this.childLockToggle.setOnClickListener( this );
			String text = getString( R.string.Philips_Lock );
			this.childLockToggle.setTextOn( buildOnLabel(text) );
			this.childLockToggle.setTextOff( buildOffLabel(text) );
		}

		if ( this.timerButton != null ) {
			this.timerButton.setOnClickListener( this );
		}

		if ( this.autoButton != null ) {
			this.autoButton.setOnClickListener( this );
			registerForContextMenu( this.autoButton );
		}

		if ( this.fanSpeedButton != null ) {
			this.fanSpeedButton.setOnClickListener( this );
			registerForContextMenu( this.fanSpeedButton );
		}

		if ( this.humidityButton != null ) {
			this.humidityButton.setOnClickListener( this );
			registerForContextMenu( this.humidityButton );
		}

		if ( this.functionButton != null ) {
			this.functionButton.setOnClickListener( this );
			registerForContextMenu( this.functionButton );
		}

		if ( this.brightnessButton != null ) {
			this.brightnessButton.setOnClickListener( this );
			registerForContextMenu( this.brightnessButton );
		}

		if ( this.lightToggle != null ) {
			this.lightToggle.setOnClickListener( this );
			String text = getString(R.string.Philips_Light);
			this.lightToggle.setTextOn( buildOnLabel(text) );
			this.lightToggle.setTextOff( buildOffLabel(text) );
		}
	}

	/**
	 * Builds the pollutant title and grid when the model has readings, then inflates the trends
	 * stub and adds one tab per trend reading. Grid items are added in reading order, which
	 * updatePollutantViews relies on when it pairs child i with reading i.
	 */
	private void initTrendsSection()
	{
		ArrayList<ReadingBean> list = this.model.getReadings();

		if ( !AppUtils.isEmpty(list) ) {
			this.pollutantTitle = createPollutantTitle();
			this.pollutantGrid = createPollutantGrid();

			if ( this.model.isPollutantsFirst() ) {
				int index = this.contentLayout.indexOfChild( this.controlSection );
				this.contentLayout.addView(this.pollutantTitle, index-1);
				this.contentLayout.addView(this.pollutantGrid, index);
			} else {
				int index = this.contentLayout.indexOfChild( this.controlLayout );
				this.contentLayout.addView( this.pollutantTitle, index+1 );
				this.contentLayout.addView( this.pollutantGrid, index+2 );
			}

			for (ReadingBean readingBean: list) {
				View item = createPollutantItem( readingBean );
				this.pollutantGrid.addView( item );
			}
		}

		ViewStub stub = (ViewStub) this.rootView.findViewById(R.id.philips_detail_trends_viewstub);
		View view = stub.inflate();
		this.trendsProgressBar = view.findViewById( R.id.trends_progress_bar_id );

		// The hint and value label are looked up from rootView, while the other trend views come
		// from the inflated stub.
		this.trendsHint = (TextView) this.rootView.findViewById(R.id.trends_chart_hint_id);
		this.trendsValue = (TextView) this.rootView.findViewById(R.id.trends_chart_value_id);
		this.trendsChart = (AirChartView) view.findViewById(R.id.trends_chart_view_id);

		this.pollutantRadios = (RadioGroup) view.findViewById(R.id.trends_pollutant_radios_id);
		// This fragment receives tab changes and chart scrolls; onDetach removes both listeners.
		this.pollutantRadios.setOnCheckedChangeListener( this );
		this.trendsChart.setScrollListener( this );
		// one tab per pollutant with a trend
		list = this.model.getTrendReadings();
		for (ReadingBean readingBean: list) {
			RadioButton radioButton = createTrendRadio( readingBean );
			this.pollutantRadios.addView( radioButton );
		}
	}

	/**
	 * Adds one row per health advice with its icon and title; the bean goes into the tag for
	 * onClick, and updateAdvice later fills description and color by row index.
	 */
	private void initAdviceSection()
	{
		this.adviceSection = this.rootView.findViewById(R.id.philips_detail_advice_section_id);
		this.adviceLayout = (LinearLayout) this.rootView.findViewById(R.id.philips_detail_health_advice_layout);

		ArrayList<HealthAdviceBean> list = this.model.getHealthAdvices();
		for (HealthAdviceBean adviceBean: list) {
			View item = this.inflater.inflate(R.layout.health_advice_layout, this.adviceLayout, false);
			ImageView imageView = (ImageView) item.findViewById(R.id.health_advice_icon_id);
			TextView textView = (TextView) item.
					findViewById(R.id.health_advice_title_id);

			imageView.setImageResource( adviceBean.icon );
			textView.setText( adviceBean.title );


			item.setTag(adviceBean);
			item.setOnClickListener( this );
			this.adviceLayout.addView( item );
		}
	}

	/**
	 * Adds one row per filter; with no filters it returns early, so filterSection and filterLayout
	 * stay null. The replace button is shown and made clickable only for a filter with a URL,
	 * which the button keeps as content description.
	 */
	private void initFilterViews()
	{
		ArrayList<FilterBean> list = this.model.getFilters();
		if ( AppUtils.isEmpty(list) ) {
			return;
		}

		this.filterSection = this.rootView.findViewById(R.id.philips_detail_filter_section);

		this.filterLayout = (LinearLayout) this.rootView.findViewById(R.id.philips_detail_filter_layout);
		for (FilterBean filter: list) {
			View item = this.inflater.inflate(R.layout.philips_purifier_filter_item, this.filterLayout, false);
			AITextView filterText = (AITextView) item.findViewById(R.id.philips_purifier_filter_text);
			TextView replaceButton = (TextView) item.findViewById(R.id.philips_purifier_filter_btn);

			filterText.setTopText( filter.name );
			if ( TextUtils.isEmpty( filter.url) != true ) {
				replaceButton.setContentDescription( filter.url );
				replaceButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
						this.arrowDrawable, null);
				replaceButton.setOnClickListener( this );
				replaceButton.setVisibility( View.VISIBLE );
			}
			this.filterLayout.addView( item );
		}
	}

	/**
	 * Only looks up the brand and link views; showHeaderState sets their content and listeners
	 * after the presenter is attached.
	 */
	private void initBrandViews()
	{
		this.brandLayout = this.rootView.findViewById(R.id.philips_detail_brand_layout_id);

		this.brandIcon = (ImageView) this.rootView.findViewById(R.id.philips_detail_brand_icon_id);
		this.brandName = (TextView) this.rootView.findViewById(R.id.philips_detail_brand_name_id);

		this.explainButton = (TextView) this.rootView.findViewById(R.id.philips_detail_explain_btn_id);
		this.supportButton = (TextView) this.rootView.findViewById(R.id.philips_detail_support_btn_id);

		this.homeLabButton = (TextView) this.rootView.findViewById(R.id.philips_detail_homelab_btn);
	}


	
	/**
	 * Refreshes each grid item with value text, level text and level color. Child i gets reading
	 * i, so the readings must keep the order, and at least the count, that initTrendsSection used.
	 */
	private void updatePollutantViews()
	{
		ArrayList<ReadingBean> list = this.model.getReadings();
		if ( AppUtils.isEmpty(list) ) {
			return;
		}

		int count;
		// pollutant
		count = this.pollutantGrid.getChildCount();
		for (int i=0; i<count; i++) {
			View child = pollutantGrid.getChildAt( i );

			final TextView valueText = (TextView) child.findViewById(R.id.detailsPollutant_value_id);
			final TextView descText = (TextView) child.findViewById(R.id.detailsPollutant_desc_id);
			final ReadingProgressBar progressBar = (ReadingProgressBar)child.findViewById(R.id.detailsPollutant_bar_id);
			ReadingBean readingBean = list.get(i);

			valueText.setText( readingBean.valueText );
			descText.setText( readingBean.levelText );
			progressBar.setProgressColor( readingBean.color );
		}
	}

	/**
	 * Synchronizes the control buttons with the device states.
	 */
	private void updateControlStates()
	{
		// A light device has only the light toggle to sync.
		if ( this.model instanceof LightDevice ) {
			updateLightToggle();
			return;
		}
		boolean powerOn = this.model.isPowerOn();
		// If there is no power toggle or a power command is still pending, no other control is
		// synced either.
		if ( !updatePowerToggle(powerOn) ) {
			return;
		}

		// When off, the controls are dimmed and reset instead of synced.
		if ( powerOn ) {
			updateLightToggle();
			updateBrightnessButton();
			updateAutoButton();
			updateTimerButton();
			updateFanSpeedButton();
			updateChildLockToggle();
			updateFunctionButton();
		} else {
			disableControls();
		}
	}

	/**
	 * Shows every present control as off and unusable: icons at disabledAlpha, off or default
	 * texts, unchecked toggles. Compound drawable index 0 is the left drawable, so those toggles
	 * need one. The brightness background goes back to full alpha because setBrightnessView may
	 * have lowered it.
	 */
	private void disableControls()
	{
		if ( this.lightToggle != null ) {
			this.lightToggle.getCompoundDrawables()[0].setAlpha( disabledAlpha );
			this.lightToggle.setChecked( false );
			this.lightToggle.setEnabled( false );
		}
		if ( this.brightnessButton != null ) {
			this.brightnessButton.setDrawableAlpha( disabledAlpha );
			this.brightnessButton.getBackground().setAlpha( enabledAlpha );
			this.brightnessButton.setEnabled( false );
		}
		if ( this.timerButton != null ) {
			this.timerButton.setDrawableAlpha( disabledAlpha );
			this.timerButton.setValueText( R.string.off_text );
			this.timerButton.setEnabled( false );
		}
		if ( this.childLockToggle != null ) {
			this.childLockToggle.getCompoundDrawables()[0].setAlpha( disabledAlpha );
			this.childLockToggle.setText( R.string.off_text );
			this.childLockToggle.setChecked( false );
			this.childLockToggle.setEnabled( false );
		}
		if ( this.autoButton != null ) {
			this.autoButton.setDrawableAlpha( disabledAlpha );
			this.autoButton.setValueText( R.string.Philips_ModeAuto );
			this.autoButton.setEnabled( false );
		}
		if ( this.functionButton != null ) {
			this.functionButton.getCompoundDrawables()[0].setAlpha( disabledAlpha );
			this.functionButton.setText( R.string.off_text );
			this.functionButton.setEnabled( false );
		}
		if ( this.humidityButton != null ) {
			this.humidityButton.setDrawableAlpha( disabledAlpha );
			this.humidityButton.setValueText( null );
			this.humidityButton.setEnabled( false );
		}
		if ( this.fanSpeedButton != null ) {
			this.fanSpeedButton.setDrawableAlpha( disabledAlpha );
			this.fanSpeedButton.setValueText( R.string.off_text );
			this.fanSpeedButton.setEnabled( false );
		}
	}

	/**
	 * Fills each advice row with its description and paints the icon's GradientDrawable background
	 * in the advice color; rows and list items pair by index, as built in initAdviceSection.
	 */
	private void updateAdvice()
	{
		int count;
		ArrayList<HealthAdviceBean> list = this.model.getHealthAdvices();
		if ( AppUtils.isEmpty(list) ) {
			return;
		}
		count = this.adviceLayout.getChildCount();
		for (int i=0; i<count; i++) {
			View item = this.adviceLayout.getChildAt( i );
			ImageView imageView = (ImageView) item.findViewById(R.id.health_advice_icon_id);
			TextView contentText = (TextView) item.findViewById(R.id.health_advice_description_id);

			HealthAdviceBean adviceBean = list.get( i );
			contentText.setText( adviceBean.description );

			// set advice icon
			GradientDrawable gradientDrawable = (GradientDrawable) imageView.getBackground();
			int color = adviceBean.color;
			gradientDrawable.setColor( color );
		}
	}

	/**
	 * Picks the meter scale from the model's meter type and shows the matching reading. Index mode
	 * uses a 0 to 9 scale and returns early without touching indexText; the other types also set
	 * the range labels and then share the text and color updates at the end. If no type matches,
	 * pmBean stays null and the header keeps its previous content.
	 */
	private void updateMeter()
	{
		ReadingBean pmBean = null;
		if ( this.model.isIndexMode() ) {
			pmBean = this.model.getIndexReading();
			this.meterView.setMaxValues( 9f );
			float index = pmBean.index;
			// Index values below 5 are shown as they are; 5 and above pin the needle at the
			// maximum 9. For example, 3 stays 3 and 6 becomes 9.
			index = index < 5 ? index : 9;
			this.meterView.setValue(index, pmBean.color);

			this.standardText.setText( pmBean.name );
			this.levelDescription.setText( pmBean.levelText );
			this.levelBackground.setColor( pmBean.color );
			return;
		}

		if ( this.model.isTwelveLevelMeter() ) {
			pmBean = this.model.getIndexReading();

			this.rangesText.setText( R.string.number_1 );
			this.rangesText.setRightText( "12" );
			this.meterView.setMaxValues( 12 );
			this.meterView.setValue( this.model.getIndexValue(), pmBean.color );

		} else if ( this.model.isAqiMeter() ) {
			pmBean = this.model.getAqiReading();

			this.rangesText.setText( R.string.number_0 );
			this.rangesText.setRightText( "500" );

			// The AQI goes through setMeterValue so it can be mapped onto the pm25 values when
			// they are known.
			setMeterValue( this.model.getAqiValue(), pmBean.color );

		} else if( this.model.isFourLevelMeter() ) {

			pmBean = this.model.getLevelReading();

			this.rangesText.setText( "L1" );
			this.rangesText.setRightText( "L4" );

			this.meterView.setMaxValues(4);
			this.meterView.setValue( this.model.getLevelValue(), pmBean.color );

		} else if( this.model.isPercentMeter() ) {

			pmBean = this.model.getPercentReading();

			this.rangesText.setText( R.string.number_1 );
			this.rangesText.setRightText("100");

			this.meterView.setMaxValues( 100 );
			this.meterView.setValue( this.model.getPercentValue(), pmBean.color );
		}
		if ( pmBean == null ) {
			return;
		}

		// The detail key lets a tap on the info icon open the matching pollutant page through
		// openPollutantDetail.
		this.infoIcon.setContentDescription( pmBean.detailKey );
		this.standardText.setText( pmBean.name );
		this.indexText.setText( pmBean.valueText );
		this.levelDescription.setText( pmBean.levelText );
		this.levelBackground.setColor( pmBean.color );
	}

	/**
	 * Creates one trend tab whose text is the reading name and whose tag is the reading key that
	 * onCheckedChanged passes to requestTrend. A bare RadioButton is built when the inflater has
	 * already been released.
	 */
	private RadioButton createTrendRadio(ReadingBean bean)
	{
		RadioButton radioButton = null;
		if ( this.inflater == null) {
			radioButton = new RadioButton( this.activity );
		} else {
			radioButton = (RadioButton) this.inflater.inflate(
					R.layout.tab_radio_button, this.pollutantRadios, false);
		}
		radioButton.setText( bean.name );
		radioButton.setTag( bean.key );
		// 设置默认的LayoutParams
		RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) radioButton.getLayoutParams();
		radioButton.setLayoutParams(params);

		return radioButton;
	}

	/**
	 * Inflates a reading item for the two-column grid. Width 0 with a column weight of 1 gives
	 * each item an equal share of its row, so two items split the width in half.
	 */
	private View createPollutantItem(ReadingBean bean)
	{
		View itemView = this.inflater.inflate(
                R.layout.reading_item_layout, this.pollutantGrid, false);

		TextView nameText = (TextView) itemView.findViewById(R.id.detailsPollutant_name_id);
		TextView unitText = (TextView) itemView.findViewById(R.id.detailsPollutant_unit_id);

		// The size 12 is in sp, the default unit of setTextSize(float).
		nameText.setTextSize( 12 );
		nameText.setText( bean.name );
		unitText.setText( bean.unit );

        Resources res = getResources();
		// layout params
		GridLayout.LayoutParams itemParams = (GridLayout.LayoutParams) itemView.getLayoutParams();
		itemParams.width = 0;
		itemParams.columnSpec = GridLayout.spec( GridLayout.UNDEFINED, 1f);
		itemParams.leftMargin = res.getDimensionPixelSize( R.dimen.activity_horizontal_margin );
		itemParams.bottomMargin = res.getDimensionPixelSize( R.dimen.activity_vertical_margin );
		itemParams.setGravity(Gravity.CENTER_VERTICAL);

		itemView.setLayoutParams( itemParams );

		// The detail key is what onClick passes to openPollutantDetail.
		itemView.setContentDescription( bean.detailKey );
		itemView.setOnClickListener( this );

		return itemView;
	}
    
    /**
     * Creates the two-column grid hidden; showDataViews reveals it once the device has data.
     */
    private GridLayout createPollutantGrid()
    {
		Context context = getContext();
		Resources res = getResources();

        GridLayout item = new GridLayout( context );
		item.setVisibility(View.GONE);
		item.setColumnCount(2);
		item.setOrientation( GridLayout.HORIZONTAL );

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = res.getDimensionPixelSize( R.dimen.dip_20 );
		params.rightMargin = res.getDimensionPixelSize( R.dimen.activity_horizontal_margin );
		item.setLayoutParams( params );
		return item;
	}

	/**
	 * Creates the section title hidden, colored from the theme's section title attribute with gray
	 * as fallback; the TypedArray is recycled as soon as the color is read.
	 */
	private View createPollutantTitle()
	{
		Context context = getContext();
		Resources res = context.getResources();
		// color
		TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.textColorSectionTitle});
		int color = a.getColor(0, Color.GRAY);
		a.recycle();

		LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = res.getDimensionPixelSize(R.dimen.dip_50);

        AITextView item = new AITextView( context );
		item.setVisibility(View.GONE);
		item.setAllCaps( true );
		item.setBorderlineColor( color );
		item.setTextColor( color );
		item.setText(R.string.pollutants);
		// The dimension is already in pixels, hence COMPLEX_UNIT_PX instead of the default sp.
		item.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				res.getDimensionPixelSize(R.dimen.detail_section_text_size));
		item.setPadding( 0, 0, res.getDimensionPixelSize(R.dimen.dip_4), 0);
		item.setGravity(Gravity.CENTER_HORIZONTAL);
		item.setLayoutParams( params );

		return item;
	}

	/**
	 * Updates the filter error state first, then each filter row: a filter marked not visible is
	 * hidden, and the others show status text and a progress bar scaled and colored from the
	 * filter. Rows pair with filters by index, and the section is revealed on the first update
	 * that finds it hidden.
	 */
	private void updateFilters()
	{
		ArrayList<FilterBean> list = this.model.getFilters();
		if ( AppUtils.isEmpty(list) ) {
			return;
		}

		updateFilterSection();

		// 设定filter的最新值
		int count = this.filterLayout.getChildCount();
		for (int i=0; i<count; i++) {
			FilterBean filter = list.get( i );
			View item = this.filterLayout.getChildAt( i );
			if ( filter.visible != true ) {
				AppUtils.setVisibility( item, View.GONE );
				continue;
			}

			TextView filterText = (TextView) item.findViewById(R.id.philips_purifier_filter_text);
			FIProgressBar progressBar = (FIProgressBar) item.findViewById(R.id.philips_purifier_filter_bar);

			filterText.setText( filter.statusText );
			filterText.setTextColor( filter.color );
			progressBar.setMaxValues( filter.maxValue );
			progressBar.setValue( filter.value, filter.color );

			// 显示过滤网的状态
			AppUtils.setVisibility( item, View.VISIBLE );
		}
		if ( this.filterSection.getVisibility() == View.VISIBLE ) {
			return;
		}
		this.filterSection.setVisibility( View.VISIBLE );
		this.filterLayout.setVisibility( View.VISIBLE );
	}


	/**
	 * Pending check: a timer index saved by setTimer sits in the content description, and until
	 * model.getTimer() matches it the button stays dimmed. For example, after saving index 3 the
	 * description is "3"; updates reporting 0 are skipped, and the first one reporting 3 clears
	 * it, shows the minutes and re-enables the button.
	 */
	private void updateTimerButton()
	{
		if ( this.timerButton == null ) {
			return;
		}

		int state = this.model.getTimer();
		CharSequence contentDescription = this.timerButton.getContentDescription();
		if ( contentDescription != null ) {
			String dateText = state + "";
			if ( !contentDescription.equals(dateText) ) {
				return;
			}
			this.timerButton.setContentDescription( null );
		}

		int minutes = this.model.getTimerMinutes();
		setTimerState( state, minutes );
		this.timerButton.setEnabled( true );
	}

	/**
	 * Same pending check, with "1" for locked and "0" for unlocked as stored by toggleChildLock.
	 */
	private void updateChildLockToggle()
	{
		if ( this.childLockToggle == null ) {
			return;
		}

		final CharSequence contentDescription = this.childLockToggle.getContentDescription();
		final boolean isChecked = this.model.isChildLocked();
		final String dateText = isChecked ? "1" : "0";
		if ( contentDescription != null ) {
			if ( !contentDescription.equals(dateText) ) {
				return;
			}
			this.childLockToggle.setContentDescription( null );
		}

		this.childLockToggle.setEnabled( true );
		this.childLockToggle.setChecked( isChecked );

		Drawable drawable = this.childLockToggle.getCompoundDrawables()[0];
		drawable.setAlpha( enabledAlpha );
	}

	/**
	 * Needs both the function and humidity buttons. Function "P" off-styles the function button
	 * and disables humidity with no value; any other function enables humidity and shows the
	 * model's humidity text.
	 */
	private void updateFunctionButton()
	{
		if ( this.functionButton == null ) {
			return;
		}
		if ( this.humidityButton == null ) {
			return;
		}

		String text = this.model.getFunction();
		if ("P".equals(text)) {
			this.functionButton.setBackgroundResource(R.drawable.philips_control_btn_off_selector);
			this.humidityButton.setEnabled(false);
			this.humidityButton.setValueText(null);
			this.humidityButton.setBackgroundResource(R.drawable.philips_control_btn_off_selector);
		} else {
			this.functionButton.setBackgroundResource(R.drawable.philips_control_btn_selector);
			this.humidityButton.setEnabled(true);
			this.humidityButton.setValueText( ProductFilter.getHumidityText(this.model.getHumidity()) );
			this.humidityButton.setBackgroundResource(R.drawable.philips_control_btn_selector);
			this.humidityButton.setDrawableAlpha( 255 );
		}
		this.functionButton.setEnabled( true );
		this.functionButton.setText( ProductFilter.getFunctionText(text) );
		Drawable drawable = this.functionButton.getCompoundDrawables()[0];
		drawable.setAlpha( enabledAlpha );
	}

	/**
	 * Returns false when the toggle is missing or a power command is pending, which makes
	 * updateControlStates skip the rest. For example, after turning off the description is "0";
	 * while model.getPowerState() still reports "1" nothing updates, and once it reports "0" the
	 * description is cleared and the toggle re-enabled.
	 */
	private boolean updatePowerToggle(boolean isChecked)
	{
		if ( this.powerToggle == null ) {
			return false;
		}

		CharSequence contentDescription = this.powerToggle.getContentDescription();
		if ( contentDescription != null ) {
			String s = this.model.getPowerState();
			if ( !contentDescription.equals(s) ) {
				return false;
			}
			this.powerToggle.setContentDescription( null );
		}
		this.powerToggle.setChecked( isChecked );
		enableTextView( this.powerToggle);
		return true;
	}

	/**
	 * Pending check against model.getLightState(). State "d" dims the background while keeping the
	 * toggle enabled, and every state except "0" counts as checked.
	 */
	private void updateLightToggle()
	{
		if ( this.lightToggle == null ) {
			return;
		}

		final CharSequence contentDescription = this.lightToggle.getContentDescription();
		final String value = this.model.getLightState();

		if ( contentDescription != null ) {
			if ( !contentDescription.equals(value) ) {
				return;
			}
			this.lightToggle.setContentDescription( null );
		}

		Drawable compoundDrawable = this.lightToggle.getCompoundDrawables()[0];
		compoundDrawable.setAlpha( enabledAlpha );

		Drawable backgroundDrawable = this.lightToggle.getBackground();
		backgroundDrawable.setAlpha( "d".equals(value) ? disabledAlpha : enabledAlpha );

		boolean isChecked = !"0".equals(value);
		this.lightToggle.setChecked( isChecked );
		this.lightToggle.setEnabled( true );
	}

	/**
	 * Pending check against the brightness as text, the form setBrightness stores.
	 */
	private void updateBrightnessButton()
	{
		if ( this.brightnessButton == null ) {
			return;
		}

		CharSequence contentDescription = this.brightnessButton.getContentDescription();
		int brightness = this.model.getBrightness();
		if ( contentDescription != null ) {
			String textValue = brightness + "";
			if ( !contentDescription.equals(textValue) ) {
				return;
			}
			this.brightnessButton.setContentDescription( null );
		}

		setBrightnessView( brightness );
		this.brightnessButton.setEnabled(true);
	}

	/**
	 * Brightness above 0 gets the on style with background alpha proportional to the percentage; 0
	 * gets the off style at full alpha.
	 */
	private void setBrightnessView(int brightness)
	{
		int alpha = enabledAlpha;
		this.brightnessButton.setDrawableAlpha( enabledAlpha );
		if ( brightness > 0 ) {
			// background alpha follows the brightness percentage
			alpha = Math.round( brightness / 100f * 255f );
			this.brightnessButton.setBackgroundResource( R.drawable.philips_control_btn_selector );
			this.brightnessButton.setValueText( R.string.on_text );
		} else {
			this.brightnessButton.setBackgroundResource( R.drawable.philips_control_btn_off_selector );
			this.brightnessButton.setValueText( R.string.off_text );
		}
		this.brightnessButton.getBackground().setAlpha( alpha );
	}

	/**
	 * Pending check against the mode. Loads the mode icon when the model gives one, while id 0
	 * keeps the current icon. With a manual fan speed the button is off-styled with no value;
	 * otherwise it shows the mode text.
	 */
	private void updateAutoButton()
	{
		if ( this.autoButton == null ) {
			return;
		}

		String mode = this.model.getMode();
		CharSequence contentDescription = this.autoButton.getContentDescription();
		if ( contentDescription != null ) {
			if ( !contentDescription.equals(mode) ) {
				return;
			}
			this.autoButton.setContentDescription( null );
		}

		int modeIconID = this.model.getModeIcon();
		if ( modeIconID != 0 ) {
			VectorDrawableCompat drawable = loadIcon(modeIconID);
			this.autoButton.setDrawable( drawable );
		}
		int alpha = enabledAlpha;
		this.autoButton.setDrawableAlpha( alpha );

		boolean isAligned = this.model.isManualSpeed();
		if ( isAligned ) {
			this.autoButton.setBackgroundResource( R.drawable.philips_control_btn_off_selector );
			this.autoButton.setValueText( null );
		} else {
			this.autoButton.setBackgroundResource( R.drawable.philips_control_btn_selector );
			this.autoButton.setValueText( this.model.getModeText() );
		}
		this.autoButton.setEnabled( true );
	}

	/**
	 * Pending check against the fan speed code stored by setFanSpeed, then shows the model's speed
	 * text.
	 */
	private void updateFanSpeedButton()
	{
		if ( this.fanSpeedButton == null ) {
			return;
		}

		CharSequence contentDescription = this.fanSpeedButton.getContentDescription();
		String mode = this.model.getFanSpeed();
		if ( contentDescription != null ) {
			if ( !contentDescription.equals(mode) ) {
				return;
			}
			this.fanSpeedButton.setContentDescription( null );
		}

		this.fanSpeedButton.setValueText( this.model.getFanSpeedText() );
		this.fanSpeedButton.setDrawableAlpha( enabledAlpha );
		this.fanSpeedButton.setEnabled( true );
	}

	/**
	 * A visible control section is taken to mean that all data views are already shown, so the
	 * rest runs only after they were hidden.
	 */
	private void showDataViews()
	{
		if ( this.controlSection.getVisibility() == View.VISIBLE ) {
			return;
		}

		if ( this.pollutantTitle != null ) {
			this.pollutantTitle.setVisibility( View.VISIBLE );
		}
		if ( this.pollutantGrid != null ) {
			this.pollutantGrid.setVisibility( View.VISIBLE );
		}

		this.standardText.setVisibility( View.VISIBLE );
		this.levelDescription.setVisibility( View.VISIBLE );
		this.controlSection.setVisibility( View.VISIBLE );
		this.controlLayout.setVisibility( View.VISIBLE );
		this.adviceSection.setVisibility( View.VISIBLE );
		this.adviceLayout.setVisibility( View.VISIBLE );
	}

	private void hideDataViews()
	{
		// 隐藏IndexText之外的其他View
		AppUtils.setVisibility(this.rangesText, View.GONE);
		AppUtils.setVisibility(this.standardText, View.GONE);
		AppUtils.setVisibility(this.levelDescription, View.GONE);

		AppUtils.setVisibility(this.pollutantTitle, View.GONE);
		AppUtils.setVisibility(this.pollutantGrid, View.GONE);

		AppUtils.setVisibility(this.controlSection, View.GONE);
		AppUtils.setVisibility(this.controlLayout, View.GONE);

		AppUtils.setVisibility(this.adviceSection, View.GONE);
		AppUtils.setVisibility(this.adviceLayout, View.GONE);
		AppUtils.setVisibility(this.filterSection, View.GONE);
		AppUtils.setVisibility(this.filterLayout, View.GONE);

		// Also replaces connectText with the connecting text; refreshViews overwrites it when the
		// device is offline.
		this.connectText.setText( R.string.connecting );
		AppUtils.setVisibility( this.connectText, View.VISIBLE );
	}

	/**
	 * Sets up the parts that need the attached presenter: the pm25 values for the meter, the home
	 * lab link, the explain link in index mode only, and the brand icon and name. When pm25 labels
	 * are not ready, a listener on the app fills pm25Values on a later data change.
	 */
	private void showHeaderState()
	{
		ArrayList<String> labelData = this.presenter.getChartLabels( "pm25", true );
		if ( labelData == null ) {
			this.pm25Listener = new Pm25DataListener();
			this.app.addDataChangeListener( this.pm25Listener );
		} else {
			this.pm25Values = AppUtils.toFloatList( labelData );
		}

		// show home lab button
		String productCode = this.presenter.getHomeLabId( null );
		// The home lab button stays hidden unless the presenter returns a product code, which
		// becomes its tag.
		if ( !TextUtils.isEmpty( productCode ) ) {
			this.homeLabButton.setTag( productCode );
			this.homeLabButton.setVisibility( View.VISIBLE );
		}

		if ( this.model.isIndexMode() ) {
			// set compound drawables

			this.explainButton.setCompoundDrawablesWithIntrinsicBounds(
					this.standardsDrawable, null, this.arrowDrawable, null );
			this.explainButton.setOnClickListener( this );
		} else {
			this.explainButton.setVisibility( View.GONE );
		}
		this.supportButton.setCompoundDrawablesWithIntrinsicBounds(
				this.manualDrawable, null, this.arrowDrawable, null );
		this.homeLabButton.setCompoundDrawablesWithIntrinsicBounds(
				null, null, this.arrowDrawable, null );
		this.infoIcon.setOnClickListener( this );
		this.supportButton.setOnClickListener( this );
		this.homeLabButton.setOnClickListener( this );

		// show product logo
		String url = presenter.getBrandIconUrl();
		ImageLoader.getInstance().load(this.brandIcon, url);
		// show product title
		String text = this.presenter.getBrandName();
		this.brandName.setText( text );
	}

	/**
	 * Hides the chart, value and hint, shows the spinner and disables the tabs until
	 * onTrendLoaded, so the tabs cannot be switched while a trend is loading.
	 */
	private void requestTrend(String pollutantName)
	{
		AppUtils.setVisibility(this.trendsValue, View.INVISIBLE);
		AppUtils.setVisibility(this.trendsChart, View.INVISIBLE);
		AppUtils.setVisibility(this.trendsHint, View.GONE);
		AppUtils.setVisibility(this.trendsProgressBar, View.VISIBLE);
		this.pollutantRadios.setEnabled( false );
		this.presenter.loadTrend( pollutantName );
	}

	/**
	 * Hides the connection panel and the shared diagnostics section, but only when the panel
	 * exists and is visible.
	 */
	private void hideExceptionView()
	{
		if ( this.exceptionLayout == null ||
				this.exceptionLayout.getVisibility() != View.VISIBLE ) {
			return;
		}
		this.exceptionLayout.setVisibility( View.GONE );
		AppUtils.setVisibility( this.diagnosticsSection, View.GONE );
	}

	/**
	 * Hides any connection panel, then on the first call inflates the diagnostics panel with a
	 * caution icon and a click that opens the diagnostics dialog.
	 */
	private void showDiagnostics()
	{
		AppUtils.setVisibility(this.exceptionLayout, View.GONE);

		if ( this.diagnosticsLayout != null ) {
			return;
		}

		this.diagnosticsSection = this.rootView.findViewById(R.id.philips_detail_diagnostics_section);
		this.diagnosticsSection.setVisibility(View.VISIBLE);
		ViewStub stub = (ViewStub) this.rootView.findViewById(R.id.philips_detail_diagnostics_viewstub);
		stub.setVisibility(View.VISIBLE);

		this.diagnosticsLayout = this.rootView.findViewById(R.id.diagnostics_layout_id);
		this.diagnosticsLayout.setOnClickListener( this );

		ImageView iconView = (ImageView) this.rootView.findViewById(R.id.diagnostics_icon_id);
		iconView.setImageDrawable( this.cautionDrawable );
	}

	/**
	 * Opens the web page for a pollutant key. A null key or the temperature key opens nothing. A
	 * key that is a prefix of "iaql_allergen", such as "iaql", or a key equal to "pm25" is
	 * replaced by the allergen or pollution page, depending on the model's air mode.
	 */
	private void openPollutantDetail(CharSequence name)
	{
		if ( name == null || "AirVibe_temperature".equals(name) ) {
			return;
		}

		String pollutantName = name.toString();
		if ("iaql_allergen".startsWith(pollutantName) || "pm25".equals(pollutantName)) {
			if (ProductFilter.isAllergenMode(this.model.getAirMode())) {
				pollutantName = "iaql_allergen";
			} else {
				pollutantName = "iaql_pollution";
			}
		}
		FIDimWebActivity.start( this.activity, pollutantName );
	}

	/**
	 * Builds the timer popup once and reuses it. The picker lists off followed by 1 to 12 hours,
	 * so the position equals the hours and 0 is off; the popup is focusable, closes on an outside
	 * touch and is shown at the bottom unless it is already showing.
	 */
	private void showTimerPopup(View view) {
		if (this.timerPopup == null) {
			Resources res = getResources();
			Context context = getContext();
			// timer layout
			View menuLayout = AppUtils.inflate(context, R.layout.philips_comfort_timer_layout);
			// button
			this.timerCancelButton = menuLayout.findViewById(R.id.philipsTimer_cancel_id);
			this.timerSaveButton = menuLayout.findViewById(R.id.philipsTimer_save_id);
			// time
			this.timerPicker = (PickerView) menuLayout.findViewById(R.id.philipsTimer_picker_id);

			// data
			ArrayList<String> list = new ArrayList<>();
			list.add(getString(R.string.off_text));
			// 1-12 hours
			String text = getString(R.string.Philips_Timer_Hours);
			// Runs i from 1 to 12, formatting each entry with the hours string.
			for (int i = 1; i < 13; i++) {
				list.add(String.format(text, i));
			}
			this.timerPicker.setData(list);


			// button listener
			this.timerCancelButton.setOnClickListener( this );
			this.timerSaveButton.setOnClickListener( this );

			this.timerPopup = new PopupWindow(context);
			this.timerPopup.setHeight( res.getDimensionPixelSize(R.dimen.timer_menu_height) );
			this.timerPopup.setWidth( ViewGroup.LayoutParams.MATCH_PARENT);
			this.timerPopup.setBackgroundDrawable(res.getDrawable( R.drawable.detail_popup_bg ));
			this.timerPopup.setFocusable(true);
			this.timerPopup.setOutsideTouchable( true );
			this.timerPopup.setContentView( menuLayout );
		}

		if (!this.timerPopup.isShowing()) {
			final int gravity = Gravity.BOTTOM;
			int marginY = 0;
			this.timerPopup.showAtLocation( view, gravity, 0, marginY);
		}
	}

	/**
	 * Builds a two-line label with the name above the on text, the on text drawn in white at alpha
	 * 0x99 (153 of 255). The span runs from where the state text starts to the end of the label.
	 */
	private SpannableString buildOnLabel(String labelText)
	{
		String offText = getString(R.string.on_text);
		String on = String.format("%s\n%s", labelText, offText);
		int offIndex = on.indexOf(offText);

		SpannableString span = new SpannableString(on);
		span.setSpan(new ForegroundColorSpan(0x99ffffff), offIndex, on.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	/**
	 * Same as buildOnLabel, with the off text as the second line.
	 */
	private SpannableString buildOffLabel(String labelText)
	{
		String offText = getString(R.string.off_text);
		String off = String.format("%s\n%s", labelText, offText);
		int offIndex = off.indexOf(offText);

		SpannableString span = new SpannableString(off);
		span.setSpan(new ForegroundColorSpan(0x99ffffff), offIndex, off.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	/**
	 * Shows the filter error panel and the diagnostics section, inflating the panel from its stub
	 * on the first call.
	 */
	private void showFilterError()
	{
		if ( this.filterErrorLayout != null ) {
			this.filterErrorLayout.setVisibility( View.VISIBLE );
			AppUtils.setVisibility( this.diagnosticsSection, View.VISIBLE );
			return;
		}

		this.diagnosticsSection = this.rootView.findViewById(R.id.philips_detail_diagnostics_section);

		this.diagnosticsSection.setVisibility(View.VISIBLE);
		ViewStub stub = (ViewStub) this.rootView.findViewById(R.id.philips_detail_filter_error);
		stub.setVisibility(View.VISIBLE);

		this.filterErrorLayout = this.rootView.findViewById(R.id.filter_error_layout_id);
		this.filterErrorLayout.setOnClickListener( this );

		ImageView iconView = (ImageView) this.rootView.findViewById(R.id.filter_error_icon_id);
		iconView.setImageDrawable( this.cautionDrawable );
	}

	/**
	 * Clears tags and click listeners on direct children only, so those rows no longer reference
	 * their beans or this fragment.
	 */
	private void clearGroupListeners(ViewGroup group)
	{
		int count = group.getChildCount();
		for (int i=0; i<count; i++) {
			View child = group.getChildAt( i );
			child.setTag(null);
			child.setOnClickListener(null);
		}
	}

	/**
	 * Shows the filter error panel when the model's error state counts as a filter error;
	 * otherwise hides the panel, if it was created, together with the shared diagnostics section.
	 */
	private void updateFilterSection()
	{
		String aiqs = this.model.getErrorState();

		boolean isFilterError = ProductFilter.isFilterError( aiqs );
		if ( isFilterError ) {
			// 显示Filter Error
			showFilterError();
		} else if ( this.filterErrorLayout != null ) {
			AppUtils.setVisibility( this.filterErrorLayout, View.GONE );
			AppUtils.setVisibility( this.diagnosticsSection, View.GONE );
		}
	}

	/**
	 * Requests the opposite of the model's lock state, stores it as pending "1" or "0" and dims
	 * the toggle until updateChildLockToggle sees the match, then sends the command.
	 */
	private void toggleChildLock()
	{
		boolean isChecked = !this.model.isChildLocked();
		String pt_state = isChecked ? "1" : "0";
		this.childLockToggle.setContentDescription( pt_state );
		dimTextView(this.childLockToggle);
		// send command
		this.model.setChildLock(isChecked);
		Analytics.logChildLock();
	}

	/**
	 * Requests the opposite power state with "1" or "0" as the pending value; turning off dims the
	 * controls at once. The pending values of the other listed controls are cleared so each one
	 * resyncs with the model on the first refresh after the power change.
	 */
	private void togglePower()
	{
		boolean isPowerOn = this.model.isPowerOn();
		if ( !isPowerOn ) {
			this.powerToggle.setContentDescription("1");
			this.model.setPower("1");
		} else {
			this.powerToggle.setContentDescription("0");
			this.model.setPower("0");
			disableControls();
		}
		dimTextView( this.powerToggle );
		// clear context descriptions
		if ( this.fanSpeedButton != null ) {
			this.fanSpeedButton.setContentDescription( null );
		}
		if ( this.autoButton != null ) {
			this.autoButton.setContentDescription( null );
		}
		if ( this.lightToggle != null ) {
			this.lightToggle.setContentDescription( null );
		}
		if ( this.brightnessButton != null ) {
			this.brightnessButton.setContentDescription( null );
		}
		if ( this.timerButton != null ) {
			this.timerButton.setContentDescription( null );
		}
		if ( this.childLockToggle != null ) {
			this.childLockToggle.setContentDescription( null );
		}
		Analytics.logPower();
	}

	/**
	 * Light state "0" turns the light on with "1"; any other state, "d" included, turns it off
	 * with "0".
	 */
	private void toggleLight()
	{
		String val = this.model.getLightState();
		String pt_lightVal = "0";
		if ("0".equals(val)) {
			pt_lightVal = "1";
		}

		this.lightToggle.setContentDescription( pt_lightVal );
		this.dimTextView(this.lightToggle);

		this.model.setLightState( pt_lightVal );
		Analytics.logLight();
	}

	/**
	 * Flips the app-wide standard between "CN" and "UK", logs the switch, finishes the host and
	 * main activities and kills the process, so the app must be started again.
	 */
	final void switchStandardAndExit()
	{
		FIApp fiApp = FIApp.getInstance();
		if ( ProductFilter.isChinaStandard( fiApp.getStandard() ) ) {
			fiApp.setStandard( "UK" );
		} else {
			fiApp.setStandard( "CN" );
		}
		Activity host = getActivity();
		Analytics.logStandardSwitch( host.getApplicationContext() );
		host.finish();
		MainActivity.getInstance().finish();
		android.os.Process.killProcess( android.os.Process.myPid() );
	}

	/**
	 * Marks the function pending and shows the new choice right away, off-styled with humidity
	 * disabled for "P", then dims the button and sends the command.
	 */
	private void setFunction(String mode)
	{
		this.functionButton.setContentDescription( mode );

		if ( "P".equals(mode) ) {
			this.functionButton.setBackgroundResource( R.drawable.philips_control_btn_off_selector );
			this.functionButton.setText(R.string.Philips_FunctionP);
			this.humidityButton.setEnabled(false);
			this.humidityButton.setValueText(null);
			this.humidityButton.setDrawableAlpha( disabledAlpha );
		} else {
			this.functionButton.setText(R.string.Philips_FunctionPH);
			this.functionButton.setBackgroundResource( R.drawable.philips_control_btn_selector );
			this.humidityButton.setEnabled(true);
		}
		dimTextView( this.functionButton );
		this.model.setFunction( mode );
	}

	/**
	 * Stores the value as pending text, so 50 becomes "50", shows the label right away, dims the
	 * button and sends the command.
	 */
	private void setHumidity(int value, String valueText)
	{
		this.humidityButton.setContentDescription( value+"" );
		this.humidityButton.setValueText( valueText );
		dimButton( this.humidityButton );
		this.model.setHumidity( value );
	}

	private void setBrightness(int value)
	{
		// The pending text is the percentage, matching what updateBrightnessButton compares.
		this.brightnessButton.setContentDescription( value+"" );
		dimButton( this.brightnessButton );
		this.model.setBrightness( value );
		Analytics.logLight();
	}

	/**
	 * A positive timer state shows the remaining minutes in the on style; 0 or less shows off in
	 * the off style.
	 */
	private void setTimerState(int state, int minutes)
	{
		this.timerButton.setDrawableAlpha( enabledAlpha );
		if (state > 0 ) {
			String text = getString( R.string.Philips_Timer_Minutes, minutes );
			this.timerButton.setValueText( text );
			this.timerButton.setBackgroundResource(R.drawable.philips_control_btn_selector);
		} else {
			this.timerButton.setValueText( R.string.off_text );
			this.timerButton.setBackgroundResource(R.drawable.philips_control_btn_off_selector);
		}
	}

	/**
	 * The index is the picker position, so 0 sends off and 5 sends the fifth hour entry; it is
	 * also the pending value updateTimerButton compares with model.getTimer().
	 */
	private void setTimer(int index)
	{
		this.timerButton.setContentDescription( index+"" );
		// 设置timer
		dimButton( this.timerButton );
		this.model.setTimer( index );
		Analytics.logTimer();
	}

	/**
	 * Choosing a speed also off-styles the auto button with no value, matching the manual speed
	 * case in updateAutoButton.
	 */
	private void setFanSpeed(String speed, int textID)
	{
		this.fanSpeedButton.setContentDescription( speed );
		this.fanSpeedButton.setValueText( textID );
		dimButton( this.fanSpeedButton );

		if ( this.autoButton != null ) {
			this.autoButton.setBackgroundResource( R.drawable.philips_control_btn_off_selector );
			this.autoButton.setValueText( null );
		}

		this.model.setFanSpeed( speed );
		Analytics.logFanSpeed();
	}

	/**
	 * Choosing a mode shows the fan speed as auto and the auto button on-styled with the mode
	 * label, then marks the mode pending and sends it.
	 */
	private void setMode(String mode, int textID)
	{
		if ( this.fanSpeedButton != null ) {
			this.fanSpeedButton.setValueText( R.string.PA_Auto );
		}
		this.autoButton.setContentDescription( mode );
		this.autoButton.setBackgroundResource( R.drawable.philips_control_btn_selector );
		this.autoButton.setValueText( textID );
		dimButton( this.autoButton );

		this.model.setMode( mode );
		Analytics.logMode();
	}

	/**
	 * Uses the left compound drawable, so the view must have one.
	 */
	private void enableTextView(TextView button)
	{
		Drawable compoundDrawable = button.getCompoundDrawables()[0];
		compoundDrawable.setAlpha( enabledAlpha );
		button.setEnabled( true );
	}

	/**
	 * Uses the left compound drawable, so the view must have one; the view stays disabled until an
	 * update method re-enables it.
	 */
	private void dimTextView(TextView button)
	{
		Drawable compoundDrawable = button.getCompoundDrawables()[0];
		compoundDrawable.setAlpha( disabledAlpha );
		button.setEnabled( false );
	}

	/**
	 * Stays disabled until the matching update method sees the model report the pending value.
	 */
	private void dimButton(ControlButton button)
	{
		button.setDrawableAlpha( disabledAlpha );
		button.setEnabled( false );
	}

	/**
	 * Without pm25 values the AQI is drawn on a linear 0 to 500 scale, so 250 lands half way; with
	 * them ProductFilter.toMeterValue converts it first and the converted value is drawn.
	 */
	private void setMeterValue(int aqiValue, int color)
	{
		if( this.pm25Values == null ) {
			this.meterView.setMaxValues( 500f );
			this.meterView.setValue( aqiValue, color);
		} else {
			float value = ProductFilter.toMeterValue( this.pm25Values, aqiValue );
			this.meterView.setMappedValue( value, color );
		}
	}

	/**
	 * Shows the filter detection error text with a single OK button; back dismisses the dialog,
	 * but an outside touch does not.
	 */
	protected void showFilterHelp()
	{
		Context context = getContext();
		// dialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.Philips_FilterDetectErrorDescription);
		builder.setNegativeButton( R.string.Text_Ok, null);
		// new dialog
		Dialog errorDialog = builder.create();
		errorDialog.setCancelable(true);
		errorDialog.setCanceledOnTouchOutside(false);
		errorDialog.show();
	}


	/**
	 * Takes the model from the presenter, so both stay consistent for the life of the attachment.
	 */
	private void setPresenter(ControlDevice presenter)
	{
		this.presenter = presenter;
		this.model = presenter.getDevice();
	}

	private VectorDrawableCompat loadIcon(int resId)
	{
		// Loads a vector icon with the host activity's theme, as loadDrawables does.
		return VectorDrawableCompat.create( getResources(), resId, this.activity.getTheme() );
	}

	/**
	 * Asks for confirmation; OK runs DiagnosticsDialogListener with this fragment, and Cancel only
	 * closes the dialog.
	 */
	protected void showDiagnosticsDialog()
	{
		Context context = getContext();
		// dialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder( context );
		builder.setTitle(R.string.Philips_Diagnostics_DialogTitle);
		builder.setMessage(R.string.Philips_Diagnostics_DialogMsg);
		builder.setPositiveButton(R.string.Text_Ok, new DiagnosticsDialogListener(this));
		builder.setNegativeButton(R.string.Text_Cancel, null);
		// new dialog
		Dialog errorDialog = builder.create();
		errorDialog.setCancelable(true);
		errorDialog.setCanceledOnTouchOutside(false);
		errorDialog.show();
	}

	/**
	 * Closes the loading dialog first, then shows a failure toast for a null value, or opens the
	 * QR code screen with the value, the device name and the brand name.
	 */
	@Override
	public void onQRCodeLoaded(String qrValue)
	{
		this.activity.dismissLoadingDialog();
		if ( qrValue == null ) {
			ToastUtils.show( R.string.network_obtain_data_fail );
		} else {
			QRCodeActivity.start( this.activity, qrValue,
					this.model.getName(), presenter.getBrandName(), 299 );
		}
	}

	/**
	 * Refreshes pm25Values from the presenter on every app data change, so later AQI updates use
	 * the current values.
	 */
	private class Pm25DataListener implements DataChangeListener
	{

		@Override
		public void onDataChanged(DataBean data)
		{
			ArrayList<String> labelData = PhilipsControlFragment.this.presenter.getChartLabels("pm25", true);
			PhilipsControlFragment.this.pm25Values = AppUtils.toFloatList( labelData );
		}
	}

    /**
     * Renders the toolbar, the content layout and a share footer into one bitmap, saves it as a
     * PNG named after the current time and returns the path from BitmapFileUtils.save. The views
     * must already be laid out, since their current sizes set the bitmap size.
     */
    public String createShareImage(Toolbar toolbar)
    {
        Paint bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setAntiAlias(true);

        int footerHeight = getResources().getDimensionPixelSize(R.dimen.share_footer_height);
        int rootWidth = this.contentLayout.getWidth();
        // Height is toolbar plus footer plus content; with 56, 120 and 1000 pixels that gives
        // 1176.
        int rootHeight = toolbar.getHeight() + footerHeight + this.contentLayout.getHeight();
        int footerWidth = rootWidth;

        // create footer
        View footerView = AppUtils.inflate(getContext(), R.layout.share_footer_layout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(footerWidth, footerHeight);
        footerView.setLayoutParams( params );

        int widthSpec = View.MeasureSpec.makeMeasureSpec(footerWidth, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(footerHeight, View.MeasureSpec.EXACTLY);
        // The footer is never attached to a window, so it is measured and laid out by hand at
        // exact sizes before it can draw.
        footerView.measure(widthSpec, heightSpec);
        footerView.layout(0, 0, footerWidth, footerHeight);
        // create bitmap
        Bitmap bitmap = Bitmap.createBitmap(rootWidth, rootHeight, Bitmap.Config.ARGB_8888);
        // create canvas
        Canvas canvas = new Canvas(bitmap);

        // draw actionbar
        canvas.drawColor(this.activity.getThemeColor(R.attr.colorPrimary));
        // The canvas has just been filled with the theme's primary color, so the toolbar draws on
        // that background.
        toolbar.draw(canvas);

        // draw content
        canvas.save();
        canvas.translate(0, toolbar.getHeight());
        this.contentLayout.draw(canvas);

        // draw footer
        canvas.translate(0, rootHeight - footerHeight - toolbar.getHeight());
        // The second translate adds rootHeight minus footer minus toolbar, which is the content
        // height, so the footer starts at toolbar plus content; in the example that is 56 + 1000 =
        // 1056.
        footerView.draw(canvas);

        canvas.restore();

        // The file name is the current time in milliseconds with a png extension.
        String fileName = String.format("%s.png", System.currentTimeMillis());
        String filePath = BitmapFileUtils.save(fileName, bitmap);
        // The bitmap is recycled after saving and must not be used again.
        bitmap.recycle();

        return filePath;
    }

}
