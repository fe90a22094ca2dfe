/*
 * Shows one air-quality monitor in detail: an index meter, a two-column grid of pollutant
 * readings, health-advice cards, brand info and a trend chart. initData gets the device from a
 * parcelable "object" extra or a "deviceId" string, builds a DeviceReadingsPresenter and takes its
 * DeviceDetail, whose latest readings and advice are bound by showError. bindReadings sets aside
 * the reading of type "index" and asks the presenter for its history. The two popup menus change
 * the reading or range and ask again, and results come back through showReadings or
 * showGroupedReadings. Sharing sends a QR code, a text link or a screenshot, depending on the
 * share target and on whether sharing is enabled for the device.
 */
package com.galrilor.airindex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.InfoCard;
import com.galrilor.airindex.bean.LevelDescription;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.bean.LatestBean;
import com.galrilor.airindex.bean.ReadingBean;
import com.galrilor.airindex.qrcode.QRCodeActivity;
import com.galrilor.airindex.widget.AirChartView;
import com.galrilor.airindex.widget.AirMeterView;
import com.galrilor.airindex.widget.LinearProgressBar;
import com.galrilor.airindex.widget.ToastHelper;

import ads.AppEvents;
import androidx.collection.ArrayMap;
import app.db.AirDatabase;
import app.appliance.DeviceDetail;
import graphics.TintedDrawable;
import app.image.ImageLoader;
import app.ads.DeviceReadingsPresenter;
import share.ShareData;
import share.ShareLauncher;
import share.ShareSheet;
import app.util2.BitmapUtils;
import app.util2.ViewUtils;

import io.bravotia.philips.model.AdviceCard;
import io.bravotia.philips.model.PHAirReading;

import java.util.ArrayList;

/**
 * 显示监测设备的详细数据
 */

public class MonitorDetailsActivity extends DABasicActivity implements AirChartView.OnChartSelectListener, View.OnClickListener, DeviceReadingsPresenter.ReadingsView {
    // view
    private View readingSection;
    private View adviceSection;
    private GridLayout readingLayout;

    private TextView trendValueText;
    private AirChartView trendChart;
    private View trendReadingView;
    private TextView trendReadingNameText;
    private View trendRangeView;
    private TextView trendRangeText;

    private Toolbar toolbar;
    private LinearLayout contentLayout;
    //1. Index
    private AirMeterView indexMeter;
    private ImageView infoIcon;
    private TextView indexText;
    private TextView standardText;
    private TextView levelDescriptionText;
    //2. Health Advice
    private LinearLayout adviceContainer;

    //3. Brand
    private View brandLayout;
    private ImageView brandIcon;
    private TextView brandNameText;
    private TextView brandUrlText;
    //
    private int horizontalMargin;
    private int verticalGap;
    private int contentWidth;
    /**
     * Width of one reading grid item. A value of 0 means it has not been computed yet, and
     * createReadingItem fills it on first use.
     */
    private int itemWidth;
    /**
     * Created on first open and reused; cleared in onDestroy.
     */
    private PopupMenu rangeMenu;
    private PopupMenu readingMenu;
    // model
    private DeviceBean device;
    /**
     * Reading whose trend is charted. bindReadings sets it to the reading of type "index", and it
     * changes when the user picks from the reading menu.
     */
    private ReadingBean indexReading; //Trends中index PollutantReading
    private ImageLoader imageLoader;
    private DeviceDetail deviceController;
    private DeviceReadingsPresenter trendsPresenter;

