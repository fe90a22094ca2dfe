/*
 * Shows one air-quality monitoring device: a gauge with the latest index reading, per-pollutant
 * 24-hour charts, health advice cards and a brand footer, plus follow, settings and share actions.
 * onCreate binds the views, then loadDevice resolves the DeviceBean from the launching Intent and
 * binds what the bean already holds before starting RefreshDeviceTask. That background task
 * fetches or syncs details through DeviceRepository, and its onPostExecute rebinds the readings,
 * charts and advice on the main thread. Following and unfollowing each start their own AsyncTask
 * against the repository and also update the local DeviceManager. Sharing builds either a text
 * summary, a URL or a PNG of the screen, depending on the platform picked in the share sheet.
 */
package com.galrilor.airindex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrilor.airindex.FIApp;
import com.galrilor.airindex.R;
import com.galrilor.airindex.image.ImageLoader;
import com.galrilor.airindex.basics.CommonUtils;
import com.galrilor.airindex.basics.EventTracker;
import com.galrilor.airindex.basics.ImageFileSaver;
import com.galrilor.airindex.basics.LogUtils;
import com.galrilor.airindex.basics.ShareHelper;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.bean.HealthAdvice;
import com.galrilor.airindex.bean.LatestBean;
import com.galrilor.airindex.bean.PollutantItem;
import com.galrilor.airindex.bean.ReadingBean;
import com.galrilor.airindex.device.DeviceManager;
import com.galrilor.airindex.network.DeviceQueryResult;
import com.galrilor.airindex.network.DeviceRepository;
import com.galrilor.airindex.widget.AITextView;
import com.galrilor.airindex.widget.AirMeterView;
import com.galrilor.airindex.widget.ChartView;
import com.galrilor.airindex.widget.ToastUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;

/**
 * Acts as the click listener for the follow checkbox, the info view, the brand layout, and every
 * inflated reading and health-advice view; onClick dispatches on the view id.
 */
public class DeviceDetailsActivity extends BaseActivity implements View.OnClickListener{
    /**
     * The %s is filled with device.id when a URL share is chosen in share().
     */
    private final String detailUrlFormat = "https://app.airquality.example/detail/monitor/%s";

    /**
     * Request codes that onActivityResult matches; a result for any other request code is passed
     * on to UMShareAPI.
     */
    private final int requestSettingCode = 1, requestShareCode = 2;
    /**
     * Puts only an id in the Intent; loadDevice then looks the device up in DeviceManager, because
     * this starter sets no "object" extra.
     */
    public static final void startWithDeviceId(Context context, String deviceId){
        Intent intent = new Intent(context.getApplicationContext(), DeviceDetailsActivity.class);
        intent.putExtra("deviceId", deviceId);
        context.startActivity(intent);
    }

    /**
     * Passes the whole parcelable bean under "object", which loadDevice prefers over "deviceId"
     * when both are present.
     */
    public static final void startWithDevice(Context context, DeviceBean device){
        Intent intent = new Intent(context.getApplicationContext(), DeviceDetailsActivity.class);
        intent.putExtra("object", device);
        context.startActivity(intent);
    }

    /**
     * Lets the fragment receive this activity's result, which toggleFollow sets to RESULT_OK or
     * RESULT_CANCELED.
     */
    public static final void startForResult(Fragment fragment, DeviceBean device, int requestCode){
        Intent intent = new Intent(fragment.getContext(), DeviceDetailsActivity.class);
        intent.putExtra("object", device);
        fragment.startActivityForResult(intent, requestCode);
    }

    private Toolbar toolbar;
    private AppCompatCheckBox followCheckBox;
    private LinearLayout contentLayout;
    private AirMeterView indexMeter;
    private TextView indexText, standardText;
    private AITextView rangeValueText;
    private TextView levelDescriptionText;

    private View infoView;
    private LinearLayout chartLayout;
    private LinearLayout healthAdviceLayout;

    private RelativeLayout brandLayout;
    private ImageView brandIcon;
    private TextView brandNameText, brandUrlText;

