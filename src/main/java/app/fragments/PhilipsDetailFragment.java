/*
 * Renders one connected air device's detail screen and turns taps into device commands. The host
 * activity supplies a DeviceControl presenter and its ControlContract device in onCreateView; the
 * bind methods then build the views once, and the listener callbacks (mainly onLost) repaint them
 * from the device's current values. Several sections come from ViewStubs that are inflated on
 * first use, so their fields stay null until then and every later access checks for null. Each
 * command marks its button as pending by writing the requested value into the button's content
 * description. The next refresh repaints that button only once the device reports the same value.
 */
package app.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Process;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.ads.DeviceControl;
import graphics.TintedDrawable;
import app.image.ImageLoader;
import app.philips.control.AirVibeControl;
import app.philips.control.ControlContract;
import app.philips.devicedisplay.DeviceDisplayHelper;
import app.util2.BitmapUtils;
import app.util2.ViewUtils;
import ads.AppEvents;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIDimWebActivity;
import com.galrilor.airindex.activity.FIWebActivity;
import com.galrilor.airindex.activity.HomeLabActivity;
import com.galrilor.airindex.activity.PhilipsAQIExplainActivity;
import com.galrilor.airindex.activity.PhilipsControlActivity;
import com.galrilor.airindex.bean.LevelDescription;
import com.galrilor.airindex.widget.AirChartView;
import com.galrilor.airindex.widget.AirMeterView;
import com.galrilor.airindex.widget.CircleProgressBar;
import com.galrilor.airindex.widget.ControlButton;
import com.galrilor.airindex.widget.FITextView;
import com.galrilor.airindex.widget.LinearProgressBar;
import com.galrilor.airindex.widget.PickerView;
import com.galrilor.airindex.widget.RadioGroup;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.bravotia.philips.model.AdviceCard;
import io.bravotia.philips.model.FilterStatus;
import io.bravotia.philips.model.PhilipsFirmware;
import io.bravotia.philips.model.PHAirReading;

import java.util.ArrayList;

/**
 * Hosted only by PhilipsControlActivity, because onAttach casts the context to it. The fragment is
 * its own listener for clicks, trend tabs, chart scrolling and presenter callbacks.
 */
