package com.galrilor.airindex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import ads.AppEvents;
import app.ads.FennoBexPresenter;
import app.db.AirDatabase;
import app.fennobex.BaseFennoBexDevice;

import com.galrilor.airindex.App;
import com.galrilor.airindex.FennoBexFilterReceiver;
import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.bean.ReadingBean;
import com.galrilor.airindex.philips.FennoBexManager;
import com.galrilor.airindex.philips.FennoBexUtils;
import com.galrilor.airindex.philips.PhilipsListenerAdapter;

/**
 * The FennoBex purifier of a saved device: connects it through FennoBexManager, shows its reading,
 * fan speed and filter state, changes the speed and opens its schedule. Its presenter keeps the
 * filter's reminder.
 */
public class FennoBexDetailsActivity extends DABasicActivity implements View.OnClickListener {

    public static void start(Context context, String deviceId) {
        Intent intent = new Intent(context, FennoBexDetailsActivity.class);
        intent.putExtra("deviceId", deviceId);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private DeviceBean device;
    private FennoBexManager manager;
    private FennoBexPresenter presenter;
    private BaseFennoBexDevice fennobex;
    private final ConnectListener connectListener = new ConnectListener();
    private final DeviceListener deviceListener = new DeviceListener();

    private TextView statusView;
    private ViewGroup contentLayout;
    private View controlView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyNoActionBarTheme(getThemeMode());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fennobex_details);
        Toolbar toolbar = findViewById(R.id.fennobex_details_toolbar_id);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        statusView = findViewById(R.id.fennobex_details_status_id);
        contentLayout = findViewById(R.id.fennobex_details_content_id);

        // An unknown or missing device id has nothing to connect.
        device = AirDatabase.getInstance(this).getDevice(getIntent().getStringExtra("deviceId"));
        if (device == null) {
            finish();
            return;
        }
        setTitle(device.name);
        AppEvents.trackFennobexDetail();
        // The screen shows none of what the presenter loads (advice, history, manual).
        presenter = new FennoBexPresenter(device.deviceId, null);

