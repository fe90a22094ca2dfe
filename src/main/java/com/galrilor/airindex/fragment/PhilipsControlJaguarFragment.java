/*
 * Shows and controls one air purifier on its detail screen. It renders the latest port properties:
 * the index meter, the summary, the power, light, lock and fan-speed controls, four filter bars
 * and two health-advice cards. Commands go out through the hosting PhilipsDetailsActivity. Live
 * data reaches updateFromPort from onViewCreated and onPortChanged. loadHistory asks CppController
 * for the last day of readings, which come back in onDataDownload and fill the chart. Views are
 * bound in onCreateView and wired in onViewCreated; onDetach drops listeners and the activity
 * reference, and the download callback then returns without touching the UI.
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
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIDimWebActivity;
import com.galrilor.airindex.activity.PhilipsAQIExplainActivity;
import com.galrilor.airindex.activity.PhilipsDetailsActivity;
import com.galrilor.airindex.image.ImageLoader;
import com.galrilor.airindex.basics.AppUtils;
import com.galrilor.airindex.basics.Analytics;
import com.galrilor.airindex.basics.BitmapSampler;
import com.galrilor.airindex.bean.AirDataSet;
import com.galrilor.airindex.bean.HealthAdvice;
import com.galrilor.airindex.bean.PollutantReading;
import com.galrilor.airindex.device.AirPurifierPort;
import com.galrilor.airindex.device.Appliance;
import com.galrilor.airindex.device.DeviceProperties;
import com.galrilor.airindex.device.EnvironmentUtils;
import com.galrilor.airindex.widget.AIProgressBar;
import com.galrilor.airindex.widget.AITextView;
import com.galrilor.airindex.widget.AirMeterView;
import com.galrilor.airindex.widget.ChartView;
import com.galrilor.airindex.widget.InfoPopup;
import com.galrilor.airindex.widget.ToastUtils;
import com.philips.cdp.dicommclient.cpp.CppController;
import com.philips.cdp.dicommclient.cpp.ICPDownloadListener;
import com.philips.cdp.dicommclient.port.DICommPort;
import com.philips.cdp.dicommclient.port.common.DevicePort;

import java.util.ArrayList;
import java.util.Date;

/**
 * 飞利浦 Jaguar 净化器控制页
 */
public class PhilipsControlJaguarFragment extends PhilipsControlFragment implements View.OnClickListener, ICPDownloadListener {
    private final String tag = "JaguarControl";
    /**
     * Host activity, set in onAttach and cleared in onDetach; nearly every method reads appliance,
     * deviceInfo or the command setters from it, so they assume the fragment is attached.
     */
    private PhilipsDetailsActivity detailsActivity;
    /**
     * Held only so onDetach can unregister this fragment as the download listener; assigned in
     * loadHistory.
     */
    private CppController cppController;
    /**
     * Created lazily on the first tap of the index layout and reused afterwards; dismissed in
     * onDetach.
     */
    private InfoPopup infoPopup;

    private ProgressBar progressBar;//AQI历史栏
    private ChartView chartView;//AQI，24小时数据图
    private TextView readingValue;//当前指数到值
    private TextView levelDescription;//环境描述
    private View aqiLayout;//AQI浮层
    /**
     * First 13 characters of the start timestamp built in loadHistory, passed back to
     * EnvironmentUtils.parseAirData when the history download completes.
     */
    private String dateKey;

    private View rootView;
    private RelativeLayout purifierAdviceLayout;//净化器建议
    private RelativeLayout workoutHintLayout;//活动量建议
    /**
     * Advice objects chosen from the current index in updateFromPort; the two advice cards open
     * them in FIDimWebActivity when tapped.
     */
    private HealthAdvice purifierAdvice;
    private HealthAdvice workoutAdvice;
    private ImageView purifierAdviceIcon;
    private ImageView workoutHintIcon;
    private TextView purifierAdviceTitle;
    private TextView purifierAdviceDescription;
    private TextView workoutHintTitle;
    private TextView workoutHintDescription;
    private View adviceTitle;//标题
    private View adviceLayout;//整体容器

    private LinearLayout contentLayout;//最外层布局
    private AirMeterView airMeter;//空气指示器
    private TextView indexDescription;//环境水平描述
    private TextView summary;//总结
    private GridLayout controlLayout;//控制布局
    private View controlTitle;//控制布局标题
    private ToggleButton powerButton;//电源按钮
    private ToggleButton lightButton;//气氛灯
    private ToggleButton lockButton;//童锁
    private TextView speedButton;//风速
    private TextView lightLabel;
    private TextView lockLabel;
    private TextView fanSpeedLabel;
    private View brandLayout;
    private ImageView brandIcon;//商标
    private TextView brandName;//商标名