public class PhilipsDetailFragment extends Fragment
        implements RadioGroup.OnCheckedPositionChangeListener,
        View.OnClickListener,
        AirChartView.OnChartSelectListener,
        DeviceControl.ControlListener {
  private App app;
  private PhilipsControlActivity activity;
  private Resources resources;
  /**
   * Taken from the host activity in onCreateView and released in onDetach; every fetch, trend load
   * and share goes through it.
   */
  private DeviceControl presenter;
  /**
   * Comes from presenter.getDevice() and is cleared in onDetach; onResult treats a null value as
   * the sign that the fragment is gone.
   */
  private ControlContract device;
  private LayoutInflater inflater;
  private ImageLoader imageLoader;
  private View rootView;
  private LinearLayout contentLayout;
  private AirMeterView meterView;
  private TextView indexText;
  private TextView standardText;
  private TextView levelDescription;
  private ImageView infoIcon;
  private FITextView nameText;
  private GradientDrawable indexBackground;
  private TextView connectText;

  // reading section
  private View readingSection;
  private GridLayout readingLayout;
  private View trendsView;
  private View trendsProgressBar;
  private TextView chartHint;
  private TextView chartValue;
  private AirChartView trendsChart;
  private RadioGroup pollutantRadios;
  /**
   * Stays null until a pm25 history arrives from the presenter; while it is null, updateIndex
   * draws the raw index on a 0..500 scale instead of a fraction.
   */
  private ArrayList<Float> pm25History;
  /**
   * Caches the theme text colour for trend tabs; zero means it has not been resolved yet, so
   * createPollutantRadio looks it up on first use.
   */
  private int tabTextColor = 0;

  // control section
  private View controlSection;
  /**
   * Inflated from the layout that device.getLayoutRes() picks, so any of the button fields below
   * can be null for a given model.
   */
  private ViewGroup controlLayout;

  private ToggleButton powerButton = null; // power button
  private ToggleButton lightButton;
  private ControlButton timerButton;
  private TextView functionButton;
  private ControlButton humidityButton;
  private ToggleButton childLockButton;
  private ControlButton brightnessButton;
  private ControlButton autoButton;
  private ControlButton dayButton;
  private ControlButton nightButton;
  private ControlButton fanSpeedButton;
  /**
   * Repaints the power toggle only when no power command is pending, that is when its content
   * description is null or equals device.getPowerState(). Returns false while a command is still
   * in flight, and refreshControls then leaves every other control untouched.
   */
  private boolean updatePower(boolean on) {
    if (powerButton == null) return false;
    String state = device.getPowerState();
    if (!clearDescriptionIfString(powerButton, state)) return false;
    powerButton.setChecked(on);
    enableTextView(powerButton);
    return true;
  }

  private View adviceSection;
  private LinearLayout healthAdviceLayout;
  private View filterSection;
  private LinearLayout filterLayout;

  private View firmwareSection;
  private View deviceFirmwareView; // init in showDeviceFirmware(), viewstub.inflate
  private TextView deviceFirmwareCurrent;
  private TextView deviceFirmwareLatest;
  private TextView deviceFirmwareNote;
  private View wifiFirmwareView; // init in showWifiFirmware()
  private TextView wifiFirmwareCurrent;
  private TextView wifiFirmwareLatest;
  private TextView wifiFirmwareNote;

  // connection exception section
  private View diagnosticsSection;
  private View diagnosticsLayout; // init in showDiagnosticsSection
  private View exceptionLayout;
  private View filterErrorLayout;

  // timer dialog
  private BottomSheetDialog timerDialog; // init in showTimerDialog
  private View timerCancelButton;
  private View timerSaveButton;
  private PickerView timerPicker;

  private View brandLayout;
  private ImageView brandIcon;
  private ImageView applianceCover;
  private TextView brandNameText;
  private TextView explainButton;
  private TextView homelabButton;
  private TextView supportButton;

  // drawable
  private VectorDrawableCompat arrowRightThemeDrawable;
  /**
   * Built once in loadDrawables and shared by many views; onDetach drops them.
   */
  private VectorDrawableCompat arrowRightDrawable;
  private VectorDrawableCompat standardsDrawable;
  private VectorDrawableCompat manualDrawable;
  private VectorDrawableCompat cautionDrawable;
  private TextView filterInstructionButton; // init in bindFilters()

  /**
   * Resolves the app singleton, the host activity and the image loader before onCreateView needs
   * them.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    app = App.Companion.getInstance();
    activity = (PhilipsControlActivity) context;
    resources = getResources();
    imageLoader = ImageLoader.getInstance();
  }

  /**
   * Detaches every click, context-menu and chart listener, releases the presenter and drops view
   * and device references. A pending onResult then sees a null device and returns.
   */
  @Override
  public void onDetach() {
    super.onDetach();
    if (healthAdviceLayout != null) unbindChildren(healthAdviceLayout);
    if (readingLayout != null) unbindChildren(readingLayout);
    if (filterLayout != null) unbindChildren(filterLayout);
    // unbind the control layout children click
    int count = controlLayout.getChildCount();
    View child;
    for (int i = 0; i < count; i++) {
      child = controlLayout.getChildAt(i);
      child.setOnClickListener(null);
      switch (child.getId()) {
        case R.id.philips_control_auto_btn_id:
        case R.id.philips_control_day_btn_id:
        case R.id.philips_control_night_btn_id:
        case R.id.philips_control_fanspeed_btn_id:
        case R.id.philips_control_humidity_btn_id:
        case R.id.philips_control_function_btn_id:
        case R.id.philips_control_light_brightness_btn_id:
          unregisterForContextMenu(child);
          break;
      }
    }

    infoIcon.setOnClickListener(null);
    meterView.setOnClickListener(null);
    if (wifiFirmwareNote != null) wifiFirmwareNote.setOnClickListener(null);
    if (deviceFirmwareNote != null) deviceFirmwareNote.setOnClickListener(null);
    if (diagnosticsLayout != null) diagnosticsLayout.setOnClickListener(null);
    if (exceptionLayout != null) exceptionLayout.setOnClickListener(null);
    if (filterInstructionButton != null) filterInstructionButton.setOnClickListener(null);
    if (filterErrorLayout != null) filterErrorLayout.setOnClickListener(null);
    if (timerCancelButton != null) timerCancelButton.setOnClickListener(null);
    if (timerSaveButton != null) timerSaveButton.setOnClickListener(null);
    if (explainButton != null) explainButton.setOnClickListener(null);
    if (homelabButton != null) homelabButton.setOnClickListener(null);
    if (supportButton != null) supportButton.setOnClickListener(null);
    if (brandLayout != null) brandLayout.setOnClickListener(null);
    if (pollutantRadios != null) pollutantRadios.setOnCheckedChangeListener(null);
    if (trendsChart != null) trendsChart.setScrollListener(null);

    if (presenter != null) presenter.release();
    arrowRightThemeDrawable = null;
    arrowRightDrawable = null;
    standardsDrawable = null;
    manualDrawable = null;
    cautionDrawable = null;

    app = null;
    activity = null;
    imageLoader = null;
    device = null;
    inflater = null;
    rootView = null;
    indexBackground = null;
  }

  /**
   * Routes every click by view id; the data each action needs travels on the view itself, as a tag
   * or content description set when it was bound.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.detailsPollutant_layout_id:
        // The reading cell's content description holds the reading's detailKey, set in
        // createReadingView.
        CharSequence cd = v.getContentDescription();
        openReadingDetail(cd);
        break;
      case R.id.philips_detail_info_id:
      case R.id.philips_detail_meter_id:
        // Both the info icon and the meter open the key that updateMeter stored on the info icon
        // for the reading it shows.
        CharSequence key = infoIcon.getContentDescription();
        openReadingDetail(key);
        break;
      case R.id.health_advice_layout_id:
        AdviceCard card = (AdviceCard) v.getTag();
        if (card != null) FIDimWebActivity.launchAdvice(activity, card);
        break;
      // Toggle and timer buttons act directly; the multi-choice buttons below open the context
      // menu built in onCreateContextMenu.
      case R.id.philips_control_power_btn_id:
        togglePower();
        break;
      case R.id.philips_control_childlock_btn_id:
        toggleChildLock();
        break;
      case R.id.philips_control_light_btn_id:
        toggleLight();
        break;
      case R.id.philips_control_light_brightness_btn_id:
      case R.id.philips_control_function_btn_id:
      case R.id.philips_control_humidity_btn_id:
      case R.id.philips_control_auto_btn_id:
      case R.id.philips_control_day_btn_id:
      case R.id.philips_control_night_btn_id:
      case R.id.philips_control_fanspeed_btn_id:
        v.showContextMenu();
        break;
      case R.id.philips_control_timer_btn_id:
        showTimerDialog();
        break;
      case R.id.philipsTimer_cancel_id:
        // Cancel puts the picker back to position 0 so the next open starts at the first entry.
        timerPicker.setSelectedItemPosition(0);
        timerDialog.dismiss();
        break;
      case R.id.philipsTimer_save_id:
        // The picker position is passed straight through: position 0 is the off entry and position
        // n is the n-hour entry built in showTimerDialog.
        setTimer(timerPicker.getCurrentItemPosition());
        timerPicker.setSelectedItemPosition(0);
        timerDialog.dismiss();
        break;
      case R.id.diagnostics_layout_id:
        showDiagnosticsDialog();
        AppEvents.trackPhilipsFixRemote();
        break;
      case R.id.filter_error_layout_id:
        showFilterErrorDialog();
        break;
      case R.id.connect_exception_layout_id:
        // The support URL comes from the presenter each time, so it reflects the presenter's
        // current data.
        FIWebActivity.launcher.start(activity, presenter.getSupportUrl(), null, true);
        break;
      case R.id.philips_detail_filter_instruction_btn: {
        FIDimWebActivity.launch(activity, presenter.getFilterUrl(), false);
      }
        break;
      case R.id.philips_detail_explain_btn_id:
        PhilipsAQIExplainActivity.Companion.start(activity);
        AppEvents.trackPhilipsAqiExplained();
        break;
      case R.id.philips_detail_homelab_btn:
        // The tag holds the URL stored in bindSupportButtons; the button is only clickable when
        // that URL was non-empty.
        HomeLabActivity.Launcher.start(this, v.getTag().toString());
        AppEvents.trackPhilipsHomelab();
        break;
      case R.id.philips_detail_support_btn_id:
        presenter.shareContact(activity);
        break;
      case R.id.philips_detail_brand_layout_id:
        presenter.shareDeviceId(activity);
        break;
      case R.id.philips_purifier_filter_btn:
        // The help text placed in the content description by bindFilters is handed to the
        // presenter to share.
        CharSequence desc = v.getContentDescription();
        presenter.shareText(activity, desc);
        break;
      case R.id.philips_firmware_note:
        // The tag is the firmware note URL set by bindWifiFirmware or bindDeviceFirmware.
        String url = (String) v.getTag();
        ViewUtils.openUrl(getContext(), url);
        break;
    }
  }

  /**
   * Each tab's tag is its reading's trendKey, so switching tabs reloads the trend for that
   * pollutant.
   */
  @Override
  public void onCheckedPositionChanged(RadioGroup group, int position) {
    String key = group.getChildAt(position).getTag().toString();
    loadTrend(key);
  }

  /**
   * Translates the chosen menu item into one command with its code and label resource; the setter
   * both marks the button pending and sends the command.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // function code
      case R.id.philips_function_ph:
        setFunction("PH");
        break;
      case R.id.philips_function_purifier:
        setFunction("P");
        break;
      // humidity
      case R.id.philips_humidity_40:
        setHumidity(40, getString(R.string.Philips_Humidity40));
        break;
      case R.id.philips_humidity_50:
        setHumidity(50, getString(R.string.Philips_Humidity50));
        break;
      case R.id.philips_humidity_60:
        setHumidity(60, getString(R.string.Philips_Humidity60));
        break;
      case R.id.philips_humidity_70:
        setHumidity(70, getString(R.string.Philips_HumidityMax));
        break;
      // Auto
      case R.id.philipsMode_pollution_id:
        // The pollution, bacteria, formaldehyde, allergy and general-auto labels come from the
        // device, so their text can differ by model.
        int textId = device.getModeTitleRes();
        setMode("P", textId);
        break;
      case R.id.philipsMode_bacteria_id:
        textId = device.getBacteriaModeRes();
        setMode("B", textId);
        break;
      case R.id.philipsMode_formaldehyde_id:
        textId = device.getFilterCount();
        setMode("F", textId);
        break;
      case R.id.philipsMode_allergy_id:
        textId = device.getAllergenModeRes();
        setMode("A", textId);
        break;
      case R.id.philipsMode_turbo_id:
        setMode("T", R.string.Philips_ModeTurbo);
        break;
      case R.id.philipsMode_gentle_id:
        setMode("GT", R.string.Philips_ModeGentle);
        break;
      case R.id.philipsMode_auto_general_id:
        textId = device.getAutoModeRes();
        setMode("AG", textId);
        break;
      case R.id.philipsMode_sleep_id:
        setMode("S", R.string.Philips_ModeSleep);
        break;
      case R.id.philipsMode_allergy_sleep_id:
        setMode("AS", R.string.Philips_ModeAllergySleep);
        break;
      case R.id.philipsMode_speed1_id:
        setSpeedMode("1", R.string.fan_speed_1);
        break;
      case R.id.philipsMode_speed2_id:
        setSpeedMode("2", R.string.fan_speed_2);
        break;
      case R.id.philipsMode_night_sense_id:
        setMode("N", R.string.Philips_ModeNightSense);
        break;
      // speed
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
        setFanSpeed("t", R.string.PA_Turbo);
        break;
      case R.id.philipsSpeed_smart_id:
        setFanSpeed("a", R.string.PA_Auto);
        break;
      case R.id.philipsSpeed_sleep_id:
        // Sleep and silent both send "s" and differ only in the label shown.
        setFanSpeed("s", R.string.Philips_SpeedSleep);
        break;
      case R.id.philipsSpeed_silent_id:
        setFanSpeed("s", R.string.PA_Silent);
        break;
      // brightness
      case R.id.philipsLight_brightness0_id:
        // The value is a percentage that updateBrightnessButton later maps to background alpha.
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
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // Menu resources differ per button; the auto, day, night and fan-speed menus are picked by the
    // device so items match its model.
    int menuRes = 0;
    MenuItem item;
    switch (v.getId()) {
      // function code
      case R.id.philips_control_function_btn_id:
        menuRes = R.menu.menu_philips_mario_function;
        // menu header
        activity.getMenuInflater().inflate(menuRes, menu);
        menu.setHeaderTitle(R.string.Philips_FunctionTitle);
        break;
      // function mario humidity
      case R.id.philips_control_humidity_btn_id:
        menuRes = R.menu.menu_philips_mario_humidity;
        activity.getMenuInflater().inflate(menuRes, menu);
        break;
      case R.id.philips_control_auto_btn_id:
        // After inflating, two items are retitled with device strings when the menu contains them.
        menuRes = device.getModeMenuRes();
        activity.getMenuInflater().inflate(menuRes, menu);
        item = menu.findItem(R.id.philipsMode_pollution_id);
        if (item != null) item.setTitle(device.getModeTitleRes());
        item = menu.findItem(R.id.philipsMode_formaldehyde_id);
        if (item != null) item.setTitle(device.getFilterCount());
        break;
      case R.id.philips_control_day_btn_id:
        menuRes = device.getFanSpeedCount();
        activity.getMenuInflater().inflate(menuRes, menu);
        break;
      case R.id.philips_control_night_btn_id:
        menuRes = device.getSensorCount();
        activity.getMenuInflater().inflate(menuRes, menu);
        break;
      case R.id.philips_control_fanspeed_btn_id:
        menuRes = device.getSpeedMenuRes();
        activity.getMenuInflater().inflate(menuRes, menu);
        break;
      case R.id.philips_control_light_brightness_btn_id:
        menuRes = R.menu.menu_philips_comfort_light;
        activity.getMenuInflater().inflate(menuRes, menu);
        break;
    }
    super.onCreateContextMenu(menu, v, menuInfo);
  }

  /**
   * Binding order matters: loadDrawables supplies icons used by later binders, bindMeter sets the
   * name and meter views, and bindReadings must run before bindSupportButtons checks a trend tab.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.inflater = inflater;
    this.presenter = activity.getDeviceControl();
    this.device = presenter.getDevice();
    rootView = inflater.inflate(R.layout.fragment_philips_detail, container, false);

    loadDrawables();
    bindMeter();
    bindControls();
    bindReadings();
    bindHealthAdvice();
    bindFilters();
    bindBrand();
    return rootView;
  }

  /**
   * Runs after all views exist, so the listener set here can safely trigger repaints. The screen
   * is drawn immediately only for a connected, available device; otherwise it waits for a
   * presenter callback.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    presenter.setListener(this);
    bindSupportButtons();
    // An incompatible device still gets a full repaint, with the diagnostics card shown above it.
    if (device.isConnected()) {
      if (device.isAvailable()) {
        if (!device.isCompatible()) showDiagnosticsSection();
        onLost();
      }
    }
  }

  /**
   * Renders the toolbar, the scrolled content and a freshly inflated footer into one PNG in the
   * cache and returns the saved path.
   */
  public String captureShareImage(Toolbar toolbar) {
    Canvas canvas;
    Paint paint = new Paint();
    paint.setFilterBitmap(true);
    paint.setAntiAlias(true);
    int footerHeight = resources.getDimensionPixelSize(R.dimen.share_footer_height);
    int width = contentLayout.getWidth();
    int toolbarHeight = toolbar.getHeight();
    // Total height stacks the three parts; for example toolbar 150, content 2000 and footer 200
    // give 2350 pixels.
    int height = toolbarHeight + contentLayout.getHeight() + footerHeight;
    // footer view
    View footerView = ViewUtils.inflateLayout(getContext(), R.layout.share_footer_layout);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, footerHeight);
    footerView.setLayoutParams(params);
    int w = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
    int h = View.MeasureSpec.makeMeasureSpec(footerHeight, View.MeasureSpec.EXACTLY);
    // The footer is never attached to a window, so it must be measured and laid out by hand before
    // it can draw at the right size.
    footerView.measure(w, h);
    footerView.layout(0, 0, width, footerHeight);
    // bitmap
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    canvas = new Canvas(bitmap);
    int themeColor = activity.getThemeColor(com.obmevia.zmtfeeds.R.attr.colorPrimary);
    // The primary theme colour fills the bitmap first so any area the views leave transparent is
    // not left empty.
    canvas.drawColor(themeColor);
    // toolbar
    toolbar.draw(canvas);
    // content
    canvas.save();
    // The content is drawn below the toolbar by shifting the canvas instead of moving the view.
    canvas.translate(0, toolbarHeight);
    contentLayout.draw(canvas);
    // footer layout
    float y = height - footerHeight - toolbarHeight;
    canvas.translate(0, y);
    footerView.draw(canvas);
    canvas.restore();
    // bitmap file
    String fileName = String.format("%s.png", System.currentTimeMillis());
    String outPath = BitmapUtils.saveBitmapToCache(bitmap, fileName);
    // The pixels are already written to the cache file, so the bitmap memory is freed before
    // returning the path.
    bitmap.recycle();
    return outPath;
  }

  @Override
  public void onTimeout() {
    // The exception stub is inflated by setVisibility, and a ViewStub inflates only once. A
    // non-null exceptionLayout is therefore only shown again.
    if (exceptionLayout != null) {
      exceptionLayout.setVisibility(View.VISIBLE);
      ViewUtils.setViewVisibility(diagnosticsSection, View.VISIBLE);
      return;
    }
    // show diagnostics section
    diagnosticsSection = rootView.findViewById(R.id.philips_detail_diagnostics_section);
    diagnosticsSection.setVisibility(View.VISIBLE);
    // show connect exception layout
    ViewStub exceptionStub = (ViewStub) rootView.findViewById(R.id.philips_detail_exception_viewstub);
    // Making the stub visible replaces it with its layout, after which the inflated views are
    // found by id in the root view.
    exceptionStub.setVisibility(View.VISIBLE);
    exceptionLayout = rootView.findViewById(R.id.connect_exception_layout_id);
    exceptionLayout.setOnClickListener(this);
    ImageView stateBtn = (ImageView) exceptionLayout.findViewById(R.id.connect_exception_icon_id);
    stateBtn.setImageDrawable(cautionDrawable);
  }

  /**
   * Called when the presenter's fetch completes. It caches the pm25 history for the meter scale,
   * then reloads the trend for the tab already checked or selects the first tab.
   */
  @Override
  public void onFetched() {
    pm25History = ViewUtils.toFloatList(presenter.getFilters("pm25"));
    RadioButton radio = pollutantRadios.getCheckedRadioButton();
    if (radio != null) {
      Object tag = radio.getTag();
      if (tag != null) {
        loadTrend(tag.toString());
        return;
      }
    }
    pollutantRadios.check(0);
  }

  @Override
  public void onValueSelected(String value, float left) {
    chartValue.setTranslationX(left);
    chartValue.setText(value);
  }

  @Override
  public void onResult(
          int error,
          String key,
          ArrayList<LevelDescription> trends) {
    // device is null after onDetach, so late results are dropped. An error, or empty trends on a
    // device that has no trends or is not ready, shows neither the chart nor the hint.
    if (device == null) return;
    if (error != 0) {
      // nothing to draw
    } else if (ViewUtils.isEmpty(trends)) {
      if (device.isAvailableOffline() && device.isCompatible()) ViewUtils.setViewVisibility(chartHint, View.VISIBLE);
    } else {
      ViewUtils.setViewVisibility(chartValue, View.VISIBLE);
      ViewUtils.setViewVisibility(trendsChart, View.VISIBLE);
      // X-axis labels come from the presenter for the same key the trend was loaded for.
      ArrayList<String> xLabels = presenter.getLevelItems(key);
      RadioButton button = pollutantRadios.getCheckedRadioButton();
      // The checked tab's text, which is the reading name, is passed to the chart as its unit
      // label.
      String unit = button.getText().toString();
      trendsChart.setDayData(trends, xLabels, unit);
    }
    // Every outcome ends the loading state that loadTrend started, so the tabs accept input again
    // even after an error.
    ViewUtils.setViewVisibility(trendsProgressBar, View.GONE);
    pollutantRadios.setEnabled(true);
  }

  /**
   * Keeps the activity title and the header in step with a rename; the model id line is refreshed
   * with it.
   */
  @Override
  public void onNameChanged(String name) {
    getActivity().setTitle(name);
    nameText.setTopText(name);
    nameText.setText(device.getDisplayModelId());
  }

  /**
   * Clears the meter, drops its colour to transparent, and switches every section to the
   * connecting state.
   */
  @Override
  public void onDisconnected() {
    indexText.setText(null);
    levelDescription.setText(null);
    indexBackground.setColor(Color.TRANSPARENT);
    meterView.setValueAnimatedVisible(0, Color.TRANSPARENT, false);
    showConnecting();
  }

  /**
   * Full repaint from the device's current values. An offline device instead shows the
   * disconnected state with the offline text in place of the connecting text.
   */
  @Override
  public void onLost() {
    hideDiagnostics();
    // onDisconnected sets the connecting text, so the offline text must be set after it to take
    // effect.
    if (device.isOffline()) {
      onDisconnected();
      connectText.setText(R.string.Philips_ApplianceOffline);
      return;
    }
    updateMeter();
    bindWifiFirmware();
    bindDeviceFirmware();
    updateReadings();
    refreshControls();
    updateHealthAdvice();
    updateFilters();

    // Sections are made visible after their data is filled, so they first appear with current
    // values.
    showDetailSections();
    // On CO2 devices the connect line shows the CO2 level, or a dash from the helper; other
    // devices hide it.
    if (device.isCo2Type()) {
      connectText.setText(DeviceDisplayHelper.formatLevelOrDash(device.getCo2Level()));
      ViewUtils.setViewVisibility(connectText, View.VISIBLE);
    } else ViewUtils.setViewVisibility(connectText, View.GONE);
  }

  /**
   * Rechecks compatibility and reloads the appliance picture, whose URL may change with the state.
   */
  @Override
  public void onStateChanged() {
    if (!device.isCompatible()) showDiagnosticsSection();
    // update appliance image
    imageLoader.display(applianceCover, device.getIconUrl());
  }

  /**
   * Shows the Wi-Fi firmware card only when the device reports an update; nothing is shown when
   * the info is null.
   */
  private void bindWifiFirmware() {
    PhilipsFirmware info = device.getFirmwareUpdateInfo();
    if (info == null) return;
    showWifiFirmware();
    // current wifi version
    String text = getString(R.string.Appliance_OTACurrentWiFiVersion);
    // Produces "label: version" from the current-version string and the device's Wi-Fi version.
    text = String.format("%s: %s", text, device.getWifiVersion());
    wifiFirmwareCurrent.setText(text);
    // available version
    text = getString(R.string.Appliance_OTAVersionAvailable, info.version);
    wifiFirmwareLatest.setText(text);
    wifiFirmwareNote.setText(info.note);
    wifiFirmwareNote.setTag(info.noteUrl);
    wifiFirmwareNote.setOnClickListener(this);
  }

  /**
   * Same as bindWifiFirmware but for the device firmware, using its own stub and fields.
   */
  private void bindDeviceFirmware() {
    PhilipsFirmware info = device.getFirmwareUpdate();
    if (info == null) return;
    showDeviceFirmware();
    // device version
    String text = getString(R.string.Appliance_OTACurrentDeviceVersion);
    text = String.format("%s: %s", text, device.getVersion());
    deviceFirmwareCurrent.setText(text);
    // available version
    text = getString(R.string.Appliance_OTAVersionAvailable, info.version);
    deviceFirmwareLatest.setText(text);
    deviceFirmwareNote.setText(info.note);
    deviceFirmwareNote.setTag(info.noteUrl);
    deviceFirmwareNote.setOnClickListener(this);
  }

  /**
   * Asks before restarting: OK switches region and kills the process, Cancel just closes the
   * dialog.
   */
  private void showDiagnosticsDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle(R.string.Philips_Diagnostics_DialogTitle);
    builder.setMessage(R.string.Philips_Diagnostics_DialogMsg);
    builder.setPositiveButton(R.string.Common_OK,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                restartAppForRegion();
              }
            });
    builder.setNegativeButton(R.string.Common_Cancel, null);
    Dialog dialog = builder.create();
    dialog.setCancelable(true);
    // Back still cancels the dialog, but a tap outside does not, so a stray touch cannot dismiss
    // it.
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }

  /**
   * Reveals the data sections after a connect. The control section's visibility serves as the flag
   * that this has already been done.
   */
  private void showDetailSections() {
    if (controlSection.getVisibility() == View.VISIBLE) return;
    ViewUtils.setViewVisibility(readingSection, View.VISIBLE);
    ViewUtils.setViewVisibility(readingLayout, View.VISIBLE);
    ViewUtils.setViewVisibility(filterInstructionButton, View.VISIBLE);
    // meter
    infoIcon.setVisibility(View.VISIBLE);
    meterView.setVisibility(View.VISIBLE);
    indexText.setVisibility(View.VISIBLE);
    standardText.setVisibility(View.VISIBLE);
    levelDescription.setVisibility(View.VISIBLE);
    // control
    controlSection.setVisibility(View.VISIBLE);
    controlLayout.setVisibility(View.VISIBLE);
    // health advice
    adviceSection.setVisibility(View.VISIBLE);
    healthAdviceLayout.setVisibility(View.VISIBLE);
    // trends
    trendsView.setVisibility(View.VISIBLE);
  }

  /**
   * Hides every data section and shows the connecting text. Its null-tolerant helper calls cover
   * sections whose stubs were never inflated.
   */
  private void showConnecting() {
    // hide meter
    ViewUtils.setViewVisibility(infoIcon, View.GONE);
    ViewUtils.setViewVisibility(meterView, View.GONE);
    ViewUtils.setViewVisibility(indexText, View.GONE);
    ViewUtils.setViewVisibility(standardText, View.GONE);
    ViewUtils.setViewVisibility(levelDescription, View.GONE);
    // hide firmware
    ViewUtils.setViewVisibility(firmwareSection, View.GONE);
    ViewUtils.setViewVisibility(wifiFirmwareView, View.GONE);
    ViewUtils.setViewVisibility(deviceFirmwareView, View.GONE);
    // hide reading data
    ViewUtils.setViewVisibility(readingSection, View.GONE);
    ViewUtils.setViewVisibility(readingLayout, View.GONE);

    // hide control
    ViewUtils.setViewVisibility(controlSection, View.GONE);
    ViewUtils.setViewVisibility(controlLayout, View.GONE);
    // hide health advice
    ViewUtils.setViewVisibility(adviceSection, View.GONE);
    ViewUtils.setViewVisibility(healthAdviceLayout, View.GONE);
    // hide filter instructions
    ViewUtils.setViewVisibility(filterSection, View.GONE);
    ViewUtils.setViewVisibility(filterLayout, View.GONE);
    ViewUtils.setViewVisibility(filterInstructionButton, View.GONE);
    // hide trends
    ViewUtils.setViewVisibility(trendsView, View.GONE);

    // show connecting text
    connectText.setText(R.string.connecting);
    ViewUtils.setViewVisibility(connectText, View.VISIBLE);
  }

  /**
   * Acts only while the connection exception card is showing, and then hides the whole diagnostics
   * section with it.
   */
  private void hideDiagnostics() {
    // hide connect exception layout
    if (exceptionLayout == null || exceptionLayout.getVisibility() != View.VISIBLE) return;
    exceptionLayout.setVisibility(View.GONE);
    // hide diagnostics section
    ViewUtils.setViewVisibility(diagnosticsSection, View.GONE);
  }

  /**
   * The first call inflates the device firmware stub and caches its text views; later calls only
   * show the views again, because a ViewStub can inflate once.
   */
  private void showDeviceFirmware() {
    if (deviceFirmwareView == null) {
      firmwareSection = rootView.findViewById(R.id.philips_detail_firmware_section);
      firmwareSection.setVisibility(View.VISIBLE);
      ViewStub stub = (ViewStub) rootView.findViewById(R.id.philips_detail_device_firmware);
      deviceFirmwareView = stub.inflate();
      deviceFirmwareCurrent = (TextView) deviceFirmwareView.findViewById(R.id.philips_firmware_current_version);
      deviceFirmwareLatest = (TextView) deviceFirmwareView.findViewById(R.id.philips_firmware_last_version);
      deviceFirmwareNote = (TextView) deviceFirmwareView.findViewById(R.id.philips_firmware_note);
      deviceFirmwareNote.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowRightDrawable, null);
    } else {
      firmwareSection.setVisibility(View.VISIBLE);
      deviceFirmwareView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Mirrors showDeviceFirmware for the Wi-Fi card; both share one firmware section.
   */
  private void showWifiFirmware() {
    if (wifiFirmwareView == null) {
      firmwareSection = rootView.findViewById(R.id.philips_detail_firmware_section);
      firmwareSection.setVisibility(View.VISIBLE);
      ViewStub stub = (ViewStub) rootView.findViewById(R.id.philips_detail_wifi_firmware);
      wifiFirmwareView = stub.inflate();
      wifiFirmwareCurrent = (TextView) wifiFirmwareView.findViewById(R.id.philips_firmware_current_version);
      wifiFirmwareLatest = (TextView) wifiFirmwareView.findViewById(R.id.philips_firmware_last_version);
      wifiFirmwareNote = (TextView) wifiFirmwareView.findViewById(R.id.philips_firmware_note);
      wifiFirmwareNote.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowRightDrawable, null);
    } else {
      firmwareSection.setVisibility(View.VISIBLE);
      wifiFirmwareView.setVisibility(View.VISIBLE);
    }
  }

  ///////////////////////////////load base////////////////////////////////

  private void loadDrawables() {
    // Creates every vector icon against the activity theme. Most get fixed tints from colours or
    // theme attributes, so their look follows the current theme.
    Resources.Theme theme = activity.getTheme();
    arrowRightThemeDrawable = VectorDrawableCompat.create(resources, R.drawable.arrow_right_theme, theme);
    arrowRightDrawable = VectorDrawableCompat.create(resources, R.drawable.arrow_right, theme);
    arrowRightDrawable.setTint(resources.getColor(R.color.philips_blue));
    standardsDrawable = VectorDrawableCompat.create(resources, R.drawable.philips_standards, theme);
    standardsDrawable.setTint(activity.getThemeColor(R.attr.colorActionIconTint));
    manualDrawable = VectorDrawableCompat.create(resources, R.drawable.philips_manual, theme);
    manualDrawable.setTint(activity.getThemeColor(R.attr.colorActionIconTint));
    cautionDrawable = VectorDrawableCompat.create(resources, R.drawable.device_circle_caution, theme);
    cautionDrawable.setTint(activity.getThemeColor(R.attr.colorActionIconTint));
  }

  private void bindMeter() {
    // all childs
    contentLayout = (LinearLayout) rootView.findViewById(R.id.philips_detail_content_layout_id);
    // meter
    meterView = (AirMeterView) rootView.findViewById(R.id.philips_detail_meter_id);
    indexText = (TextView) rootView.findViewById(R.id.philips_detail_index_id);
    standardText = (TextView) rootView.findViewById(R.id.philips_detail_standard_id);
    levelDescription = (TextView) rootView.findViewById(R.id.philips_detail_level_description_id);
    applianceCover = (ImageView) rootView.findViewById(R.id.philips_detail_appliance_cover);
    connectText = (TextView) rootView.findViewById(R.id.philips_detail_connect_id);
    // info icon and click
    infoIcon = (ImageView) rootView.findViewById(R.id.philips_detail_info_id);
    // name
    nameText = (FITextView) rootView.findViewById(R.id.philips_detail_name_id);
    // background of the level description
    indexBackground = (GradientDrawable) levelDescription.getBackground();
    nameText.setTopText(device.getName());
    nameText.setText(device.getDisplayModelId());

    // CO2 devices centre the standard label vertically on the meter and leave the meter and info
    // icon without click handlers.
    if (device.isCo2Type()) {
      ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) standardText.getLayoutParams();
      params.topToTop = R.id.philips_detail_meter_id;
      params.bottomToBottom = R.id.philips_detail_meter_id;
    } else {
      // Dark mode, or theme mode 2, uses the info icon as it is; otherwise a gray-tinted copy is
      // used.
      if (app.isDarkMode() || app.getThemeMode() == 2) {
        infoIcon.setImageResource(R.drawable.detail_info);
      } else {
        Drawable drawable = new TintedDrawable(resources, R.drawable.detail_info, resources.getColor(R.color.gray));
        infoIcon.setImageDrawable(drawable);
      }
      infoIcon.setOnClickListener(this);
      meterView.setOnClickListener(this);
    }
  }

  /**
   * Reading cells are created only when the device has readings, leaving readingSection and
   * readingLayout null otherwise. The trends block is always inflated.
   */
  private void bindReadings() {
    ArrayList<PHAirReading> readings = device.getReadings();
    if (!ViewUtils.isEmpty(readings)) {
      // reading section
      readingSection = rootView.findViewById(R.id.philips_detail_reading_section_id);
      readingLayout = (GridLayout) rootView.findViewById(R.id.philips_detail_reading_layout_id);
      // One cell per reading, in list order; updateReadings relies on that order to pair cells
      // with values.
      for (PHAirReading reading : readings) readingLayout.addView(createReadingView(reading));
    }

    // trends
    ViewStub stub = (ViewStub) rootView.findViewById(R.id.philips_detail_trends_viewstub);
    trendsView = stub.inflate();
    trendsProgressBar = trendsView.findViewById(R.id.trends_progress_bar_id);
    chartHint = (TextView) rootView.findViewById(R.id.trends_chart_hint_id);
    chartValue = (TextView) rootView.findViewById(R.id.trends_chart_value_id);
    trendsChart = (AirChartView) trendsView.findViewById(R.id.trends_chart_view_id);
    pollutantRadios = (RadioGroup) trendsView.findViewById(R.id.trends_pollutant_radios_id);
    pollutantRadios.setOnCheckedChangeListener(this);
    trendsChart.setScrollListener(this);
    // Each trend reading becomes a tab whose tag is its trend key.
    ArrayList<PHAirReading> trendReadings = device.getTrendReadings();
    for (PHAirReading r : trendReadings) pollutantRadios.addView(createPollutantRadio(r));
    // Trends stay hidden until showDetailSections reveals them after a successful connect.
    trendsView.setVisibility(View.GONE);
  }

  /**
   * Builds one card per comfort card with icon, title and a click that opens the advice.
   * Description text and colour are filled later by updateHealthAdvice in the same order.
   */
  private void bindHealthAdvice() {
    adviceSection = rootView.findViewById(R.id.philips_detail_advice_section_id);
    healthAdviceLayout = (LinearLayout) rootView.findViewById(R.id.philips_detail_health_advice_layout);
    ArrayList<AdviceCard> adviceCards = device.getComfortCards();
    for (AdviceCard card : adviceCards) {
      View cardView = inflater.inflate(R.layout.health_advice_layout, healthAdviceLayout, false);
      ImageView badgeView = (ImageView) cardView.findViewById(R.id.health_advice_icon_id);
      TextView messageView = (TextView) cardView.findViewById(R.id.health_advice_title_id);
      badgeView.setImageResource(card.iconRes);
      messageView.setText(card.title);
      cardView.setTag(card);
      cardView.setOnClickListener(this);
      healthAdviceLayout.addView(cardView);
    }
  }

  /**
   * Inflates the device's own control layout into the stub and looks up every known button.
   * Missing ids give null fields, and every later use checks for that.
   */
  private void bindControls() {
    // control
    controlSection = rootView.findViewById(R.id.philips_detail_control_section_id);
    ViewStub stub = (ViewStub) rootView.findViewById(R.id.philips_detail_control_viewstub);
    // The layout resource must be set before inflate, because inflate uses whatever resource the
    // stub holds at that moment.
    stub.setLayoutResource(device.getLayoutRes());
    stub.inflate();
    controlLayout = (ViewGroup) rootView.findViewById(R.id.philips_control_layout_id);
    powerButton = (ToggleButton) controlLayout.findViewById(R.id.philips_control_power_btn_id);
    childLockButton = (ToggleButton) controlLayout.findViewById(R.id.philips_control_childlock_btn_id);
    autoButton = (ControlButton) controlLayout.findViewById(R.id.philips_control_auto_btn_id);
    dayButton = (ControlButton) controlLayout.findViewById(R.id.philips_control_day_btn_id);
    nightButton = (ControlButton) controlLayout.findViewById(R.id.philips_control_night_btn_id);
    fanSpeedButton = (ControlButton) controlLayout.findViewById(R.id.philips_control_fanspeed_btn_id);
    // function and manual level
    humidityButton = (ControlButton) controlLayout.findViewById(R.id.philips_control_humidity_btn_id);
    brightnessButton = (ControlButton) controlLayout.findViewById(R.id.philips_control_light_brightness_btn_id);
    lightButton = (ToggleButton) controlLayout.findViewById(R.id.philips_control_light_btn_id);
    functionButton = (TextView) controlLayout.findViewById(R.id.philips_control_function_btn_id);
    timerButton = (ControlButton) controlLayout.findViewById(R.id.philips_control_timer_btn_id);
    // power
    if (powerButton != null) {
      // Toggle buttons get two-line labels, the control name over an On/Off state, built by
      // createOnLabel and createOffLabel.
      powerButton.setOnClickListener(this);
      String text = getString(R.string.Philips_Power);
      powerButton.setTextOn(createOnLabel(text));
      powerButton.setTextOff(createOffLabel(text));
    }
    // child lock
    if (childLockButton != null) {
      childLockButton.setOnClickListener(this);
      String text = getString(R.string.Philips_Lock);
      childLockButton.setTextOn(createOnLabel(text));
      childLockButton.setTextOff(createOffLabel(text));
    }
    // timer
    if (timerButton != null) timerButton.setOnClickListener(this);
    // auto, day, night, fan speed, humidity, function, light brightness
    registerClick(autoButton);
    registerClick(dayButton);
    registerClick(nightButton);
    registerClick(fanSpeedButton);
    registerClick(humidityButton);
    registerClick(functionButton);
    registerClick(brightnessButton);
    // light toggle
    if (lightButton != null) {
      lightButton.setOnClickListener(this);
      String text = getString(R.string.Philips_Light);
      lightButton.setTextOn(createOnLabel(text));
      lightButton.setTextOff(createOffLabel(text));
    }
  }

  /**
   * Creates one row per filter status. When there are none, the filter fields stay null and
   * updateFilters returns early.
   */
  private void bindFilters() {
    ArrayList<FilterStatus> statuses = device.getFilters();
    if (ViewUtils.isEmpty(statuses)) return;
    filterSection = rootView.findViewById(R.id.philips_detail_filter_section);
    // filters category
    filterLayout = (LinearLayout) rootView.findViewById(R.id.philips_detail_filter_layout);
    filterInstructionButton = (TextView) rootView.findViewById(R.id.philips_detail_filter_instruction_btn);
    filterInstructionButton.setOnClickListener(this);
    filterInstructionButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowRightThemeDrawable, null);
    // init filter layout
    FITextView filterName;
    TextView askButton;
    for (FilterStatus status : statuses) {
      // Rows are added in status order, so updateFilters can pair row i with status i.
      View filterItem = inflater.inflate(R.layout.philips_purifier_filter_item, filterLayout, false);
      filterName = (FITextView) filterItem.findViewById(R.id.philips_purifier_filter_text);
      askButton = (TextView) filterItem.findViewById(R.id.philips_purifier_filter_btn);
      filterName.setTopText(status.name);
      // The help button appears only when there is help text; that text rides on its content
      // description for sharing.
      if (!TextUtils.isEmpty(status.helpText)) {
        askButton.setContentDescription(status.helpText);
        askButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowRightThemeDrawable, null);
        askButton.setOnClickListener(this);
        askButton.setVisibility(View.VISIBLE);
      }
      filterLayout.addView(filterItem);
    }
  }

  /**
   * Needs bindBrand's and bindReadings' views, so it runs from onViewCreated. A null brand means
   * nothing is cached yet: a fetch starts and onFetched later selects a trend.
   */
  private void bindSupportButtons() {
    // fetch the catalog or use the cached pm25 history
    if (presenter.getBrand() == null) presenter.startFetch();
    else {
      // With cached data, the pm25 history is loaded at once and the first tab is checked.
      pm25History = ViewUtils.toFloatList(presenter.getFilters("pm25"));
      pollutantRadios.check(0);
    }
    // The homelab button is shown only when the presenter returns a non-empty URL, which it stores
    // as the button's tag.
    String url = presenter.getFilterInfo(null);
    if (!TextUtils.isEmpty(url)) {
      homelabButton.setTag(url);
      homelabButton.setOnClickListener(this);
      homelabButton.setVisibility(View.VISIBLE);
      homelabButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowRightThemeDrawable, null);
    }
    // CO2 devices get the AQI explanation button and a white backdrop behind the appliance
    // picture.
    if (device.isCo2Type()) {
      explainButton.setOnClickListener(this);
      explainButton.setVisibility(View.VISIBLE);
      explainButton.setCompoundDrawablesRelativeWithIntrinsicBounds(standardsDrawable, null, arrowRightThemeDrawable, null);
      applianceCover.setBackgroundResource(R.drawable.rectangle_background_white);
    }
    supportButton.setOnClickListener(this);
    supportButton.setCompoundDrawablesRelativeWithIntrinsicBounds(manualDrawable, null, arrowRightThemeDrawable, null);
    brandNameText.setText(presenter.getDisplayName());
    // load images
    imageLoader.display(applianceCover, device.getIconUrl());
    imageLoader.display(brandIcon, presenter.getModelName());
  }

  /**
   * Only looks up the brand views; bindSupportButtons fills them once the listener is set.
   */
  private void bindBrand() {
    brandLayout = rootView.findViewById(R.id.philips_detail_brand_layout_id);
    brandIcon = (ImageView) rootView.findViewById(R.id.philips_detail_brand_icon_id);
    brandNameText = (TextView) rootView.findViewById(R.id.philips_detail_brand_name_id);
    explainButton = (TextView) rootView.findViewById(R.id.philips_detail_explain_btn_id);
    supportButton = (TextView) rootView.findViewById(R.id.philips_detail_support_btn_id);
    homelabButton = (TextView) rootView.findViewById(R.id.philips_detail_homelab_btn);
  }

  /**
   * Builds a text-only tab: the radio circle is removed and the selector background marks the
   * checked state.
   */
  private RadioButton createPollutantRadio(PHAirReading reading) {
    if (tabTextColor == 0) tabTextColor = activity.getThemeColor(R.attr.textColorPrimaryApp);
    RadioButton radio = new RadioButton(activity);
    radio.setTextSize(12);
    radio.setText(reading.name);
    radio.setTag(reading.trendKey);
    radio.setButtonDrawable(null);
    radio.setTextColor(tabTextColor);
    radio.setBackgroundResource(R.drawable.reading_tab_btn_selector);
    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
    radio.setLayoutParams(params);
    return radio;
  }

  private View createReadingView(PHAirReading reading) {
    View item = inflater.inflate(R.layout.reading_item_layout, readingLayout, false);
    TextView nameText = (TextView) item.findViewById(R.id.detailsPollutant_name_id);
    TextView unitText = (TextView) item.findViewById(R.id.detailsPollutant_unit_id);
    nameText.setTextSize(12);
    nameText.setText(reading.name);
    unitText.setText(reading.unit);

    GridLayout.LayoutParams params = (GridLayout.LayoutParams) item.getLayoutParams();
    // Zero width with column weight 1.0 makes each cell take an equal share of its grid row.
    params.width = 0;
    params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1.0F);
    params.leftMargin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
    params.bottomMargin = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin);
    params.setGravity(Gravity.CENTER_VERTICAL);
    item.setLayoutParams(params);

    // The detail key is stored here so onClick can open the matching reading page.
    item.setContentDescription(reading.detailKey);
    item.setOnClickListener(this);
    return item;
  }

  /**
   * Skips buttons absent from this device's layout; present ones open their context menu on a
   * plain click.
   */
  private void registerClick(View v) {
    if (v == null) return;
    v.setOnClickListener(this);
    registerForContextMenu(v);
  }

  ////////////////////////////////update view////////////////////////////////////

  private void updateFilterError() {
    // Reads the device error code. When the helper finds the status bit clear, the filter error
    // card is hidden together with the whole diagnostics section; when it is set, the card is
    // shown.
    int bits = device.getErrorCode();
    if (!DeviceDisplayHelper.isStatusBitSet(bits)) {
      if (filterErrorLayout != null) {
        // hide filter error section
        ViewUtils.setViewVisibility(filterErrorLayout, View.GONE);
        ViewUtils.setViewVisibility(diagnosticsSection, View.GONE);
      }
    } else {
      // show filter error in the diagnostics section
      showFilterError();
    }
  }

  /**
   * First use inflates the filter error stub into the diagnostics section; later calls only show
   * the existing card and section.
   */
  private void showFilterError() {
    if (filterErrorLayout != null) {
      ViewUtils.setViewVisibility(filterErrorLayout, View.VISIBLE);
      ViewUtils.setViewVisibility(diagnosticsSection, View.VISIBLE);
    } else {
      diagnosticsSection = rootView.findViewById(R.id.philips_detail_diagnostics_section);
      diagnosticsSection.setVisibility(View.VISIBLE);
      ViewStub stub = (ViewStub) rootView.findViewById(R.id.philips_detail_filter_error);
      stub.setVisibility(View.VISIBLE);
      filterErrorLayout = rootView.findViewById(R.id.filter_error_layout_id);
      filterErrorLayout.setOnClickListener(this);
      ImageView icon = (ImageView) rootView.findViewById(R.id.filter_error_icon_id);
      icon.setImageDrawable(cautionDrawable);
    }
  }

  /**
   * Picks the meter reading by device type and sets its scale, value, colour and end labels.
   * Devices matching no type leave the meter unchanged.
   */
  private void updateMeter() {
    if (device.isCo2Type()) {
      PHAirReading reading = device.getSecondaryReading();
      meterView.setMaxValue(9.0F);
      // CO2 levels below 5 are shown as they are; 5 or more pins the needle at the 9 maximum. For
      // example, level 3 draws 3 and level 7 draws 9.
      float level = ViewUtils.parseFloat(reading.level);
      float value = 9.0F;
      if (level < 5.0F) value = level;
      meterView.setValueAnimated(value, reading.color);

      standardText.setText(reading.name);
      levelDescription.setText(reading.levelTextRes);
      indexBackground.setColor(reading.color);
      return;
    }
    PHAirReading reading;
    // Each branch sets its own maximum before the animated value, so the needle is placed on the
    // new scale.
    if (device.isDdpState0()) {
      reading = device.getSecondaryReading();
      meterView.setMaxValue(12.0F);
      meterView.setValueAnimated(device.getCo2Level(), reading.color);
      meterView.setLabels(getString(R.string.number_1), "12");
    } else if (device.isPm25Type()) {
      reading = device.getSecondaryReading();
      // PM2.5 goes through updateIndex, which picks a raw or history-based scale.
      updateIndex(device.getPm25Value(), reading.color);
      meterView.setLabels(getString(R.string.number_0), "500");
    } else if (device.isTempMeter()) {
      reading = device.getTempReading();
      meterView.setMaxValue(4.0F);
      meterView.setValueAnimated(device.getTempLevel(), reading.color);
      meterView.setLabels("L1", "L4");
    } else if (device.isHumidityMeter()) {
      reading = device.getHumidityReading();
      meterView.setMaxValue(100.0F);
      meterView.setValueAnimated(device.getHumidity(), reading.color);
      meterView.setLabels(getString(R.string.number_1), "100");
    } else {
      reading = null;
    }
    // Shared text and colour updates below apply only when a branch picked a reading.
    if (reading == null) return;

    infoIcon.setContentDescription(reading.detailKey);
    standardText.setText(reading.name);
    indexText.setText(reading.value);
    levelDescription.setText(reading.levelTextRes);
    indexBackground.setColor(reading.color);
  }

  /**
   * Refreshes each reading cell in place; the loop runs over the child count and pairs child i
   * with reading i, as laid out by bindReadings.
   */
  private void updateReadings() {
    ArrayList<PHAirReading> readings = device.getReadings();
    if (ViewUtils.isEmpty(readings)) return;
    int childCount = readingLayout.getChildCount();
    View childView;
    TextView descText, valueText;
    LinearProgressBar progressBar;
    for (int i = 0; i < childCount; i++) {
      childView = readingLayout.getChildAt(i);
      valueText = (TextView) childView.findViewById(R.id.detailsPollutant_value_id);
      descText = (TextView) childView.findViewById(R.id.detailsPollutant_desc_id);
      progressBar = (LinearProgressBar) childView.findViewById(R.id.detailsPollutant_bar_id);

      PHAirReading reading = readings.get(i);
      valueText.setText(reading.value);
      descText.setText(reading.levelTextRes);
      progressBar.setProgressColor(reading.color);
    }
  }

  /**
   * Fills in each advice card's description and icon colour; card i takes item i, in the order
   * bindHealthAdvice created them.
   */
  private void updateHealthAdvice() {
    ArrayList<AdviceCard> dataList = device.getComfortCards();
    if (ViewUtils.isEmpty(dataList)) return;
    int childCount = healthAdviceLayout.getChildCount();
    View childView;
    ImageView imageView;
    TextView messageView;
    for (int i = 0; i < childCount; i++) {
      childView = healthAdviceLayout.getChildAt(i);
      imageView = (ImageView) childView.findViewById(R.id.health_advice_icon_id);
      messageView = (TextView) childView.findViewById(R.id.health_advice_description_id);
      AdviceCard item = dataList.get(i);

      // The icon background must be a GradientDrawable for its colour to be set here.
      messageView.setText(item.description);
      ((GradientDrawable) imageView.getBackground()).setColor(item.color);
    }
  }

  /**
   * Refreshes the error card, then each filter row. Statuses marked not visible hide their row and
   * leave its old contents.
   */
  private void updateFilters() {
    ArrayList<FilterStatus> statuses = device.getFilters();
    if (ViewUtils.isEmpty(statuses)) return;
    // update filter error
    updateFilterError();
    View filterItem;
    FilterStatus status;
    TextView filterName;
    CircleProgressBar filterPercent;
    // The loop follows the rows created by bindFilters and reads status i for row i.
    int childCount = filterLayout.getChildCount();
    for (int i = 0; i < childCount; i++) {
      status = statuses.get(i);
      filterItem = filterLayout.getChildAt(i);
      if (status.visible) {
        filterName = (TextView) filterItem.findViewById(R.id.philips_purifier_filter_text);
        filterPercent = (CircleProgressBar) filterItem.findViewById(R.id.philips_purifier_filter_bar);
        filterName.setText(status.text);
        filterName.setTextColor(status.color);
        filterPercent.setProgressWithColorInt(status.progress, status.color);
        ViewUtils.setViewVisibility(filterItem, View.VISIBLE);
      } else ViewUtils.setViewVisibility(filterItem, View.GONE);
    }
    // The section is revealed once; showConnecting hides it again on disconnect.
    if (filterSection.getVisibility() == View.VISIBLE) return;
    filterSection.setVisibility(View.VISIBLE);
    filterLayout.setVisibility(View.VISIBLE);
  }

  /**
   * Hides the old chart and hint, shows the spinner and locks the tabs until onResult reports back
   * for this tag.
   */
  private void loadTrend(String tag) {
    // hide data and chart view
    ViewUtils.setViewVisibility(chartValue, View.INVISIBLE);
    ViewUtils.setViewVisibility(trendsChart, View.INVISIBLE);
    ViewUtils.setViewVisibility(chartHint, View.GONE);
    // show progress bar
    ViewUtils.setViewVisibility(trendsProgressBar, View.VISIBLE);
    // disable radio group
    pollutantRadios.setEnabled(false);
    // start loading
    presenter.load(tag);
  }

  /**
   * AirVibe devices only refresh the light. Other devices wait until the power toggle has settled;
   * then they either refresh every control or, when off, disable them all.
   */
  private void refreshControls() {
    if (device instanceof AirVibeControl) {
      updateLight();
    } else {
      boolean on = device.isPowerOn();
      // A pending power change stops the whole refresh, so other controls are not repainted from
      // state that is about to change.
      if (!updatePower(on)) return;
      if (on) {
        updateLight();
        updateBrightness();
        updateAuto();
        updateDayNight();
        updateTimer();
        updateFanSpeed();
        refreshChildLock();
        updateFunction();
      } else disableControls();
    }
  }

  /**
   * Without an auto button the layout has day and night buttons. A mode the device reports as
   * supported goes on the night button and resets the day button; otherwise the roles swap.
   */
  private void setMode(String mode, int textId) {
    // Choosing a mode shows Auto on the fan speed button.
    if (fanSpeedButton != null) fanSpeedButton.setValueText(R.string.PA_Auto);
    if (autoButton == null) {
      if (device.isSupportedMode(mode)) {
        nightButton.setContentDescription(mode);
        nightButton.setBackgroundResource(R.drawable.philips_control_btn_selector);
        nightButton.setValueText(textId);
        dimButton(nightButton);
        dayButton.setBackgroundResource(R.drawable.philips_control_btn_off_selector);
        dayButton.setDrawable(getVectorDrawable(R.drawable.philipsdaymode));
        dayButton.setContentDescription(null);
        dayButton.setValueText(null);
        enableButton(dayButton);
      } else {
        dayButton.setContentDescription(mode);
        dayButton.setBackgroundResource(R.drawable.philips_control_btn_selector);
        dayButton.setValueText(textId);
        dimButton(dayButton);
        nightButton.setBackgroundResource(R.drawable.philips_control_btn_off_selector);
        nightButton.setDrawable(getVectorDrawable(R.drawable.philipsnightmode));
        nightButton.setContentDescription(null);
        nightButton.setValueText(null);
        enableButton(nightButton);
      }
    } else {
      autoButton.setContentDescription(mode);
      autoButton.setBackgroundResource(R.drawable.philips_control_btn_selector);
      autoButton.setValueText(textId);
      dimButton(autoButton);
    }
    // The button is marked pending before the command is sent.
    device.setReserved(mode);
    // analytics
    AppEvents.trackPhilipsOperationMode();
  }

  /**
   * Puts the speed choice on the auto button, or on the day button in day/night layouts, then
   * sends it through setOscillationMode.
   */
  private void setSpeedMode(String speed, int textId) {
    if (autoButton == null) {
      dayButton.setContentDescription(speed);
      dayButton.setBackgroundResource(R.drawable.philips_control_btn_selector);
      dayButton.setValueText(textId);
      dimButton(dayButton);
    } else {
      autoButton.setContentDescription(speed);
      autoButton.setBackgroundResource(R.drawable.philips_control_btn_selector);
      autoButton.setValueText(textId);
      dimButton(autoButton);
    }
    device.setOscillationMode(speed);
    // analytics
    AppEvents.trackPhilipsSpeedControl();
  }

  /**
   * A manual speed marks the fan button pending and clears the auto button to its off look.
   */
  private void setFanSpeed(String speed, int textId) {
    fanSpeedButton.setContentDescription(speed);
    fanSpeedButton.setValueText(textId);
    dimButton(fanSpeedButton);
    if (autoButton != null) {
      autoButton.setBackgroundResource(R.drawable.philips_control_btn_off_selector);
      autoButton.setValueText(null);
    }
    device.setOscillationMode(speed);
    // analytics
    AppEvents.trackPhilipsSpeedControl();
  }

  /**
   * The percentage becomes the pending content description that updateBrightness compares with
   * device.getAqiLevel().
   */
  private void setBrightness(int value) {
    brightnessButton.setContentDescription(value + "");
    dimButton(brightnessButton);
    device.setBrightness(value);
    AppEvents.trackPhilipsUiLight();
  }

  /**
   * The hour count becomes the pending value that updateTimer compares with
   * device.getCountdownValue().
   */
  private void setTimer(int value) {
    timerButton.setContentDescription(value + "");
    dimButton(timerButton);
    device.setTimer(value);
    AppEvents.trackPhilipsTimer();
  }

  /**
   * Purifier-only ("P") greys out and disables the humidity button; any other function re-enables
   * it.
   */
  private void setFunction(String function) {
    functionButton.setContentDescription(function);
    if ("P".equals(function)) {
      functionButton.setBackgroundResource(R.drawable.philips_control_btn_off_selector);
      functionButton.setText(R.string.Philips_FunctionP);
      humidityButton.setEnabled(false);
      humidityButton.setValueText(null);
      humidityButton.setDrawableAlpha(127);
    } else {
      functionButton.setText(R.string.Philips_FunctionPH);
      functionButton.setBackgroundResource(R.drawable.philips_control_btn_selector);
      humidityButton.setEnabled(true);
    }
    dimTextView(functionButton);
    device.setFunction(function);
  }

  /**
   * The numeric setpoint is the pending value; the label text is shown at once.
   */
  private void setHumidity(int value, String textValue) {
    humidityButton.setContentDescription(value + "");
    humidityButton.setValueText(textValue);
    dimButton(humidityButton);
    device.setHumiditySetpoint(value);
  }

  /**
   * Sends the opposite of the current power state and dims the toggle until the device confirms
   * it. Turning off disables the other controls at once.
   */
  private void togglePower() {
    if (device.isPowerOn()) {
      powerButton.setContentDescription("0");
      device.setPower("0");
      disableControls();
    } else {
      powerButton.setContentDescription("1");
      device.setPower("1");
    }
    dimTextView(powerButton);
    // clear pending states until the device responds
    if (fanSpeedButton != null) fanSpeedButton.setContentDescription(null);
    if (autoButton != null) autoButton.setContentDescription(null);
    if (dayButton != null) dayButton.setContentDescription(null);
    if (nightButton != null) nightButton.setContentDescription(null);
    if (lightButton != null) lightButton.setContentDescription(null);
    if (brightnessButton != null) brightnessButton.setContentDescription(null);
    if (timerButton != null) timerButton.setContentDescription(null);
    if (childLockButton != null) childLockButton.setContentDescription(null);
    // analytics
    AppEvents.trackPhilipsPower();
  }

  private void toggleLight() {
    String contentDesc = device.getUiLevel();
    // Any level other than "0", such as "d", is sent as "0"; only "0" is sent as "1".
    contentDesc = "0".equals(contentDesc) ? "1" : "0";
    lightButton.setContentDescription(contentDesc);
    dimTextView(lightButton);
    device.setUiLevel(contentDesc);
    // analytics
    AppEvents.trackPhilipsUiLight();
  }

  private void toggleChildLock() {
    boolean on = device.isChildLockOn();
    // The description holds the requested state, "1" for locking, matching the form
    // refreshChildLock builds from isChildLockOn.
    childLockButton.setContentDescription(on ? "0" : "1");
    dimTextView(childLockButton);
    device.setChildLock(!on);
    // analytics
    AppEvents.trackPhilipsLock();
  }

  /**
   * Shows the powered-off look: icons at half alpha, off labels where the control has one, and
   * every control disabled.
   */
  private void disableControls() {
    setOffButton(timerButton, getString(R.string.off_text));
    setOffButton(fanSpeedButton, getString(R.string.off_text));
    setOffButton(autoButton, null);
    setOffButton(dayButton, null);
    setOffButton(nightButton, null);
    setOffButton(humidityButton, null);
    if (lightButton != null) {
      lightButton.getCompoundDrawables()[0].setAlpha(127);
      lightButton.setChecked(false);
      lightButton.setEnabled(false);
    }
    if (brightnessButton != null) {
      brightnessButton.setDrawableAlpha(127);
      brightnessButton.getBackground().setAlpha(255);
      brightnessButton.setValueText(R.string.off_text);
      brightnessButton.setEnabled(false);
    }
    if (childLockButton != null) {
      childLockButton.getCompoundDrawables()[0].setAlpha(127);
      childLockButton.setText(R.string.off_text);
      childLockButton.setChecked(false);
      childLockButton.setEnabled(false);
    }
    if (functionButton != null) {
      functionButton.getCompoundDrawables()[0].setAlpha(127);
      functionButton.setText(R.string.off_text);
      functionButton.setEnabled(false);
    }
  }

  /**
   * Null-tolerant, since each device layout has only some of the buttons.
   */
  private void setOffButton(ControlButton button, String valueText) {
    if (button == null) return;
    button.setDrawableAlpha(127);
    button.setValueText(valueText);
    button.setEnabled(false);
  }

  /**
   * Half-alpha icon plus disabled marks a command in flight until the refresh clears it.
   */
  private void dimButton(ControlButton button) {
    button.setDrawableAlpha(127);
    button.setEnabled(false);
  }

  /**
   * Repaints the lock only after any pending lock command matches the reported state.
   */
  private void refreshChildLock() {
    if (childLockButton == null) return;
    boolean on = device.isChildLockOn();
    String contentDesc = on ? "1" : "0";
    if (!clearDescriptionIfString(childLockButton, contentDesc)) return;
    childLockButton.setChecked(on);
    enableTextView(childLockButton);
  }

  private void updateLight() {
    if (lightButton == null) return;
    String contentDesc = device.getUiLevel();
    if (!clearDescriptionIfString(lightButton, contentDesc)) return;
    // Level "d" shows the background at half alpha; "0" is unchecked and any other level checked.
    int alpha = "d".equals(contentDesc) ? 127 : 255;
    lightButton.getBackground().setAlpha(alpha);
    lightButton.setChecked(!"0".equals(contentDesc));
    enableTextView(lightButton);
  }

  /**
   * Waits for a pending timer value to match the countdown, then repaints with the device's timer
   * minutes.
   */
  private void updateTimer() {
    if (timerButton == null) return;
    int contentDesc = device.getCountdownValue();
    if (!clearDescriptionIfInt(timerButton, contentDesc)) return;
    int minutes = device.getTimer();
    updateTimerButton(contentDesc, minutes);
    timerButton.setEnabled(true);
  }

  /**
   * The first argument only decides on or off; the second is the number placed in the minutes
   * label.
   */
  private void updateTimerButton(int timerMinutes, int value) {
    timerButton.setDrawableAlpha(255);
    if (timerMinutes > 0) {
      String valueText = getString(R.string.Philips_Timer_Minutes, value);
      timerButton.setValueText(valueText);
      timerButton.setBackgroundResource(R.drawable.philips_control_btn_selector);
    } else {
      timerButton.setValueText(R.string.off_text);
      timerButton.setBackgroundResource(R.drawable.philips_control_btn_off_selector);
    }
  }

  /**
   * The brightness percentage comes from device.getAqiLevel() and is matched against any pending
   * value before repainting.
   */
  private void updateBrightness() {
    if (brightnessButton == null) return;
    int contentDesc = device.getAqiLevel();
    if (!clearDescriptionIfInt(brightnessButton, contentDesc)) return;
    updateBrightnessButton(contentDesc);
    brightnessButton.setEnabled(true);
  }

  private void updateBrightnessButton(int brightness) {
    int textId;
    int alpha;
    brightnessButton.setDrawableAlpha(255);
    if (brightness > 0) {
      textId = R.string.on_text;
      // Brightness scales background alpha linearly, for example 25 gives 64, 50 gives 128, 75
      // gives 191 and 100 gives 255.
      alpha = Math.round((brightness / 100.0f) * 255);
      brightnessButton.setBackgroundResource(R.drawable.philips_control_btn_selector);
      brightnessButton.setValueText(textId);
    } else {
      textId = R.string.off_text;
      alpha = 255;
      brightnessButton.setBackgroundResource(R.drawable.philips_control_btn_off_selector);
      brightnessButton.setValueText(textId);
    }
    brightnessButton.getBackground().setAlpha(alpha);
  }

  /**
   * Auto mode shows the off style; manual mode shows the selected style with the device's mode
   * label. The icon is replaced only for a non-zero resource.
   */
  private void updateAuto() {
    if (autoButton == null) return;
    int iconRes = device.getIconRes();
    if (iconRes != 0) autoButton.setDrawable(getVectorDrawable(iconRes));
    autoButton.setDrawableAlpha(255);
    if (!device.isManualMode()) {
      autoButton.setBackgroundResource(R.drawable.philips_control_btn_off_selector);
      autoButton.setValueText(null);
    } else {
      autoButton.setBackgroundResource(R.drawable.philips_control_btn_selector);
      autoButton.setValueText(device.getModeLabel());
    }
    autoButton.setEnabled(true);
  }

  /**
   * Creates a new drawable on each call, so buttons do not share one mutable instance.
   */
  private VectorDrawableCompat getVectorDrawable(int iconRes) {
    Resources.Theme theme = activity.getTheme();
    return VectorDrawableCompat.create(resources, iconRes, theme);
  }

  /**
   * The device's current mode lands on the night button when supported, otherwise on the day
   * button, with the other one reset to its default icon.
   */
  private void updateDayNight() {
    if (dayButton == null) return;
    int iconId = device.getIconRes();
    if (device.isSupportedMode(device.getModeCodeValue())) {
      nightButton.setBackgroundResource(R.drawable.philips_control_btn_selector);
      nightButton.setValueText(device.getModeLabel());
      nightButton.setDrawable(getVectorDrawable(iconId));
      dayButton.setValueText(null);
      dayButton.setDrawable(getVectorDrawable(R.drawable.philipsdaymode));
      dayButton.setBackgroundResource(R.drawable.philips_control_btn_off_selector);
    } else {
      dayButton.setBackgroundResource(R.drawable.philips_control_btn_selector);
      dayButton.setValueText(device.getModeLabel());
      dayButton.setDrawable(getVectorDrawable(iconId));
      nightButton.setValueText(null);
      nightButton.setDrawable(getVectorDrawable(R.drawable.philipsnightmode));
      nightButton.setBackgroundResource(R.drawable.philips_control_btn_off_selector);
    }
    enableButton(dayButton);
    enableButton(nightButton);
  }

  /**
   * Repaints the fan speed label once any pending speed matches the device's reported mode.
   */
  private void updateFanSpeed() {
    if (fanSpeedButton == null) return;
    String contentDesc = device.getFanSpeedMode();
    if (!clearDescriptionIfString(fanSpeedButton, contentDesc)) return;
    fanSpeedButton.setValueText(device.getFanSpeedLabel());
    enableButton(fanSpeedButton);
  }

  /**
   * Needs both function and humidity buttons. Function "P" turns humidity off; other functions
   * show the humidity setpoint label.
   */
  private void updateFunction() {
    if (functionButton == null || humidityButton == null) return;
    String contentDesc = device.getFunction();
    if ("P".equals(contentDesc)) {
      functionButton.setBackgroundResource(R.drawable.philips_control_btn_off_selector);
      humidityButton.setEnabled(false);
      humidityButton.setValueText(null);
      humidityButton.setBackgroundResource(R.drawable.philips_control_btn_off_selector);
    } else {
      functionButton.setBackgroundResource(R.drawable.philips_control_btn_selector);
      humidityButton.setEnabled(true);
      humidityButton.setValueText(DeviceDisplayHelper.getHumidityLabel(device.getHumiditySetpoint(), resources));
      humidityButton.setBackgroundResource(R.drawable.philips_control_btn_selector);
      humidityButton.setDrawableAlpha(255);
    }
    functionButton.setText(DeviceDisplayHelper.getFunctionLabel(contentDesc, resources));
    enableTextView(functionButton);
  }

  /**
   * Relies on the view having a start compound drawable at index 0.
   */
  private void dimTextView(TextView button) {
    button.getCompoundDrawables()[0].setAlpha(127);
    button.setEnabled(false);
  }

  private void enableButton(ControlButton button) {
    button.setDrawableAlpha(255);
    button.setEnabled(true);
  }

  private void enableTextView(TextView button) {
    button.getCompoundDrawables()[0].setAlpha(255);
    button.setEnabled(true);
  }

  /**
   * The pending-command check: true when nothing is pending or the pending value equals the
   * reported one, and in both cases the marker is cleared. For example, pending "0" with reported
   * "1" returns false and keeps the marker.
   */
  private static boolean clearDescriptionIfString(
          View view,
          String contentDesc) {
    CharSequence cd = view.getContentDescription();
    if (cd == null || cd.equals(contentDesc)) {
      view.setContentDescription(null);
      return true;
    }
    return false;
  }

  /**
   * Integer form of the same check, comparing against the value's decimal text, so 25 matches the
   * pending string "25".
   */
  private static boolean clearDescriptionIfInt(
          View view,
          int contentDesc) {
    CharSequence cd = view.getContentDescription();
    if (cd == null || cd.equals(contentDesc + "")) {
      view.setContentDescription(null);
      return true;
    }
    return false;
  }

  /**
   * Clears tags and click listeners on direct children only, which drops references such as advice
   * cards.
   */
  private void unbindChildren(ViewGroup viewGroup) {
    int childCount = viewGroup.getChildCount();
    View childView;
    for (int i = 0; i < childCount; i++) {
      childView = viewGroup.getChildAt(i);
      childView.setTag(null);
      childView.setOnClickListener(null);
    }
  }

  /**
   * Shows the incompatibility card in the diagnostics section and hides the connection exception
   * card first, so the two are not shown together.
   */
  private void showDiagnosticsSection() {
    // hide connect exception layout if it has
    ViewUtils.setViewVisibility(exceptionLayout, View.GONE);
    // The stub is inflated on the first call only; later calls hide the exception layout and show
    // the section again.
    if (diagnosticsLayout != null) {
      ViewUtils.setViewVisibility(diagnosticsSection, View.VISIBLE);
      return;
    }
    diagnosticsSection = rootView.findViewById(R.id.philips_detail_diagnostics_section);
    diagnosticsSection.setVisibility(View.VISIBLE);
    ViewStub stub = (ViewStub) rootView.findViewById(R.id.philips_detail_diagnostics_viewstub);
    stub.setVisibility(View.VISIBLE);
    diagnosticsLayout = rootView.findViewById(R.id.diagnostics_layout_id);
    diagnosticsLayout.setOnClickListener(this);
    ImageView icon = (ImageView) rootView.findViewById(R.id.diagnostics_icon_id);
    icon.setImageDrawable(cautionDrawable);
  }

  /**
   * Builds the bottom sheet once and reuses it; the picker lists an off entry followed by 1 to 12
   * hours.
   */
  private void showTimerDialog() {
    if (timerDialog == null) {
      timerDialog = new BottomSheetDialog(activity);
      timerDialog.setContentView(R.layout.philips_comfort_timer_layout);
      timerCancelButton = timerDialog.findViewById(R.id.philipsTimer_cancel_id);
      timerSaveButton = timerDialog.findViewById(R.id.philipsTimer_save_id);
      timerPicker = (PickerView) timerDialog.findViewById(R.id.philipsTimer_picker_id);

      ArrayList<String> contents = new ArrayList<>();
      contents.add(getString(R.string.off_text));
      String minutesFormat = getString(R.string.Philips_Timer_Hours);
      // Entries 1 through 12 follow off, so list position equals hour count.
      for (int i = 1; i < 13; i++) {
        contents.add(String.format(minutesFormat, i));
      }
      timerPicker.setData(contents);

      timerCancelButton.setOnClickListener(this);
      timerSaveButton.setOnClickListener(this);
    }
    timerDialog.show();
  }

  private SpannableString createOffLabel(String title) {
    String stateText = getString(R.string.off_text);
    String prefix = String.format("%s\n%s", title, stateText);
    // The span starts at the first occurrence of the state text, so it colours the second line in
    // white at alpha 0x99.
    int start = prefix.indexOf(stateText);
    SpannableString result = new SpannableString(prefix);
    result.setSpan(new ForegroundColorSpan(0x99ffffff), start, prefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return result;
  }

  private SpannableString createOnLabel(String title) {
    String stateText = getString(R.string.on_text);
    String prefix = String.format("%s\n%s", title, stateText);
    int start = prefix.indexOf(stateText);
    SpannableString result = new SpannableString(prefix);
    result.setSpan(new ForegroundColorSpan(0x99ffffff), start, prefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return result;
  }

  /**
   * Informational only: the dialog has a single button that closes it.
   */
  private void showFilterErrorDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setMessage(R.string.Philips_FilterDetectErrorDescription);
    builder.setNegativeButton(R.string.Common_OK, null);
    Dialog dialog = builder.create();
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }

  /**
   * With no history, the raw index is drawn on a 0..500 scale; with history, the helper turns the
   * index into a fraction of that history for the meter.
   */
  private void updateIndex(int index, int color) {
    float value;
    if (pm25History == null) {
      meterView.setMaxValue(500.0F);
      meterView.setValueAnimated(index, color);
    } else {
      value = DeviceDisplayHelper.computeLevelFraction(pm25History, index);
      meterView.setFractionAnimated(value, color);
    }
  }

  /**
   * Ignores a missing key and the AirVibe temperature key. A key that is a prefix of
   * "iaql_allergen", or "pm25", becomes the model's iaql key before the reading page opens.
   */
  private void openReadingDetail(CharSequence tag) {
    if (tag == null || "AirVibe_temperature".equals(tag)) return;
    String tagString = tag.toString();
    if ("iaql_allergen".startsWith(tagString)) tagString = DeviceDisplayHelper.getIaqlKey(device.getModelId());
    else if ("pm25".equals(tagString)) tagString = DeviceDisplayHelper.getIaqlKey(device.getModelId());
    else if ("humidity".equals(tagString)) tagString = "humidity";
    FIDimWebActivity.launchReading(activity, tagString);
  }

  /**
   * Switches the stored config to the other region, then finishes every activity in the task and
   * kills the process so the next launch starts with the new config.
   */
  private void restartAppForRegion() {
    // switch config
    if (DeviceDisplayHelper.isChinaRegion(app.getRegionCode())) app.setKpsConfig("UK");
    else app.setKpsConfig("CN");
    // restart
    Activity activity = getActivity();
    // The kill is reported before finishing, since nothing in this process runs after killProcess.
    AppEvents.reportProcessKill(activity.getApplicationContext());
    activity.finishAffinity();
    Process.killProcess(Process.myPid());
  }
}