    /**
     * Top margin in pixels applied to each reading item that bindReadings adds; read from the
     * horizontal-margin dimension in loadDevice.
     */
    private int readingTopMargin;
    /**
     * Flipped on every follow click and used only to choose the activity result; it starts false
     * whatever device.isFollowed() holds.
     */
    private boolean following = false;
    private ImageLoader imageLoader;
    private DeviceManager deviceManager;
    private DeviceRepository deviceRepository;
    private DeviceBean device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // views pick it up; mode 1 selects the light variant.
        if(1==getThemeMode()){
            setTheme(R.style.AppTheme_Light_NoActionBar);
        }else{
            setTheme(R.style.AppTheme_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_details);
        //set tool bar
        toolbar = (Toolbar) findViewById(R.id.device_details_toolBar_id);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        contentLayout = (LinearLayout) findViewById(R.id.detail_contentLayout_id);
        indexMeter = (AirMeterView) findViewById(R.id.detail_indexBar_id);
        indexText = (TextView) findViewById(R.id.detail_index_id);
        standardText = (TextView) findViewById(R.id.detail_standard_id);
        rangeValueText = (AITextView) findViewById(R.id.detail_rangeValue_id);
        levelDescriptionText = (TextView) findViewById(R.id.detail_levelDescription_id);

        infoView = findViewById(R.id.detail_info_id);
        chartLayout = (LinearLayout) findViewById(R.id.detail_chartLayout_id);
        healthAdviceLayout = (LinearLayout) findViewById(R.id.detail_healthAdvice_layout);

        brandLayout = (RelativeLayout) findViewById(R.id.device_detail_brandLayout_id);
        brandIcon = (ImageView) findViewById(R.id.device_detail_brandIcon_id);
        brandNameText = (TextView) findViewById(R.id.device_detail_brandName_id);
        brandUrlText = (TextView) findViewById(R.id.device_detail_brandUrl_id);

        // Needs every view lookup above to have run first, because it binds data into those views
        // and registers their listeners.
        loadDevice();

        EventTracker.trackEvent("origins");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start and end in Umeng analytics use the same page name, so onResume and onPause
        // have to stay paired.
        MobclickAgent.onPageStart("MonitorDetailsActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MonitorDetailsActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterListeners();
        // Cancels the refresh so its onPostExecute does not bind into views of a destroyed
        // activity; the flag also interrupts a running doInBackground.
        if(null != refreshDeviceTask){
            refreshDeviceTask.cancel(true);
        }
        deviceManager = null;
        imageLoader = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_device_details, menu);
        final MenuItem followItem = menu.findItem(R.id.menuDeviceDetails_follow_id);
        MenuItem settingItem = menu.findItem(R.id.menuDeviceDetails_setting_id);
        // Three menu states: with no device both items are hidden, an owner sees only settings,
        // and anyone else sees only the follow checkbox.
        if(null == device){
            followItem.setVisible(false);
            settingItem.setVisible(false);
        }else if(device.isOwner()){
            followItem.setVisible(false);
            final Drawable drawable = settingItem.getIcon();
            tintDrawable(drawable, R.attr.colorActionIconTint);
        }else{
            settingItem.setVisible(false);
            // The follow item's action view is a checkbox; its click is routed to onClick under
            // the menu item id and then to toggleFollow, which reads the checkbox's
            // already-toggled state.
            followCheckBox = (AppCompatCheckBox) MenuItemCompat.getActionView(followItem);
            followCheckBox.setButtonDrawable(R.drawable.btn_follow_selector);
            followCheckBox.setChecked(device.isFollowed());
            followCheckBox.setOnClickListener(this);
            // getAttrColor returns 0 when there is no tint to apply, and then the checkbox keeps
            // its default tint.
            final int colorId = getAttrColor(R.attr.colorActionIconTint);
            if(colorId != 0){
                followCheckBox.setSupportButtonTintList(ColorStateList.valueOf(colorId));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menuDeviceDetails_setting_id:
                // The result comes back under requestSettingCode with the edited device under
                // "object".
                DeviceSettingActivity.startForResult(this, requestSettingCode, device, "modify");
                return true;
            case R.id.menu_share_id:
                // With no network, the share sheet is not opened at all and only a toast is shown.
                if(isNetworkUnavailable()){
                    ToastUtils.show(R.string.disconnect_da, Toast.LENGTH_SHORT);
                }else{
                    FIShareSheetActivity.startForResult(this, requestShareCode);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are dropped for every request code, including results meant for
        // UMShareAPI.
        if(resultCode != RESULT_CANCELED){
            // Merges the edited bean into the current device rather than replacing it, so fields
            // not carried in the result are kept; the title is refreshed because the name may have
            // changed.
            if(requestSettingCode == requestCode && null != data){
                DeviceBean newDevice = data.getParcelableExtra("object");
                device.update(newDevice);
                updateTitle();
            }else if(requestShareCode == requestCode && resultCode == RESULT_OK){
                SHARE_MEDIA media = (SHARE_MEDIA) data.getSerializableExtra("sharePlatform");
                share(media);
            }else{
                UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        switch (id){
            // Opens the app-wide index explanation page, not a page specific to this device.
            case R.id.detail_info_id:
                FIDimWebActivity.open(this, FIApp.getInstance().getIndexInfoUrl());
                break;
            // Each advice view carries its own title and URL, set by bindHealthAdvices.
            case R.id.healthAdvice_layout_id:
                openHealthAdvice(view);
                break;
            case R.id.menuDeviceDetails_follow_id:
                toggleFollow();
                break;
            case R.id.reading_layout_id:
                handleReadingClick(view);
                break;
            // Uses the brand URL both to open the page and as the tracked event value.
            case R.id.device_detail_brandLayout_id:
                openBrandUrl(device.brandUrl);
                EventTracker.trackBrandClick(device.brandUrl);
                break;
        }
    }

    private void openBrandUrl(String url){
        // A missing network shows the same toast as the share menu item and opens nothing.
        if(isNetworkUnavailable()){
            ToastUtils.show(R.string.disconnect_da, Toast.LENGTH_SHORT);
            return;
        }
        CommonUtils.openUrl(getApplicationContext(), url);
    }

    private void toggleFollow() {
        // With following starting at false, the first click sets RESULT_OK and the second sets
        // RESULT_CANCELED, whatever the checkbox shows.
        following = !following;
        if(following){
            setResult(RESULT_OK);
        }else{
            setResult(RESULT_CANCELED);
        }
        // The checkbox has already toggled by the time onClick runs, so checked means the user has
        // just chosen to follow; the remote call and the local DeviceManager change are both made
        // here.
        boolean checked = followCheckBox.isChecked();
        if(checked){
            startFollow();
            deviceManager.addDevice(device);
        }else{
            startUnfollow();
            deviceManager.removeDevice(device.id);
        }
    }

    private void loadDevice() {
        deviceManager = DeviceManager.getInstance(getApplicationContext());
        Intent intent = getIntent();
        // device has to resolve to non-null here, because every bind step below and both refresh
        // paths dereference it.
        if(intent.hasExtra("object")){
            device = intent.getParcelableExtra("object");
        }else{
            String deviceId = intent.getStringExtra("deviceId");
            device = deviceManager.getDevice(deviceId);
        }
        deviceRepository = DeviceRepository.getInstance(getApplicationContext());
        // imageLoader has to be assigned before bindHealthAdvices, which uses this field to load
        // remote advice icons.
        imageLoader = ImageLoader.getInstance();
        readingTopMargin = getDimenPixels(R.dimen.activity_horizontal_margin);

        // Binds from the bean as it arrived first, so the screen shows cached data while
        // startRefresh fetches newer details.
        registerListeners();
        bindLatestReading();
        updateTitle();
        bindHealthAdvices(device.healthAdvices);
        bindBrand();
        startRefresh();
    }

    private void updateTitle() {
        setTitle(device.name);
    }

    // Reading items have no click action.
    private void handleReadingClick(View view){
    }

    /**
     * Reads back the content description (the advice's link title) and the tag (its URL) that
     * bindHealthAdvices stored on the view; the tag must be non-null.
     */
    private void openHealthAdvice(View view){
        CharSequence title = view.getContentDescription();
        String url = view.getTag().toString();
        FIDimWebActivity.openWithTitle(this, url, title);
    }

    private void bindLatestReading(){
        LatestBean latestReadings = device.latest;
        if(null == latestReadings){
            return;
        }
        ReadingBean latestAQI = device.latest.getIndexReading();
        if(null == latestAQI){
            return;
        }
        // The UK DAQI standard uses a 10-point scale and hides the range text; any other standard
        // uses 500, so a value of "42" fills 42/500 of the gauge.
        if("daqi_uk".equals(latestAQI.standardId)){
            indexMeter.setMaxValues(10f);
            CommonUtils.setVisibility(rangeValueText, View.GONE);
        }else{
            indexMeter.setMaxValues(500f);
        }
        // The raw string value is parsed for the gauge but shown unchanged as text.
        float index = CommonUtils.parseFloat(latestAQI.value);
        indexMeter.setValue(index, latestAQI.color);
        indexText.setText(latestAQI.value);
        levelDescriptionText.setText(latestAQI.level);
        // The level label's background has to be a GradientDrawable so its fill can be recoloured
        // to the level colour.
        GradientDrawable gd = (GradientDrawable) levelDescriptionText.getBackground();
        gd.setColor(latestAQI.color);
        standardText.setText(latestAQI.name);
    }

    private void bindReadings(ArrayList<PollutantItem> lastReadings, LatestBean latest) {
        // An empty or null list leaves chartLayout as it is.
        if(CommonUtils.isEmpty(lastReadings)){
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        for(PollutantItem bean : lastReadings){
            // Inflated against chartLayout with attachToRoot false so that LayoutParams of the
            // right type exist to set the margin; each call appends items and never clears earlier
            // ones.
            View readingView = inflater.inflate(R.layout.reading_item_layout, chartLayout, false);
            // Stores the pollutant id as the content description.
            readingView.setContentDescription(bean.id);
            readingView.setOnClickListener(this);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) readingView.getLayoutParams();
            params.topMargin = readingTopMargin;
            chartLayout.addView(readingView, params);
            TextView nameView = (TextView) readingView.findViewById(R.id.reading_name_id);
            TextView levelDescriptionView = (TextView) readingView.findViewById(R.id.reading_levelDescription_id);
            TextView valueView = (TextView) readingView.findViewById(R.id.reading_value_id);
            TextView lastView = (TextView) readingView.findViewById(R.id.reading_last_id);
            TextView unitView = (TextView) readingView.findViewById(R.id.reading_unit_id);
            ChartView chartView = (ChartView) readingView.findViewById(R.id.reading_chartView_id);

            // The chart is filled before the latest lookup, so an item whose reading is missing
            // still shows its 24-hour chart.
            chartView.set24HoursPollutantData(bean.hourlyData);
            if(null != latest){
                // Readings of type "index" are looked up by their type and all others by their id.
                // A missing reading leaves the text views of this item unset.
                ReadingBean reading = latest.getReading("index".equals(bean.type)?bean.type : bean.id);
                if(null == reading){
                    continue;
                }
                nameView.setText(reading.name);

                valueView.setText(reading.value);
                levelDescriptionView.setText(reading.level);
                GradientDrawable gd = (GradientDrawable) levelDescriptionView.getBackground();
                gd.setColor(reading.color);
                lastView.setText(R.string.last24hours);
                unitView.setText(reading.unit);
            }
        }
    }

    private void bindHealthAdvices(ArrayList<HealthAdvice> healthAdvices){
        // Skips when the layout has no advice container.
        if(null == healthAdviceLayout){
            return;
        }
        if(CommonUtils.isEmpty(healthAdvices)){
            return;
        }
        // Clears earlier cards so a second call replaces the first set; an empty list returns
        // above and so leaves the previous cards in place.
        healthAdviceLayout.removeAllViewsInLayout();
        for(HealthAdvice healthAdvice : healthAdvices){
            View healthAdviceView = getLayoutInflater().inflate(R.layout.health_advice_layout, healthAdviceLayout, false);
            healthAdviceView.setOnClickListener(this);

            ImageView icon = (ImageView) healthAdviceView.findViewById(R.id.healthAdvice_icon_id);
            TextView title = (TextView) healthAdviceView.findViewById(R.id.healthAdvice_title_id);
            TextView description = (TextView) healthAdviceView.findViewById(R.id.healthAdvice_description_id);

            GradientDrawable drawable = (GradientDrawable) icon.getBackground();
            drawable.setColor(healthAdvice.color);
            // A bundled resource icon takes precedence over a URL; with neither, only the coloured
            // background shows.
            if(0 != healthAdvice.iconRes){
                icon.setImageResource(healthAdvice.iconRes);
            }else if(!TextUtils.isEmpty(healthAdvice.iconUrl)){
                imageLoader.displayImage(icon, healthAdvice.iconUrl);
            }
            title.setText(healthAdvice.title);
            description.setText(healthAdvice.description);
            // openHealthAdvice reads these two values back when the card is clicked.
            healthAdviceView.setContentDescription(healthAdvice.linkTitle);
            healthAdviceView.setTag(healthAdvice.url);

            healthAdviceLayout.addView(healthAdviceView);
        }
    }

    private void bindBrand() {
        // Takes the loader from ImageLoader.getInstance() directly, not from the imageLoader
        // field.
        ImageLoader.getInstance().displayImage(brandIcon, device.brandIcon);
        brandNameText.setText(device.brandName);
        brandUrlText.setText(device.brandUrl);
    }

    private void registerListeners() {
        brandLayout.setOnClickListener(this);
        infoView.setOnClickListener(this);
    }

    private void unregisterListeners() {
        // The checkbox exists only when the options menu was built for a non-owner, so it may be
        // null here.
        if(null != followCheckBox){
            followCheckBox.setOnClickListener(null);
        }
        brandLayout.setOnClickListener(null);
        infoView.setOnClickListener(null);
    }

    /**
     * 设备详情信息
    */
    private void startRefresh() {
        // The progress indicator is dismissed only in onDetailsLoaded, after the task finishes.
        showProgress();
        refreshDeviceTask = new RefreshDeviceTask();
        refreshDeviceTask.execute();
    }
    private RefreshDeviceTask refreshDeviceTask;
    private class RefreshDeviceTask extends AsyncTask<Void, Void, DeviceBean>{
        @Override
        protected DeviceBean doInBackground(Void... voids) {
            return loadDeviceDetails(voids);
        }

        @Override
        protected void onPostExecute(DeviceBean newDevice) {
            onDetailsLoaded(newDevice);
        }

        /**
         * Runs off the main thread, so it only talks to the repository and must not touch views.
         */
        protected DeviceBean loadDeviceDetails(Void... voids){
            DeviceBean newDevice;
            // A device that already has latest readings goes straight to a detail fetch; otherwise
            // it is synced first and fetched only if needsDetails() still reports missing data.
            if(null != device.latest && !CommonUtils.isEmpty(device.latest.readings)){
                newDevice = deviceRepository.fetchDeviceDetails(device, false, false, true, true, true);
            }else{
                deviceRepository.syncDevice(device);
                if(device.needsDetails()){
                    newDevice = deviceRepository.fetchDeviceDetails(device, false, false, false, true, true);
                }else{
                    newDevice = device;
                }
            }
            return newDevice;
        }

        /**
         * Runs on the main thread; it must handle a non-null newDevice, since it reads its fields
         * directly.
         */
        protected void onDetailsLoaded(DeviceBean newDevice){
            // Rebinds the gauge from the device field, while charts and advice come from the
            // returned bean.
            bindLatestReading();
            bindReadings(newDevice.pollutants, newDevice.latest);
            bindHealthAdvices(newDevice.healthAdvices);
            dismissProgress();
        }
    }

    /**
     * 添加或删除设备
     */
    private void startFollow(){
        deviceSettingTask = new DeviceSettingTask();
        // The literal "url" becomes params[0], which updateSetting passes to followDevice along
        // with the device id.
        deviceSettingTask.execute("url");
    }
    private DeviceSettingTask deviceSettingTask;
    private class DeviceSettingTask extends AsyncTask<String, Void, DeviceQueryResult>{
        @Override
        protected DeviceQueryResult doInBackground(String ... params) {
            return updateSetting(params);
        }

        @Override
        protected void onPostExecute(DeviceQueryResult result) {
            onSettingUpdated(result);
        }

        protected DeviceQueryResult updateSetting(String ... params){
            return deviceRepository.followDevice(device.id, params[0]);
        }

        protected void onSettingUpdated(DeviceQueryResult result){
            // The result is not inspected; clearing the field is the only follow-up.
            deviceSettingTask = null;
        }
    }
    private FetchDeviceTask fetchDeviceTask;
    private void startUnfollow(){
        fetchDeviceTask = new FetchDeviceTask();
        fetchDeviceTask.execute();
    }
    private class FetchDeviceTask extends AsyncTask<String, Void, DeviceQueryResult>{
        @Override
        protected DeviceQueryResult doInBackground(String ... params) {
            return fetchDevice(params);
        }

        @Override
        protected void onPostExecute(DeviceQueryResult result) {
            onFetchFinished(result);
        }

        protected DeviceQueryResult fetchDevice(String ... params){
            // Calls unfollowDevice with only the device id; the execute params are ignored.
            return deviceRepository.unfollowDevice(device.id);
        }

        protected void onFetchFinished(DeviceQueryResult result){
            fetchDeviceTask = null;
        }
    }

    /**
     * share
     */
    private void share(SHARE_MEDIA media) {
        // A null media, meaning no platform was returned, shares nothing.
        if(null == media){
            return;
        }
        String shareText = buildShareText();
        ShareHelper sh = ShareHelper.getInstance();
        // SMS gets only the text summary.
        if(SHARE_MEDIA.SMS == media){
            sh.share(this, ShareHelper.Parameter.createText(media, shareText, "detail"));
        }else if(isWeixinUrlShare(media)){
            LogUtils.debug("MonitorDetailsActivity", String.format("SHARE_TYPE = URL"));
            String url = String.format(detailUrlFormat, device.id);
            sh.share(this, ShareHelper.Parameter.createUrl(media, url, shareText, "detail"));
        }else {
            LogUtils.debug("MonitorDetailsActivity", String.format("SHARE_TYPE = IMAGE"));
            String path = saveShareImage();
            sh.share(this, ShareHelper.Parameter.createImage(media, path, shareText, "detail"));
        }
    }

    private boolean isWeixinUrlShare(SHARE_MEDIA media){
        return (media == SHARE_MEDIA.WEIXIN || media == SHARE_MEDIA.WEIXIN_CIRCLE) && device.shareMode == 1;
    }

    private String buildShareText(){
        // With title "Home", level "Good", AQI "42" and PM2.5 "10", this builds "Home: <index
        // label> Good,AQI=42,PM2.5=10µg/m³," before the trailing comma is cut.
        StringBuilder ss = new StringBuilder(String.format("%s: %s %s,",
                getTitle(),
                getString(R.string.air_quality_index),
                levelDescriptionText.getText()));
        ss.append("AQI=");
        ss.append(String.format("%s,", indexText.getText()));

        if(null != device.latest) {
            ReadingBean pm25 = device.latest.getReading("pm25");
            if (pm25 != null) {
                ss.append(String.format("PM2.5=%s\u00b5g/m\u00b3,", pm25.value));
            }
            ReadingBean pm10 = device.latest.getReading("pm10");
            if(pm10 != null){
                ss.append(String.format("PM10=%s\u00b5g/m\u00b3,",pm10.value));
            }
        }
        // Every appended part ends with a comma, so dropping the last character removes only that
        // final separator.
        return ss.substring(0, ss.length()-1);
    }

    private String saveShareImage(){
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        Resources res = getResources();
        int footerHeight = res.getDimensionPixelSize(R.dimen.share_footer_height);

        // The width of the bitmap comes from contentLayout; its height adds the toolbar, content
        // and footer, for example 56 + 1200 + 100 = 1356 pixels.
        int width = contentLayout.getWidth();
        int toolbarHeight = toolbar.getHeight();
        int contentHeight = contentLayout.getHeight();
        int height = toolbarHeight + contentHeight + footerHeight;

        // The footer is inflated without a parent, so it has to be measured and laid out by hand;
        // without that it would have zero size and draw nothing.
        View footerView = getLayoutInflater().inflate(R.layout.share_footer_layout, null, false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, footerHeight);
        footerView.setLayoutParams(params);
        footerView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(footerHeight, View.MeasureSpec.EXACTLY));
        footerView.layout(0, 0, width, footerHeight);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        //toolBar
        canvas.drawColor(getAttrColor(R.attr.colorPrimary));
        toolbar.draw(canvas);
        // index information
        canvas.save();
        // save() before the translations lets restore() undo both of them.
        canvas.translate(0, toolbarHeight);
        contentLayout.draw(canvas);
        //footer
        canvas.translate(0, height - footerHeight - toolbarHeight);
        footerView.draw(canvas);
        canvas.restore();

        // The current time in milliseconds gives the file name.
        String filename = String.format("%s.png", System.currentTimeMillis());
        String path = ImageFileSaver.save(filename, bitmap);
        // The bitmap is recycled after ImageFileSaver.save returns, so only the saved file's path
        // is passed on to the share.
        bitmap.recycle();
        return path;
    }
}