    /**
     * The hourly default matches bindReadings, which requests history (the hourly/daily call) for
     * the first load.
     */
    private int selectedRangeId = R.id.trends_hourly_id; // 默认按小时加载

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-action-bar theme is applied before super.onCreate and setContentView so the
        // layout inflates with it, leaving room for the Toolbar to act as the support action bar.
        int themeMode = getThemeMode();
        applyNoActionBarTheme(themeMode);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor_detail);

        toolbar = (Toolbar) findViewById(R.id.monitor_detail_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The title is hidden in the bar, but bindTitle still sets the activity title, which
        // buildShareText reads back through getTitle().
        actionBar.setDisplayShowTitleEnabled(false);

        //0.
        contentLayout = (LinearLayout) findViewById(R.id.monitor_detail_content_layout);
        //1.
        indexMeter = (AirMeterView) findViewById(R.id.detail_indexBar_id);
        indexText = (TextView) findViewById(R.id.detail_index_id);
        standardText = (TextView) findViewById(R.id.detail_standard_id);
        levelDescriptionText = (TextView) findViewById(R.id.monitor_detail_level_description);
        infoIcon = (ImageView) findViewById(R.id.detail_info_id);
        //2.
        readingSection = findViewById(R.id.monitor_detail_reading_section_id);
        readingLayout = (GridLayout) findViewById(R.id.monitor_detail_reading_layout_id);
        //3.
        adviceSection = findViewById(R.id.monitor_detail_advice_section_id);
        adviceContainer = (LinearLayout) findViewById(R.id.monitor_detail_health_advice_layout);
        //4. ==> bindBrand()
        brandLayout = findViewById(R.id.monitor_detail_brand_layout_id);
        brandIcon = (ImageView) findViewById(R.id.monitor_detail_brand_icon_id);
        brandNameText = (TextView) findViewById(R.id.monitor_detail_brand_name_id);
        brandUrlText = (TextView) findViewById(R.id.monitor_detail_brand_url_id);

        // Both clicks land in onClick and are dispatched by view id.
        brandLayout.setOnClickListener(this);
        infoIcon.setOnClickListener(this);

        // 加载 trends view
        initTrendViews();
        this.initData();

        // device is set inside initData from deviceController, so this works for both the object
        // and the deviceId launch paths.
        AppEvents.trackMonitorDetail(device.brandKey);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_device_details, menu);

        // The settings entry is hidden when there is no device, no access key, or the channel is
        // "sample" or "share". Otherwise its icon is tinted with the theme's action icon colour.
        MenuItem settingsItem = menu.findItem(R.id.menuDeviceDetails_setting_id);
        if (device == null) {
            settingsItem.setVisible(false);
        }
        else if (TextUtils.isEmpty(device.accessKey)
                || "sample".equals(device.channel)
                || "share".equals(device.channel)
                ) {
            settingsItem.setVisible(false);
        }
        else {
            Drawable icon = settingsItem.getIcon();
            tintDrawableByAttr(icon, R.attr.colorActionIconTint);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Listeners are detached so the views, menus and cards no longer hold this activity as
        // their click or scroll target.
        super.onDestroy();

        brandLayout.setOnClickListener(null);
        infoIcon.setOnClickListener(null);

        // trends view listener
        if (this.trendReadingView != null) this.trendReadingView.setOnClickListener(null);
        if (this.trendRangeView != null) this.trendRangeView.setOnClickListener(null);
        if (this.trendChart != null) this.trendChart.setScrollListener(null);

        // 2.
        if (adviceContainer != null) {
            // Each advice card was given this activity as click listener in bindAdvice.
            int count = adviceContainer.getChildCount();
            if ( count > 0) {
                for (int i=0; i<count; i++) {
                    View child = adviceContainer.getChildAt(i);
                    child.setOnClickListener(null);
                }
            }
        }
        // 3.
        if (readingLayout != null) {
            // Each reading item was given this activity as click listener in createReadingItem.
            int count = readingLayout.getChildCount();
            if (count > 0) {
                for (int index=0; index < count; index++) {
                    View view = readingLayout.getChildAt(index);
                    view.setOnClickListener(null);
                }
            }
        }
        // trends menu listener资源释放
        if (this.rangeMenu != null) {
            this.rangeMenu.setOnMenuItemClickListener(null);
            this.rangeMenu = null;
        }
        // trends menu listener资源释放
        if (this.readingMenu != null) {
            this.readingMenu.setOnMenuItemClickListener(null);
            this.readingMenu = null;
        }
        // 切断中间资源引用
        imageLoader = null;
    }

    // 弹出菜单
    private PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // One listener serves both menus. Every reading-menu item has the id
            // trends_reading_name_id, so any other id is a range choice.
            final int id = item.getItemId();
            // 更改时间范围
            if (id != R.id.trends_reading_name_id) {
                // 1. 更改reading range => MENU
                trendRangeText.setText(item.getTitle());
                // 2. 加载数据
                selectedRangeId = id;
                // The new range is kept in selectedRangeId so a later reading change reloads with
                // the same range.
                loadByRange(indexReading, selectedRangeId);
            }
            // 更改 reading
            else {
                // 1. 更改reading basic data => MENU
                trendReadingNameText.setText(item.getTitle());
                // 2. 加载数据
                indexReading = deviceController.latest.getReading(item.getOrder());
                loadByRange(indexReading, selectedRangeId);
            }
            return true;
        }

        // Hourly and daily both call requestHistory. Monthly calls requestReadings with true. Any
        // other id requests nothing.
        private void loadByRange(ReadingBean reading, final int id) {
            switch (id) {
                case R.id.trends_hourly_id:
                    trendsPresenter.requestHistory(reading);
                    break;
                case R.id.trends_daily_id:
                    trendsPresenter.requestHistory(reading);
                    break;
                case R.id.trends_monthly_id:
                    trendsPresenter.requestReadings(reading, true);
                    break;
            }
        }
    };

    private void initData() {
        horizontalMargin = getDimensionSize(R.dimen.activity_horizontal_margin);
        verticalGap = getDimensionSize(R.dimen.dip_20);
        // The full screen width is the base for itemWidth; margins are subtracted in
        // createReadingItem and onConfigurationChanged.
        contentWidth = ViewUtils.getScreenWidth(getApplicationContext());
        // 强制启动db
        AirDatabase.getInstance(getApplicationContext());
        imageLoader = ImageLoader.getInstance();

        // UI
        App app = App.Companion.getInstance();
        // In dark mode or theme mode 2, the info icon is shown as is. Otherwise it is wrapped in a
        // gray TintedDrawable.
        if (app.isDarkMode() || app.getThemeMode() == 2) {
            infoIcon.setImageResource(R.drawable.detail_info);
        }
        else {
            Resources resources = this.getResources();
            TintedDrawable drawable = new TintedDrawable(resources, R.drawable.detail_info, resources.getColor(R.color.gray));
            infoIcon.setImageDrawable(drawable);
        }

        // 1. 传入 device object
        Intent intent = getIntent();
        // An "object" extra wins. Without it, the presenter is built from the "deviceId" string.
        if (intent.hasExtra("object")) {
            device = intent.getParcelableExtra("object");
            trendsPresenter = new DeviceReadingsPresenter(device, this);
        }
        // 2. 传入 deviceId
        else {
            String deviceId = intent.getStringExtra("deviceId");
            trendsPresenter = new DeviceReadingsPresenter(deviceId, this);
        }
        // 加载 实时数据
        deviceController = trendsPresenter.getUpdatedBean();
        // device is replaced by the controller's device, so later code uses that object in both
        // launch paths.
        device = deviceController.device;
        // Already-loaded data is bound at once through showError. Otherwise the controller is told
        // to start loading.
        if (deviceController.isLoaded()) {
            showError();
        }
        else {
            deviceController.startLoad();
        }
    }

    private void initTrendViews() {
        // A ViewStub can be inflated only once, so this runs a single time, from onCreate.
        ViewStub viewStub = (ViewStub) findViewById(R.id.monitor_detail_trends_viewstub);
        viewStub.inflate();
        this.trendValueText = (TextView) findViewById(R.id.trends_chart_value_id);
        this.trendChart = (AirChartView) findViewById(R.id.trends_chart_view_id);
        this.trendReadingView = findViewById(R.id.trends_reading_id);
        this.trendRangeView = findViewById(R.id.trends_range_id);
        this.trendReadingNameText = (TextView) findViewById(R.id.trends_reading_name_id);
        this.trendRangeText = (TextView) findViewById(R.id.trends_range_text_id);

        Resources resources = this.getResources();
        Resources.Theme theme = this.getTheme();
        // The same arrow drawable is set as the end drawable of both the reading-name and range
        // labels.
        VectorDrawableCompat arrowIcon = VectorDrawableCompat.create(resources, R.drawable.arrow_right_menu, theme);
        this.trendReadingNameText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowIcon, null);
        this.trendReadingView.setOnClickListener(this);
        this.trendRangeText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowIcon, null);
        this.trendRangeView.setOnClickListener(this);

        // Chart selections arrive in onValueSelected.
        this.trendChart.setScrollListener(this);
    }

    // ===================================
    //            starter
    // ===================================
    public static final void start(Context context, DeviceBean device) {
        // Unlike startById, no FLAG_ACTIVITY_NEW_TASK is added, so the context passed must be able
        // to start an activity without it, such as an Activity.
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, MonitorDetailsActivity.class);
        intent.putExtra("object", device);
        context.startActivity(intent);
    }

    public static final void startById(Context context, String deviceId) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, MonitorDetailsActivity.class);
        // A non-Activity context has no task to start into, so the new-task flag is added only
        // then.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("deviceId", deviceId);
        context.startActivity(intent);
    }

    public final static void startForResult(Fragment fragment, DeviceBean device, int request) {
        // The result is delivered to the fragment, not to this activity's caller.
        Intent intent = new Intent(fragment.getContext(), MonitorDetailsActivity.class);
        intent.putExtra("object", device);
        fragment.startActivityForResult(intent, request);
    }

    // ===================================
    //        OnChartSelectListener
    // ===================================
    @Override
    public void onValueSelected(String value, float xCoord) {
        // The value label follows the selected point horizontally by using the chart's x
        // coordinate as its translation.
        trendValueText.setTranslationX(xCoord);
        trendValueText.setText(value);
    }

    // ===================================
    //          ReadingsView
    // ===================================
    @Override
    public void showError()
    {
        // Binds every section from the controller's current latest readings and advice. initData
        // calls it when the controller is already loaded.
        bindIndex();
        bindReadings(deviceController.latest);
        bindAdvice(deviceController.advice);

        bindTitle();
        bindBrand();
    }

    @Override
    public void showReadings(ArrayList<LevelDescription> points, ArrayList<String> ticks) {
        // A null list leaves the chart as it was.
        if (points == null) return;

        String readingName = trendReadingNameText.getText().toString();
        // The label text currently shown for the reading is passed to the chart as its name.
        trendChart.setDayData(points, ticks, readingName);
        ViewUtils.setViewVisibility(trendValueText, View.VISIBLE);
    }

    @Override
    public void showGroupedReadings(ArrayMap<String, ArrayList<LevelDescription>> groups, ArrayList<String> ticks) {
        if (groups == null) return;

        // Grouped data is charted without changing the value label's visibility.
        String readingName = trendReadingNameText.getText().toString();
        trendChart.setGroupedData(groups, ticks, readingName);
    }

    // ===================================
    //          - 生命周期
    // ===================================
    @Override
    protected void onPause() {
        super.onPause();
        AppEvents.reportPageEnd("MonitorDetailsActivity");
        AppEvents.reportPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEvents.reportPageStart("MonitorDetailsActivity");
        AppEvents.reportResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Open popups are dismissed so they are not left attached to a window that is no longer
        // visible.
        if (rangeMenu != null) rangeMenu.dismiss();
        if (readingMenu != null) readingMenu.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result is ignored, whatever the request.
        if (resultCode == Activity.RESULT_CANCELED) return;

        // 用户修改了device info
        if (1 == requestCode && data != null) {
            DeviceBean newDevice = data.getParcelableExtra("object");
            device.copyUserFields(newDevice);
            bindTitle();
        }
    }

    // ===================================
    //          OnClickListener
    // ===================================
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.detail_info_id:
                // The info icon opens the reading page for the app's selected id. Reading items
                // instead use the kind stored in their tag by createReadingItem.
                String pollutant = App.Companion.getInstance().getSelectedId();
                FIDimWebActivity.launchReading(this, pollutant);
                break;

            case R.id.detailsPollutant_layout_id: //PollutantReading
                String content = view.getTag().toString();
                FIDimWebActivity.launchReading(this, content);
                break;

            case R.id.trends_reading_id:
                showReadingMenu();
                break;
            case R.id.trends_range_id:
                showRangeMenu();
                break;
            // 打开品牌网址
            case R.id.monitor_detail_brand_layout_id:
                // The brand URL is opened (or refused in DA mode) and then tracked.
                openBrandUrl(device.brandUrl);
                AppEvents.trackDetailBrand(device.brandUrl);
                break;
            case R.id.health_advice_layout_id:
                // Advice cards carry their action address in the tag and their icon name in the
                // content description, both set by bindAdvice.
                openAdvice(view);
                break;
        }
    }

    /*
     * 屏幕尺寸变化时重新计算 reading item 宽度
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 1. Reading
        this.contentWidth = ViewUtils.getScreenWidth(getApplicationContext());
        // Two items per row, with three margins subtracted. For example, a 1080 px screen and a 48
        // px margin give (1080 - 96 - 48) / 2 = 468 px.
        this.itemWidth = (contentWidth - horizontalMargin*2 - horizontalMargin) / 2;
        int count = readingLayout.getChildCount();
        for (int i=0; i<count; i++) {
            View view = readingLayout.getChildAt(i);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Existing items get the new width by changing their layout params in place.
            params.width = itemWidth;
        }
    }

    private void openAdvice(View view) {
        final CharSequence description = view.getContentDescription();
        String advice = view.getTag().toString();
        // A null content description is passed on as null rather than converted.
        FIDimWebActivity.Companion.launchWithParams(this, description != null ? description.toString() : null, advice);
    }

    private void showRangeMenu() {
        if (rangeMenu == null) {
            // The menu anchors to the range view and is built once. The daily and monthly entries
            // are removed, so those ranges cannot be picked from it.
            rangeMenu = new PopupMenu(this, trendRangeView);
            rangeMenu.inflate(R.menu.menu_trends_range);
            rangeMenu.setOnMenuItemClickListener(menuListener);
            Menu menu = rangeMenu.getMenu();
            menu.removeItem(R.id.trends_daily_id);
            menu.removeItem(R.id.trends_monthly_id);
        }
        rangeMenu.show();
    }

    private void showReadingMenu() {
        // With no latest data or no readings, the tap does nothing and no menu is created.
        if (this.deviceController.latest == null) return;
        ArrayList<ReadingBean> results = deviceController.latest.readings;
        if (ViewUtils.isEmpty(results)) return;

        // The menu is built once from the readings at first open. Each item's order is its index,
        // which menuListener uses to look up the reading.
        if (readingMenu == null) {
            readingMenu = new PopupMenu(this, trendReadingView);
            readingMenu.setOnMenuItemClickListener(menuListener);
            Menu menu = readingMenu.getMenu();
            for (int i =0, k = results.size(); i<k; i++) {
                ReadingBean item = results.get(i);
                menu.add(Menu.NONE, R.id.trends_reading_name_id, i, item.name);
            }
        }
        readingMenu.show();
    }

    // ===========================================
    //          -- load & bind data
    // ===========================================
    private void bindBrand() {
        // The logo is loaded by URL through the shared ImageLoader. Name and URL text come
        // straight from the device.
        this.imageLoader.display(brandIcon,
                device.brandSmallLogoUrl);
        brandNameText.setText(device.displayBrandModel);
        brandUrlText.setText(device.brandUrl);
    }

    /**
     * bind Index
     */
    private void bindIndex()
    {
        LatestBean latest = deviceController.latest;
        // With no latest data, the index section keeps its current state.
        if (latest == null) return;

        PHAirReading index = latest.findIndexReading();
        // 无数据
        if (index == null) {
            // With no index reading, the info icon and level badge are hidden and the standard
            // text shows the no-data string.
            infoIcon.setVisibility(View.GONE);
            levelDescriptionText.setVisibility(View.GONE);
            standardText.setText(R.string.Common_NoData);
        } else {
            // Meter end labels 0 and 500 are set for every kind except "daqi_uk".
            if (!"daqi_uk".equals(index.kind)) {
                indexMeter.setLabels("0", "500");
            }
            // The meter animates to the reading's ratio in its colour.
            indexMeter.setFractionAnimated(index.ratio, index.color);
            indexText.setText(index.value);
            levelDescriptionText.setText(index.level);
            // The level badge's background must be a GradientDrawable. It is recoloured to the
            // reading's colour.
            GradientDrawable levelDescriptionBackground = (GradientDrawable) levelDescriptionText.getBackground();
            levelDescriptionBackground.setColor(index.color);

            standardText.setText(index.name);
        }
    }

    private void bindTitle() {
        this.setTitle(device.name);
    }

    private boolean isOwnDevice() {
        // Only a sharingEnabled value of exactly 1 counts as the user's own device. This picks the
        // share flow and the share content.
        return device.sharingEnabled == 1;
    }

    private void showQrCode() {
        String message = "https://devices.example/appliance/%s";
        // The QR payload is a device URL built by inserting deviceId into the template.
        message = String.format(message, device.deviceId);
        QRCodeActivity.start(this, message, device.name, device.displayBrandModel);
    }

    private void openBrandUrl(String url) {
        // In DA mode the URL is not opened and a toast is shown instead.
        if (this.isDaMode()) {
            ToastHelper.toaster.show(R.string.amap_da_disconnect);
        }
        else {
            ViewUtils.openUrl(this, url);
        }
    }

    private void showShareScreen() {
        ShareSheet.show(this, new ShareChoiceListener());
    }

    private void showShareWXQRDialog() {
        ShareSheet.showQrCode(this, new ShareChoiceListener());
    }

    private class ShareChoiceListener implements ShareSheet.TargetListener {
        @Override
        public void onSelected(ShareSheet.ShareTarget target) {
            // QR code
            final int type = target.type;
            // Target type 1 shows the QR code. Other targets share a screenshot for devices that
            // are not the user's own, and a text link otherwise.
            if (1 == type) {
                showQrCode();
            }
            // 他人device->截屏分享
            else if (!isOwnDevice()) {
                ShareData shareData = ShareData.createImageShare(target, captureShareImage(), buildShareText(), "detail");
                new ShareLauncher().startShare(MonitorDetailsActivity.this, shareData);
            }
            else {
                // The link uses the same device URL template as showQrCode.
                ShareData shareData = ShareData.createTextShare(target, String.format("https://devices.example/appliance/%s",device.deviceId), buildShareText(), "detail");
                new ShareLauncher().startShare(MonitorDetailsActivity.this, shareData);
            }
        }
    }

    /**
     * 截图分享
     */
    private String captureShareImage() {
        final Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        // The image stacks toolbar, content and a footer. For example, toolbar 168, content 2000
        // and footer 200 give a height of 2368.
        int footHeight = getResources().getDimensionPixelSize(R.dimen.share_footer_height);

        int offset;
        int width = contentLayout.getWidth();
        int toolHeight = toolbar.getHeight();
        int height = toolHeight + contentLayout.getHeight() + footHeight;
        // The footer has no parent, so it is measured and laid out by hand at the content width
        // and footer height before it can be drawn.
        View footer = getLayoutInflater().inflate(R.layout.share_footer_layout, null, false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, footHeight);
        footer.setLayoutParams(params);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(footHeight, View.MeasureSpec.EXACTLY);
        footer.measure(widthSpec, heightSpec);
        footer.layout(0, 0, width, footHeight);

        // ARGB_8888 keeps full colour and alpha. The bitmap is filled with colorPrimary first so
        // transparent areas are not left empty.
        Bitmap capture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(capture);
        int backgroundColor = resolveColorAttr(R.attr.colorPrimary);
        canvas.drawColor(backgroundColor);
        toolbar.draw(canvas);
        offset = toolHeight;

        // save/restore wraps the translations so the canvas origin is back at the top after the
        // content and footer are drawn.
        canvas.save();
        canvas.translate(0, offset);
        contentLayout.draw(canvas);
        // Height minus footer height minus the toolbar offset equals the content height. With the
        // numbers above, 2368 - 200 - 168 = 2000, so the footer starts right below the content.
        int footTranslate = height - footHeight - offset;
        canvas.translate(0, footTranslate);
        footer.draw(canvas);
        canvas.restore();
        // save to disk
        String filename = String.format("%s.png", System.currentTimeMillis());
        String imagePath = BitmapUtils.saveBitmapToCache(capture, filename);
        // recycle
        capture.recycle();
        return imagePath;
    }

    /*
     * 设置主界面 菜单
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        switch (menuId) {
            case android.R.id.home:
                // Home acts like Back.
                onBackPressed();
                return true;

            case R.id.menuDeviceDetails_setting_id:
                // Request code 1 is the one onActivityResult checks to pick up edited device
                // fields.
                MonitorSettingActivity.Launcher.start(this, 1, device, "modify");
                return true;

            case R.id.menu_share_id:
                // In DA mode, sharing is refused with a toast. Otherwise, own devices get the QR
                // share dialog and other devices get the general share sheet.
                if (isDaMode()) {
                    ToastHelper.toaster.show(R.string.amap_da_disconnect);
                    return true;
                }
                if (isOwnDevice()) {
                    showShareWXQRDialog();
                }
                else {
                    showShareScreen();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * load health advice
     */
    private void bindAdvice(ArrayList<InfoCard> list)
    {
        // With no container or no cards, the advice section is not touched.
        if (adviceContainer == null) {
            return;
        }

        if (ViewUtils.isEmpty(list)) {
            return;
        }

        adviceSection.setVisibility(View.VISIBLE);
        // Old cards are removed first, so binding again replaces the cards instead of adding to
        // them.
        adviceContainer.removeAllViewsInLayout();
        for (AdviceCard card : list) {
            View view = getLayoutInflater().inflate(R.layout.health_advice_layout, adviceContainer, false);
            // Each card's click goes to onClick, which calls openAdvice for the
            // health_advice_layout_id.
            view.setOnClickListener(this);

            ImageView iconView = (ImageView) view.findViewById(R.id.health_advice_icon_id);
            TextView titleView = (TextView) view.findViewById(R.id.health_advice_title_id);
            TextView contentView = (TextView) view.findViewById(R.id.health_advice_description_id);
            // 1.
            GradientDrawable background = (GradientDrawable) iconView.getBackground();
            background.setColor(card.color);

            // A local icon resource wins over a remote icon address. With neither, the layout's
            // default image stays.
            if (card.iconRes != 0) {
                iconView.setImageResource(card.iconRes);
            }
            else if (!TextUtils.isEmpty(card.iconAddress)) {
                this.imageLoader.display(iconView, card.iconAddress);
            }
            titleView.setText(card.title);
            contentView.setText(card.description);
            // openAdvice reads these back: the icon name becomes the page title argument and the
            // action address becomes the page to open.
            view.setContentDescription(card.iconName);
            view.setTag(card.actionAddress);
            adviceContainer.addView(view);
        }
    }

    /*
     * 加载: Pollutant readings
     */
    private void bindReadings(LatestBean latest) {
        // Null latest data or an empty reading list leaves the reading section unchanged.
        if (latest == null || ViewUtils.isEmpty(latest.readings)) {
            return;
        }
        readingSection.setVisibility(View.VISIBLE);
        // index counts only grid items, so the index reading does not take a grid position and the
        // row arithmetic in createReadingItem stays right.
        int index = 0;
        for (ReadingBean item: latest.readings) {
            // 遇到 index 单独处理
            if ("index".equals(item.type)) {
                // The index reading is kept for the trend chart and gets no grid item. If several
                // readings have the type "index", the last one wins.
                indexReading = item;
            }
            else {
                View view = createReadingItem(item, index, readingLayout);
                readingLayout.addView(view);
                index += 1;
            }
        }
        // 加载 index 的趋势数据
        if (indexReading != null) {
            // The first trend load requests history, matching the hourly default in
            // selectedRangeId.
            trendsPresenter.requestHistory(indexReading);
        }
    }

    private View createReadingItem(ReadingBean item, int index, ViewGroup parent)
    {
        // Computed once, from the width known at first use. onConfigurationChanged recomputes it
        // when the screen width changes.
        if (this.itemWidth == 0) {
            // 每行2个item
            itemWidth = (contentWidth - horizontalMargin*2 - horizontalMargin) / 2;
        }

        // Inflating with the parent but without attaching gives GridLayout params, which the cast
        // below relies on.
        View view = getLayoutInflater().inflate(R.layout.reading_item_layout, parent, false);
        TextView unitView = (TextView) view.findViewById(R.id.detailsPollutant_unit_id);
        TextView nameView = (TextView) view.findViewById(R.id.detailsPollutant_name_id);
        TextView valueView = (TextView) view.findViewById(R.id.detailsPollutant_value_id);
        TextView descView =(TextView) view.findViewById(R.id.detailsPollutant_desc_id);
        LinearProgressBar progressBar = (LinearProgressBar) view.findViewById(R.id.detailsPollutant_bar_id);

        // 1.
        view.setTag(item.kind);
        view.setOnClickListener(this);
        // 2. pollutant data
        nameView.setText(item.name);
        valueView.setText(item.value);
        descView.setText(item.level);
        unitView.setText(item.unit);
        progressBar.setProgressColor(item.color);

        ViewGroup.MarginLayoutParams params = (GridLayout.LayoutParams) view.getLayoutParams();
        params.width = itemWidth;
        params.setMarginStart(horizontalMargin);
        // 非第一行
        if ((index/2) > 0) {
            params.topMargin = verticalGap;
        }
        return view;
    }

    // 分享文字
    private String buildShareText() {
        StringBuilder builder = new StringBuilder();
        // The text is built from values already shown on screen, with a comma after each field.
        // For example, "Room: <index label> Good,AQI=42,PM2.5=12µg/m³,".
        builder.append(String.format("%s: %s %s,", getTitle(), getString(R.string.air_quality_index), levelDescriptionText.getText()));
        builder.append("AQI=");
        builder.append(String.format("%s,", indexText.getText()));
        if (deviceController.latest != null) {
            PHAirReading pm2 = deviceController.latest.findReading("pm25");
            if (pm2 != null) {
                // PM2.5 and PM10 are appended only when latest data exists and holds those
                // readings.
                builder.append(String.format("PM2.5=%sµg/m³,", pm2.value));
            }
            PHAirReading pm10 = deviceController.latest.findReading("pm10");
            if (pm10 != null) {
                builder.append(String.format("PM10=%sµg/m³,", pm10.value));
            }
        }
        // The AQI field always ends with a comma, so there is always a last character, and
        // dropping it removes the trailing separator.
        builder.setLength(builder.length()-1);
        return builder.substring(0);
    }
}