    private TextView explainButton;//帮助
    private TextView manualButton;//用户手册
    private TextView faqButton;//常见问题

    private AIProgressBar preFilterBar;//预滤网
    private AIProgressBar mcfBar;//主滤网
    private AIProgressBar acfBar;//活性碳过滤网
    private AIProgressBar hfBar;//HEPA
    private AITextView preFilterText;//预滤网
    private AITextView mcfText;//主滤网
    private AITextView acfText;//活性碳过滤网
    private AITextView hfValueText;//HEPA
    private TextView mcfButton;//主滤网
    private TextView acfButton;//活性碳过滤网
    private TextView hfButton;//HEPA

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is any other activity, so this fragment
        // can only live inside PhilipsDetailsActivity.
        detailsActivity = (PhilipsDetailsActivity) context;
    }

    @Override
    public String getFragmentTag() {
        return tag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Declares that the fragment contributes options-menu items; it is set before
        // super.onCreate runs.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.philips_ap_detail_jaguar, container, false);
        // Kept so setupAqiLayout, called a few lines below, can look up the index layout; it must
        // be assigned before that call.
        rootView = view;

        contentLayout = (LinearLayout) view.findViewById(R.id.philipsControl_contentLayout_id);
        airMeter = (AirMeterView) view.findViewById(R.id.philipsControl_indexBar_id);
        indexDescription = (TextView) view.findViewById(R.id.philipsControl_indexDescription_id);
        summary = (TextView) view.findViewById(R.id.philipsControl_summary_id);
        controlLayout = (GridLayout) view.findViewById(R.id.philipsControl_controlLayout_id);
        controlTitle = view.findViewById(R.id.philipsControl_controlTitle_id);
        powerButton = (ToggleButton) view.findViewById(R.id.philipsControl_powerBtn_id);
        lightButton = (ToggleButton) view.findViewById(R.id.philipsControl_lightBtn_id);
        lockButton = (ToggleButton) view.findViewById(R.id.philipsControl_lockBtn_id);
        speedButton = (TextView) view.findViewById(R.id.philipsControl_speedBtn_id);
        progressBar = (ProgressBar) view.findViewById(R.id.philipsControl_progressBar_id);
        lightLabel = (TextView) view.findViewById(R.id.philipsControl_light_id);
        lockLabel = (TextView) view.findViewById(R.id.philipsControl_lock_id);
        fanSpeedLabel = (TextView) view.findViewById(R.id.philipsControl_fanSpeed_id);

        setupAqiLayout();

        adviceTitle = view.findViewById(R.id.philipsControl_adviceTitle_id);
        adviceLayout = view.findViewById(R.id.philipsControl_adviceLayout_id);

        purifierAdviceLayout = (RelativeLayout) view.findViewById(R.id.philipsControl_purifierAdvice_id);
        // Both advice cards reuse one item layout, so the icon, title and description are looked
        // up inside each card rather than from the root view, where the ids would be ambiguous.
        purifierAdviceIcon = (ImageView) purifierAdviceLayout.findViewById(R.id.healthAdvice_icon_id);
        purifierAdviceTitle = (TextView) purifierAdviceLayout.findViewById(R.id.healthAdvice_title_id);
        purifierAdviceDescription = (TextView) purifierAdviceLayout.findViewById(R.id.healthAdvice_description_id);

        workoutHintLayout = (RelativeLayout) view.findViewById(R.id.philipsControl_workoutIndoorHint_id);
        workoutHintIcon = (ImageView) workoutHintLayout.findViewById(R.id.healthAdvice_icon_id);
        workoutHintTitle = (TextView) workoutHintLayout.findViewById(R.id.healthAdvice_title_id);
        workoutHintDescription = (TextView) workoutHintLayout.findViewById(R.id.healthAdvice_description_id);

        preFilterBar = (AIProgressBar) view.findViewById(R.id.philipsControl_CFBar_id);
        mcfBar = (AIProgressBar) view.findViewById(R.id.philipsControl_MCFBar_id);
        acfBar = (AIProgressBar) view.findViewById(R.id.philipsControl_ACFBar_id);
        hfBar = (AIProgressBar) view.findViewById(R.id.philipsControl_HFBar_id);
        preFilterText = (AITextView) view.findViewById(R.id.philipsControl_preFilter_id);
        mcfText = (AITextView) view.findViewById(R.id.philipsControl_mcf_id);
        acfText = (AITextView) view.findViewById(R.id.philipsControl_acf_id);
        hfValueText = (AITextView) view.findViewById(R.id.philipsControl_hf_id);
        mcfButton = (TextView) view.findViewById(R.id.philipsControl_MCFBtn_id);
        acfButton = (TextView) view.findViewById(R.id.philipsControl_ACFBtn_id);
        hfButton = (TextView) view.findViewById(R.id.philipsControl_HFBtn_id);

        brandLayout = view.findViewById(R.id.philipsControl_brandLayout_id);
        brandIcon = (ImageView) view.findViewById(R.id.philipsControl_brandIcon_id);
        brandName = (TextView) view.findViewById(R.id.philipsControl_brandName_id);

        explainButton = (TextView) view.findViewById(R.id.philipsControl_explainBtn_id);
        manualButton = (TextView) view.findViewById(R.id.philipsControl_manualBtn_id);
        faqButton = (TextView) view.findViewById(R.id.philipsControl_faqBtn_id);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs here rather than in onCreateView because it needs detailsActivity.deviceInfo and
        // every bound view.
        setupButtons();

        // Starts the asynchronous history request; the progress bar stays visible until
        // onDataDownload hides it.
        loadHistory();
        // With an appliance already known, the current port is drawn at once instead of waiting
        // for the next onPortChanged; without one, setupButtons has already put the Wi-Fi hint in
        // the summary.
        if (detailsActivity.appliance != null) {
            AirPurifierPort port = detailsActivity.appliance.getAirPurifierPort();
            updateFromPort(port);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The popup is anchored to a view of this fragment, so it is closed before the fragment
        // leaves the activity.
        if (infoPopup != null)
            infoPopup.dismiss();

        powerButton.setOnClickListener(null);
        lightButton.setOnClickListener(null);
        lockButton.setOnClickListener(null);
        speedButton.setOnClickListener(null);
        manualButton.setOnClickListener(null);
        faqButton.setOnClickListener(null);
        brandLayout.setOnClickListener(null);
        mcfButton.setOnClickListener(null);
        acfButton.setOnClickListener(null);
        hfButton.setOnClickListener(null);
        purifierAdviceLayout.setOnClickListener(null);
        workoutHintLayout.setOnClickListener(null);

        // Unregisters so a late history response is not delivered to this fragment; cppController
        // is null if loadHistory never ran.
        if (cppController != null)
            cppController.removeDownloadDataListener();

        cppController = null;
        // Nulling the activity is what makes onDataDownload return early after detachment; it
        // copies this field to a local before checking it.
        detailsActivity = null;
        rootView = null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Reached only for speedButton, the single view registered for a context menu in
        // setupButtons; onClick opens it with showContextMenu.
        MenuInflater inflater = detailsActivity.getMenuInflater();
        inflater.inflate(R.menu.menu_philips_jaguar_speed, menu);

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each speed menu item maps to a one-character speed code handed to setSpeed; any other
        // item id falls through to the superclass only.
        switch (item.getItemId()) {
            case R.id.philipsSpeed_smart_id:
                setSpeed("a");
                break;
            case R.id.philipsSpeed_1_id:
                setSpeed("1");
                break;
            case R.id.philipsSpeed_2_id:
                setSpeed("2");
                break;
            case R.id.philipsSpeed_3_id:
                setSpeed("3");
                break;
            case R.id.philipsSpeed_turbo_id:
                setSpeed("t");
                break;
            case R.id.philipsSpeed_silent_id:
                setSpeed("s");
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Single dispatcher for every view that setupButtons or setupAqiLayout registers with this
        // listener; ids without a case are ignored.
        switch (v.getId()) {
            case R.id.philipsControl_powerBtn_id:
                togglePower();
                break;
            case R.id.philipsControl_lightBtn_id:
                toggleLight();
                break;
            case R.id.philipsControl_lockBtn_id:
                toggleLock();
                break;
            case R.id.philipsControl_speedBtn_id:
                speedButton.showContextMenu();
                break;
            case R.id.philipsControl_aqiLayout_id:
                // The index layout starts disabled in setupAqiLayout and is enabled only after a
                // history response parses to a non-null data set, so this popup is reachable only
                // after that.
                showAqiPopup(v);
                break;
            case R.id.philipsControl_purifierAdvice_id:
                // Uses whatever advice updateFromPort last stored; before the first port update
                // the field is still null.
                FIDimWebActivity.start(detailsActivity, purifierAdvice);
                break;
            case R.id.philipsControl_workoutIndoorHint_id:
                FIDimWebActivity.start(detailsActivity, workoutAdvice);
                break;

            case R.id.philipsControl_manualBtn_id:
                openUrl(getString(R.string.user_manual_link));
                Analytics.trackUserManual();
                break;
            case R.id.philipsControl_faqBtn_id:
                openUrl(getString(R.string.faq_link));
                Analytics.trackFaq();
                break;
            case R.id.philipsControl_brandLayout_id:
                // The brand link comes from the device info rather than from string resources, so
                // it can differ per device.
                openUrl(detailsActivity.deviceInfo.brandUrl);
                Analytics.trackBrand(detailsActivity.deviceInfo.brandUrl);
                break;

            case R.id.philipsControl_MCFBtn_id:
                // Each filter-purchase button opens a fixed product link and records the same
                // analytics event.
                openUrl("http://detail.tmall.com/item.htm?spm=0.0.0.0.4pERVR&id=39880338072&origin=15_global_en_purifier-app_purifier-app");
                Analytics.trackFilterPurchase();
                break;

            case R.id.philipsControl_ACFBtn_id:
                openUrl("http://detail.tmall.com/item.htm?spm=0.0.0.0.zulDHJ&id=39911620022&origin=15_global_en_purifier-app_purifier-app");
                Analytics.trackFilterPurchase();
                break;

            case R.id.philipsControl_HFBtn_id:
                openUrl("http://detail.tmall.com/item.htm?id=39899461374&origin=15_global_en_purifier-app_purifier-app");
                Analytics.trackFilterPurchase();
                break;

            case R.id.philipsControl_explainBtn_id:
                PhilipsAQIExplainActivity.start(detailsActivity);
                Analytics.trackAqiExplain();
                break;
        }
    }

    /**
     * 显示AQI环境浮层
     */
    private void showAqiPopup(View view) {
        // Built once with the client id and the fixed model string, then reused on every later
        // tap.
        if (infoPopup == null)
            infoPopup = new InfoPopup(detailsActivity, detailsActivity.getClientId(), "AC4373");
        infoPopup.show(view, "iaqi", R.string.indoor_air_quality);
    }

    /**
     * 发送命令，切换电源状态
     */
    private void togglePower() {
        Analytics.trackPower();
        // ToggleButton flips its checked state before the click listener runs, so isChecked is
        // already the state the user asked for. Example: off to on gives "1", which is sent and
        // stored as the pending value.
        if (powerButton.isChecked()) {
            // The content description doubles as a pending-command marker; updatePowerState
            // ignores device reports until one matches this value.
            powerButton.setContentDescription("1");
            detailsActivity.setPower("1");
        } else {
            powerButton.setContentDescription("0");
            detailsActivity.setPower("0");
        }
    }

    /**
     * 发送命令，切换灯光状态
     */
    private void toggleLight() {
        Analytics.trackLight();
        // Same pending-command pattern as togglePower: the requested "1" or "0" is stored on the
        // button and sent to the activity.
        if (lightButton.isChecked()) {
            lightButton.setContentDescription("1");
            detailsActivity.setLight("1");
        } else {
            lightButton.setContentDescription("0");
            detailsActivity.setLight("0");
        }
    }

    /**
     * 发送命令，切换童锁状态
     */
    private void toggleLock() {
        Analytics.trackLock();
        // Same pending-command pattern for the child lock; updateLockState compares the stored
        // value with the lock flag written as "1" or "0".
        if (lockButton.isChecked()) {
            lockButton.setContentDescription("1");
            detailsActivity.setChildLock("1");
        } else {
            lockButton.setContentDescription("0");
            detailsActivity.setChildLock("0");
        }
    }


    /**
     * 发送命令，设置风扇速度
     */
    private void setSpeed(String speed) {
        Analytics.trackFanSpeed();
        // Marks the speed as pending and shows the raw code at once; updateSpeedState replaces it
        // with the device's reported speed once the two agree.
        speedButton.setContentDescription(speed);
        speedButton.setText(speed);
        detailsActivity.setFanSpeed(speed);
    }

    /**
     * 打开外部链接，如果没有网络，则提示不能访问
     *
     * @param url 外部链接地址
     */
    private void openUrl(String url) {
        // Only the activity's disconnection flag decides the outcome: a toast when disconnected,
        // otherwise the browser is opened with the application context.
        if (detailsActivity.isDisconnected()) {
            ToastUtils.show(R.string.amap_da_disconnect, Toast.LENGTH_SHORT);
        } else
            AppUtils.openBrowser(detailsActivity.getApplicationContext(), url);
    }

    /**
     * 初始按钮样式，监听器
     */
    private void setupButtons() {
        // Index 0 of getCompoundDrawables is the left drawable, so the icon placed there in the
        // layout is tinted with the theme's action-icon colour.
        Drawable drawable = explainButton.getCompoundDrawables()[0];
        detailsActivity.tintDrawable(drawable, R.attr.colorActionIconTint);

        drawable = manualButton.getCompoundDrawables()[0];
        detailsActivity.tintDrawable(drawable, R.attr.colorActionIconTint);

        drawable = faqButton.getCompoundDrawables()[0];
        detailsActivity.tintDrawable(drawable, R.attr.colorActionIconTint);

        // Lets speedButton show the speed menu inflated in onCreateContextMenu; onClick calls
        // showContextMenu so a plain tap opens it.
        registerForContextMenu(speedButton);

        powerButton.setOnClickListener(this);
        lightButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);
        speedButton.setOnClickListener(this);
        brandLayout.setOnClickListener(this);

        manualButton.setOnClickListener(this);
        explainButton.setOnClickListener(this);
        faqButton.setOnClickListener(this);

        mcfButton.setOnClickListener(this);
        acfButton.setOnClickListener(this);
        hfButton.setOnClickListener(this);
        purifierAdviceLayout.setOnClickListener(this);
        workoutHintLayout.setOnClickListener(this);

        // Without an appliance there is no port data to fill the summary, so it shows the
        // connection hint naming the device instead.
        if (detailsActivity.appliance == null)
            summary.setText(getString(R.string.connection_wifi_hint, detailsActivity.deviceInfo.deviceName));
        ImageLoader.getInstance().displayImage(brandIcon, detailsActivity.deviceInfo.brandIconUrl);
        brandName.setText(detailsActivity.deviceInfo.brandName);
    }

    /**
     * 初始化aqi布局，设置TextView的背景图
     */
    private void setupAqiLayout() {
        aqiLayout = rootView.findViewById(R.id.philipsControl_aqiLayout_id);
        aqiLayout.setOnClickListener(this);
        // Kept disabled until history data arrives in onDataDownload, which blocks the popup until
        // then.
        aqiLayout.setEnabled(false);

        TextView name = (TextView) aqiLayout.findViewById(R.id.reading_name_id);
        name.setText(R.string.indoor_air_quality_level);

        readingValue = (TextView) aqiLayout.findViewById(R.id.reading_value_id);

        levelDescription = (TextView) aqiLayout.findViewById(R.id.reading_levelDescription_id);
        // The background is cast to GradientDrawable, so the layout must give this view a shape
        // background or a ClassCastException follows. It starts transparent and updateFromPort
        // later sets the level background resource.
        GradientDrawable gradientDrawable = (GradientDrawable) levelDescription.getBackground();
        gradientDrawable.setColor(Color.TRANSPARENT);

        chartView = (ChartView) aqiLayout.findViewById(R.id.reading_chartView_id);
    }

    @Override
    public void onPortChanged(Appliance skipAppliance, DICommPort<?> port) {
        // Updates for an appliance flagged as skipped are dropped before the port type is checked.
        boolean skip = skipAppliance.isSkipped();
        // 是否跳过该Port
        if (skip) {
            return;
        }
        // Purifier ports redraw the screen; generic device ports are handed to the activity, and
        // any other port type is ignored.
        if (port instanceof AirPurifierPort) {
            updateFromPort((AirPurifierPort) port);
        } else if (port instanceof DevicePort) {
            detailsActivity.updateDevicePort((DevicePort) port);
        }
    }

    @Override
    public void showConnecting() {
        // Resets the screen only while there is no appliance or it is not connected, so a
        // connected device keeps its current readings.
        if (detailsActivity.appliance == null || !detailsActivity.appliance.isConnected()) {
            airMeter.setLevel(0.0f, 0);
            summary.setText(R.string.connecting);
            indexDescription.setText(null);
            indexDescription.setBackgroundColor(Color.TRANSPARENT);
            readingValue.setText(null);
            levelDescription.setText(null);
            levelDescription.setBackgroundColor(Color.TRANSPARENT);

            acfBar.setProgress(0L);
            mcfBar.setProgress(0L);
            hfBar.setProgress(0L);
            preFilterBar.setProgress(0L);

            // Hides the control and advice sections; showControls brings them back on the next
            // successful port update.
            AppUtils.setVisibility(controlLayout, View.GONE);
            AppUtils.setVisibility(controlTitle, View.GONE);
            AppUtils.setVisibility(adviceLayout, View.GONE);
            AppUtils.setVisibility(adviceTitle, View.GONE);
        }
    }

    /**
     * 根据port显示净化器的状态
     */
    private void updateFromPort(AirPurifierPort port) {
        // A missing port or missing properties leaves every view as it was.
        if (port == null)
            return;
        DeviceProperties properties = port.getPortProperties();
        if (properties == null)
            return;

        int aqi = properties.getAqi();
        int md = EnvironmentUtils.getMeterLevel(aqi);
        int levelDesc = EnvironmentUtils.getLevelText(aqi);
        int levelBackground = EnvironmentUtils.getLevelBackground(aqi);
        // Meter levels below 5 are drawn as they are, and anything from 5 up is drawn at 9.
        // Example: level 3 gives 3.0, level 6 gives 9.0.
        airMeter.setLevel((md < 5) ? md : 9.0f, EnvironmentUtils.getMeterColor(aqi));
        indexDescription.setText(levelDesc);
        indexDescription.setBackgroundResource(levelBackground);
        summary.setText(EnvironmentUtils.getSummary(aqi));

        // Restores the normal off label in case an earlier error set it to "!", then syncs each
        // control through its pending-command check.
        if (properties.isPowerOn()) {
            powerButton.setTextOff(getText(R.string.off_text));
            updatePowerState(properties);
            updateSpeedState(properties);
            updateLightState(properties);
            updateLockState(properties);
            setControlsEnabled(true, true);
        } else {
            // With an error while off, even the power button is disabled and its off label becomes
            // "!". Without an error only power stays usable, so the user can switch the device on.
            if (properties.hasError()) {
                powerButton.setTextOff("!");
                setControlsEnabled(false, false);
            } else
                setControlsEnabled(false, true);
            showOffState();
        }

        // Runs in both the on and off branches, so the control and advice sections reappear after
        // showConnecting hid them.
        showControls();

        int cVal;
        int maxVal;
        maxVal = 112;
        // Each bar shows the fixed maximum minus the reported filter value, so a larger reported
        // value gives a shorter bar. Example: pre-filter value 12 gives 112 - 12 = 100.
        cVal = (maxVal - properties.getPreFilterValue());
        preFilterBar.setValue(cVal, EnvironmentUtils.getPreFilterStatus(properties.getPreFilterValue(), 8));

        maxVal = 960;
        // Same subtraction with a maximum of 960. Example: reported value 160 gives 800.
        cVal = (maxVal - properties.getMcfValue());
        mcfBar.setValue(cVal, EnvironmentUtils.getMcfStatus(properties.getMcfValue()));

        maxVal = 2880;
        // Same subtraction with a maximum of 2880, shared with the HEPA bar below.
        cVal = maxVal - properties.getAcfValue();
        acfBar.setValue(cVal, EnvironmentUtils.getAcfStatus(properties.getAcfValue()));

        maxVal = 2880;
        cVal = maxVal - properties.getHfValue();
        hfBar.setValue(cVal, EnvironmentUtils.getHfStatus(properties.getHfValue()));

        preFilterText.setText(EnvironmentUtils.getPreFilterText(properties.getPreFilterValue(), 8));
        mcfText.setText(EnvironmentUtils.getMcfText(properties.getMcfValue()));
        acfText.setText(EnvironmentUtils.getAcfText(properties.getAcfValue(), 8));
        hfValueText.setText(EnvironmentUtils.getHfText(properties.getHfValue(), 8));

        // The previous advice object is passed in and the return value replaces it. If null comes
        // back, the update methods below leave the cards unchanged.
        purifierAdvice = EnvironmentUtils.getPurifierAdvice(aqi, purifierAdvice);
        workoutAdvice = EnvironmentUtils.getWorkoutAdvice(aqi, workoutAdvice);
        updatePurifierAdvice(purifierAdvice);
        updateWorkoutAdvice(workoutAdvice);

        // Fills the index layout, which reuses the level text and background computed above for
        // the main description.
        readingValue.setText(aqi + "");
        levelDescription.setText(levelDesc);
        levelDescription.setBackgroundResource(levelBackground);
    }

    /**
     * 更新电源按钮状态
     */
    private void updatePowerState(DeviceProperties properties) {
        // A non-null description means a power command was sent and not yet confirmed. A matching
        // report clears the marker and applies it; a different report is ignored so the button
        // does not flip back while the device catches up.
        CharSequence tag = powerButton.getContentDescription();
        if (tag != null) {//已发送命令
            if (TextUtils.equals(tag, properties.getPower()))//已发送命令，且更新成功
                powerButton.setContentDescription(null);
            else    //已发送命令，但没更新到最新状态
                return;
        }
        // Reached when no command is pending or the pending one was just confirmed.
        powerButton.setChecked(properties.isPowerOn());
    }

    /**
     * 更新灯光状态
     */
    private void updateLightState(DeviceProperties properties) {
        CharSequence tag = lightButton.getContentDescription();
        if (tag != null) {
            // Compared against the light value string the device reports; a mismatch keeps the
            // user's toggle on screen.
            if (TextUtils.equals(tag, properties.getLight()))//已发送命令，且更新成功
                lightButton.setContentDescription(null);
            else
                return;
        }
        lightButton.setChecked(properties.isLightOn());
    }

    /**
     * 更新风扇速度
     */
    private void updateSpeedState(DeviceProperties properties) {
        CharSequence tag = speedButton.getContentDescription();
        if (tag != null) {
            // Reported speed codes are compared with the code sent by setSpeed; once they match,
            // the reported code is shown.
            if (TextUtils.equals(tag, properties.getFanSpeed()))//已发送命令，且更新成功
                speedButton.setContentDescription(null);
            else
                return;
        }
        speedButton.setText(properties.getFanSpeed());
    }

    /**
     * 更新童锁
     */
    private void updateLockState(DeviceProperties properties) {
        CharSequence tag = lockButton.getContentDescription();
        if (tag != null) {
            // The lock is reported as a boolean, so it is written as "1" or "0" to compare with
            // the value toggleLock stored.
            if (TextUtils.equals(tag, properties.isChildLockOn() ? "1" : "0"))//已发送命令，且更新成功
                lockButton.setContentDescription(null);
            else
                return;
        }
        lockButton.setChecked(properties.isChildLockOn());
    }

    /**
     * 关机状态，风扇速度只显示"off"，其他按钮设为未选中
     */
    private void showOffState() {
        // Shown whenever power is off, without checking pending markers, so an unconfirmed command
        // still shows as off here.
        speedButton.setText(R.string.off_text);
        powerButton.setChecked(false);
        lightButton.setChecked(false);
        lockButton.setChecked(false);
    }

    /**
     * 设置按钮控制状态
     */
    private void setControlsEnabled(boolean enable, boolean on) {
        // The on flag governs only the power button, and enable governs the other controls and
        // their labels. Example: off without error passes (false, true), leaving only power
        // tappable.
        powerButton.setEnabled(on);
        speedButton.setEnabled(enable);
        lightButton.setEnabled(enable);
        lockButton.setEnabled(enable);
        lightLabel.setEnabled(enable);
        lockLabel.setEnabled(enable);
        fanSpeedLabel.setEnabled(enable);
    }

    /**
     * 显示各种控制布局
     */
    private void showControls() {
        // Uses the title's visibility as the marker, so visibilities are set only when the
        // sections were hidden and repeated updates leave them alone.
        if (controlTitle.getVisibility() != View.VISIBLE) {
            controlTitle.setVisibility(View.VISIBLE);
            controlLayout.setVisibility(View.VISIBLE);

            adviceTitle.setVisibility(View.VISIBLE);
            adviceLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 更新活动量建议
     */
    private void updateWorkoutAdvice(HealthAdvice advice) {
        if (advice != null) {
            // mutate() gives this copy its own drawable state, so setting the colour does not
            // change other users of the same frame resource, including the purifier card.
            Drawable frame = (Drawable) getResources().getDrawable(R.drawable.health_advice_frame).mutate();
            GradientDrawable gradientDrawable = (GradientDrawable) frame;
            gradientDrawable.setColor(advice.color);
            workoutHintIcon.setBackgroundDrawable(gradientDrawable);
            workoutHintIcon.setImageResource(advice.iconRes);
            workoutHintTitle.setText(advice.title);
            workoutHintDescription.setText(advice.description);
        }
    }

    /**
     * 更新净化器建议
     */
    private void updatePurifierAdvice(HealthAdvice advice) {
        if (advice != null) {
            // A separate mutated frame from the one the workout card uses, so each card keeps its
            // own colour.
            Drawable frame = (Drawable) getResources().getDrawable(R.drawable.health_advice_frame).mutate();
            GradientDrawable gradientDrawable = (GradientDrawable) frame;
            gradientDrawable.setColor(advice.color);
            purifierAdviceIcon.setBackgroundDrawable(gradientDrawable);
            purifierAdviceIcon.setImageResource(advice.iconRes);
            purifierAdviceTitle.setText(advice.title);
            purifierAdviceDescription.setText(advice.description);
        }
    }

    @Override
    public void onDataDownload(final int success, final String result) {
        // Zero is the only success code handled; any other code just hides the progress bar.
        if (success == 0) {
            // Parsing happens on the thread that delivers the callback, before the UI thread is
            // involved.
            final AirDataSet dataSet = EnvironmentUtils.parseAirData(result, dateKey);
            // Read once into a local because onDetach can null the field; the Runnable below then
            // runs on the activity it was posted to.
            final PhilipsDetailsActivity activity = detailsActivity;
            if (activity == null)
                return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.setVisibility(progressBar, View.GONE);

                    if (dataSet == null)
                        return;
                    aqiLayout.setEnabled(true);

                    // A data set without readings still enables the popup but leaves the chart
                    // unchanged.
                    if (dataSet.readings == null)
                        return;
                    int size = dataSet.readings.size();
                    ArrayList<PollutantReading> list;
                    // Keeps the last 24 readings. Example: 30 readings give indices 6 to 29;
                    // exactly 24 gives the whole list.
                    if (size > 23)//取最后24个数据
                        list = new ArrayList<>(dataSet.readings.subList(size - 24, size));
                    else {
                        list = dataSet.readings;
                        // Shorter lists are padded at the front with empty readings, in place on
                        // the parsed list. Example: 20 readings get 4 empty entries, so the newest
                        // stay at the right end.
                        for (int i = 24 - size; i > 0; --i)
                            list.add(0, new PollutantReading());//不足24个数据的补0
                    }
                    chartView.set24HoursPollutantData(list);
                }
            });
        } else {
            final PhilipsDetailsActivity activity = detailsActivity;
            if (activity != null)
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
        // Uses the activity title and whatever summary text is on screen at the moment of sharing.
        return getString(R.string.share_philips_jaguar, detailsActivity.getTitle(), summary.getText());
    }

    @Override
    public String getShareImage() {
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        Resources resources = getResources();
        Context context = getContext();

        int footerHeight = resources.getDimensionPixelSize(R.dimen.share_footer_height);
        // Depends on views that are already laid out; a zero width or height makes
        // Bitmap.createBitmap throw IllegalArgumentException.
        int width = contentLayout.getWidth();
        int headerHeight = detailsActivity.headerView.getHeight();
        int height = footerHeight + headerHeight + contentLayout.getHeight();
        // The footer is never attached to a window, so it gets explicit layout params, measure and
        // layout at the content width and footer height; without them it would be drawn with zero
        // size.
        View footerLayout = AppUtils.inflate(context, R.layout.share_footer_layout);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, footerHeight);
        footerLayout.setLayoutParams(layoutParams);
        int widthMS = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightMS = View.MeasureSpec.makeMeasureSpec(footerHeight, View.MeasureSpec.EXACTLY);
        footerLayout.measure(widthMS, heightMS);
        footerLayout.layout(0, 0, width, footerHeight);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int color = detailsActivity.getThemeColor(R.attr.colorPrimary);
        // Fills the whole bitmap with the theme's primary colour before the views are drawn over
        // it.
        canvas.drawColor(color);

        detailsActivity.headerView.draw(canvas);

        canvas.save();
        canvas.translate(0f, headerHeight);
        contentLayout.draw(canvas);
        // Moves down by the content height, so the footer lands just below the content. Example:
        // header 200, content 1500, footer 120 give a 1820-pixel bitmap with the footer drawn from
        // y = 1700.
        canvas.translate(0f, height - footerHeight - headerHeight);
        footerLayout.draw(canvas);
        canvas.restore();

        // Named after the current time in milliseconds, so each share writes a new PNG; the bitmap
        // is recycled once BitmapSampler has saved it.
        String name = String.format("%s.png", System.currentTimeMillis());
        String path = BitmapSampler.saveBitmap(name, bitmap);
        bitmap.recycle();
        return path;
    }

    /**
     * 下载过去24小时的AQI历史数据，用于显示再ChartView
     */
    private void loadHistory() {
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        String toDate = AppUtils.formatDate(date);
        // Both ends of the range get the same fixed suffix appended to the formatted date.
        toDate = String.format("%s.1508314Z", toDate);

        // 86,400,000 ms is 24 hours, so the range covers the day before now.
        long yesterday = now - 86400000L;//一天前的时间戳
        date.setTime(yesterday);
        String fromDate = AppUtils.formatDate(date);
        fromDate = String.format("%s.1508314Z", fromDate);
        // Saved for onDataDownload, which passes it to the parser with the response.
        dateKey = fromDate.substring(0, 13);

        String did = detailsActivity.getClientId();
        // Payload shape: "Clientid=<id>;datatype=airquality.1;startDate=<from>;endDate=<to>".
        String payload = String.format("Clientid=%s;datatype=airquality.1;", did);
        payload += "startDate=" + fromDate + ";endDate=" + toDate;

        int timeout = 4096;
        cppController = CppController.getInstance();
        // The listener is registered before the request starts, so the response reaches
        // onDataDownload; onDetach removes it again.
        cppController.setDownloadDataListener(this);
        cppController.downloadDataFromCPP(payload, timeout);
    }
}