        manager = FennoBexManager.getInstance(App.getInstance());
        connect();
    }

    /**
     * The schedule screen takes the device's one listener while it is open: this screen takes it
     * back and shows what changed meanwhile.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (fennobex == null) return;
        fennobex.setListener(deviceListener);
        refreshViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fennobex != null) {
            fennobex.stopPolling();
            fennobex.removeListener(deviceListener);
        }
        if (manager != null) manager.stop();
        if (presenter != null) presenter.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (fennobex != null && fennobex.getMenuId() != -1) {
            getMenuInflater().inflate(fennobex.getMenuId(), menu);
        }
        getMenuInflater().inflate(R.menu.menu_fennobex_details, menu);
        menu.findItem(R.id.fennobex_reminder_id).setChecked(presenter.hasReminder());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (android.R.id.home == id) {
            finish();
            return true;
        }
        if (R.id.fennobex_reminder_id == id) {
            boolean on = !presenter.hasReminder();
            item.setChecked(on);
            presenter.setReminderEnabled(on, this);
            return true;
        }
        // The purifier's modes, by the codes FennoBexUtils.getModeStringRes names.
        int mode = R.id.fennobex_mode_pollution_id == id ? 3
                : R.id.fennobex_mode_allergy_id == id ? 5
                : R.id.fennobex_mode_newcar_id == id ? 4 : -1;
        if (mode == -1 || fennobex == null) return super.onOptionsItemSelected(item);
        fennobex.setMode(mode);
        AppEvents.trackFennobexMode(mode);
        return true;
    }

    @Override
    public void onClick(View v) {
        if (fennobex == null) return;
        if (R.id.fennobex_speed_btn == v.getId()) {
            // The device picks the next speed and is sent it.
            fennobex.cycleFanSpeed();
            AppEvents.trackFennobexControl("speed");
        } else if (R.id.fennobex_schedule_btn == v.getId()) {
            FennoBexScheduleActivity.Companion.start(this, "FennoBex", device.modelNumber);
        }
    }

    /**
     * Bluetooth off: says so and waits for it to come on (ConnectListener.onStateChanged).
     */
    private void connect() {
        if (!manager.isBluetoothEnabled()) {
            statusView.setText(R.string.FennoBex_AddStatusBTDisabled);
            manager.setListener(connectListener);
            return;
        }
        statusView.setText(R.string.FennoBex_AddStatusConnecting);
        manager.connect(device.modelNumber, device.modelId, connectListener);
    }

    private void showDevice(BaseFennoBexDevice fennobex) {
        this.fennobex = fennobex;
        contentLayout.removeAllViews();
        controlView = getLayoutInflater().inflate(fennobex.getLayoutId(), contentLayout, false);
        contentLayout.addView(controlView);
        controlView.findViewById(R.id.fennobex_speed_btn).setOnClickListener(this);
        controlView.findViewById(R.id.fennobex_schedule_btn).setOnClickListener(this);
        invalidateOptionsMenu();
        refreshViews();
    }

    private void refreshViews() {
        if (controlView == null) return;
        ReadingBean reading = fennobex.latestReading;
        ((TextView) controlView.findViewById(R.id.fennobex_reading_name_id)).setText(reading.name);
        ((TextView) controlView.findViewById(R.id.fennobex_reading_value_id)).setText(reading.value);
        TextView levelView = controlView.findViewById(R.id.fennobex_reading_level_id);
        levelView.setText(reading.level);
        levelView.setBackgroundColor(reading.color);
        // A status code (low voltage, no filter, ...) takes the place of the speed.
        int speedRes = fennobex.getStatusTextId(false);
        if (speedRes == 0) speedRes = FennoBexUtils.getSpeedStringRes(fennobex.speedLevel);
        ((TextView) controlView.findViewById(R.id.fennobex_speed_btn)).setText(speedRes);
        // The filter's use in hours, as the device reports it.
        ((TextView) controlView.findViewById(R.id.fennobex_filter_id))
                .setText(FennoBexUtils.getFilterText(fennobex.filterUsageHours));
    }

    private class ConnectListener implements FennoBexManager.ManagerListener {
        @Override
        public void onDeviceReady(BaseFennoBexDevice fennobex, String address) {
            if (isFinishing()) return;
            manager.stop();
            fennobex.setListener(deviceListener);
            showDevice(fennobex);
            if (fennobex.isConnected()) deviceListener.onConnected();
            else fennobex.connect();
        }

        @Override
        public void onConnectFailed() {
            statusView.setText(R.string.FennoBex_Disconnected);
        }

        @Override
        public void onStateChanged(boolean on) {
            if (isFinishing()) return;
            if (on) connect();
            else statusView.setText(R.string.FennoBex_AddStatusBTDisabled);
        }
    }

    private class DeviceListener extends PhilipsListenerAdapter {
        /**
         * Asks for the firmware version, starts polling the status and asks for the filter.
         */
        @Override
        public void onConnected() {
            statusView.setText(null);
            fennobex.requestVersion();
            fennobex.startPolling();
            fennobex.requestFilterStatus();
        }

        @Override
        public void onDisconnected() {
            fennobex.stopPolling();
            statusView.setText(R.string.FennoBex_Disconnected);
        }

        @Override
        public void onUnpaired() {
            statusView.setText(R.string.FennoBex_Disconnected);
        }

        @Override
        public void onCommand(BaseFennoBexDevice sender, int cmd, int value) {
            if (cmd == 6) checkFilter();
            refreshViews();
        }

        /**
         * Keeps the filter's hours for its reminder: a used-up filter arms the reminder's alarm,
         * any other one cancels it.
         */
        private void checkFilter() {
            presenter.checkFilterLevel(fennobex.filterUsageHours);
            presenter.setFilterThreshold(fennobex.filterUsageHours);
            if (fennobex.isFilterExpired() && presenter.hasReminder()) {
                FennoBexFilterReceiver.Companion.postFilterAlarm(FennoBexDetailsActivity.this);
            } else {
                FennoBexFilterReceiver.cancelAlarms(FennoBexDetailsActivity.this);
            }
        }
    }
}
