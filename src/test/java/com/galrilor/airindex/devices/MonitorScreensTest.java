package com.galrilor.airindex.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.gridlayout.widget.GridLayout;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.MonitorDetailsActivity;
import com.galrilor.airindex.activity.MonitorSettingActivity;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.bean.LevelDescription;
import com.galrilor.airindex.bean.ReadingBean;
import com.galrilor.airindex.widget.AirChartView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.ads.DeviceReadingsPresenter;
import app.appliance.DeviceRegistry;
import app.db.AirDatabase;
import backend.BackendServer;

/** The monitor's details screen, opened by id as MainActivity opens it, and its settings screen. */
@RunWith(RobolectricTestRunner.class)
public class MonitorScreensTest {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(new File("stubs/backend/data.json"));
        // the registry lives as long as the process: each test starts with a new one
        ReflectionHelpers.setStaticField(DeviceRegistry.class, "instance", null);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** The Laser Egg of the stand-in's data, followed as the add flow stores it. */
    private static void followLaserEgg(Application app) {
        DeviceBean device = new DeviceBean();
        device.deviceId = "egg-1001";
        device.accessKey = "key-1001";
        device.name = "Office Laser Egg";
        device.brandKey = "origins";
        device.type = 1;
        AirDatabase.getInstance(app).saveDevice(device);
    }

    private static MonitorDetailsActivity openDetails(Application app) throws InterruptedException {
        MonitorDetailsActivity.startById(app, "egg-1001");
        Intent intent = shadowOf(app).getNextStartedActivity();
        MonitorDetailsActivity details = Robolectric.buildActivity(MonitorDetailsActivity.class, intent).setup().get();
        TextView index = details.findViewById(R.id.detail_index_id);
        waitUntil(() -> "63".contentEquals(index.getText()));
        return details;
    }

    @Test
    public void detailsShowTheMonitorsReadings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        followLaserEgg(app);

        MonitorDetailsActivity details = openDetails(app);

        assertEquals("US AQI", ((TextView) details.findViewById(R.id.detail_standard_id)).getText().toString());
        GridLayout readings = details.findViewById(R.id.monitor_detail_reading_layout_id);
        assertEquals(1, readings.getChildCount());
        assertEquals("18", ((TextView) readings.getChildAt(0).findViewById(R.id.detailsPollutant_value_id)).getText().toString());
        assertEquals("Office Laser Egg", details.getTitle().toString());
    }

    @Test
    public void brandLinkShowsTheBrandsWebsite() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // stored with its brand's website, as the add flow keeps it
        DeviceBean device = new DeviceBean();
        device.deviceId = "egg-1001";
        device.accessKey = "key-1001";
        device.name = "Office Laser Egg";
        device.brandKey = "origins";
        device.brandUrl = "https://vendor.example/brands/origins/index.html";
        device.type = 1;
        AirDatabase.getInstance(app).deleteDevice("egg-1001");
        AirDatabase.getInstance(app).saveDevice(device);

        MonitorDetailsActivity details = openDetails(app);

        assertEquals("https://vendor.example/brands/origins/index.html",
                ((TextView) details.findViewById(R.id.monitor_detail_brand_url_id)).getText().toString());
    }

    @Test
    public void settingsRenameTheMonitorAndRefuseAnEmptyName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        followLaserEgg(app);
        MonitorDetailsActivity details = openDetails(app);

        shadowOf(details).clickMenuItem(R.id.menuDeviceDetails_setting_id);
        ShadowActivity.IntentForResult started = shadowOf(details).getNextStartedActivityForResult();
        MonitorSettingActivity settings = Robolectric.buildActivity(MonitorSettingActivity.class, started.intent).setup().get();
        EditText name = settings.findViewById(R.id.deviceResult_name_id);

        name.setText("  ");
        shadowOf(settings).clickMenuItem(R.id.menu_done_id);
        assertEquals(app.getString(R.string.device_specify_name), ShadowToast.getTextOfLatestToast());

        name.setText("Kitchen");
        shadowOf(settings).clickMenuItem(R.id.menu_done_id);
        waitUntil(settings::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("Kitchen", AirDatabase.getInstance(app).getDevice("egg-1001").name);

        shadowOf(details).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        assertEquals("Kitchen", details.getTitle().toString());
    }

    @Test
    public void monthlyReadingsListEachMonthNewestFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        followLaserEgg(app);
        MonitorDetailsActivity details = openDetails(app);

        DeviceReadingsPresenter presenter = ReflectionHelpers.getField(details, "trendsPresenter");
        presenter.requestReadings(ReadingBean.createPm25(), true);
        AirChartView chart = details.findViewById(R.id.trends_chart_view_id);
        waitUntil(() -> ReflectionHelpers.getField(chart, "groupedData") != null);

        ArrayMap<String, ArrayList<LevelDescription>> months = ReflectionHelpers.getField(chart, "groupedData");
        ArrayList<LevelDescription> days = months.valueAt(months.size() - 1);
        assertTrue(days.get(0).time.after(days.get(1).time));
    }
}
