package com.galrilor.airindex.devices;

import static com.galrilor.airindex.devices.MonitorScreensTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.activity.MonitorSettingActivity;
import com.galrilor.airindex.bean.DeviceBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.api.BravoTiaApiClient;
import app.db.AirDatabase;
import app.fragments.DevicesEditFragment;
import backend.BackendServer;

/** The device list screen: adding a monitor through brand, model and serial, and removing and reordering devices. */
@RunWith(RobolectricTestRunner.class)
public class DevicesEditTest {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(new File("stubs/backend/data.json"));
        forgetDevices();
    }

    @After
    public void stopBackend() {
        backend.stop();
        forgetDevices();
    }

    /** The database lives as long as the process: each test starts and ends with no devices. */
    private static void forgetDevices() {
        AirDatabase database = AirDatabase.getInstance(App.getInstance());
        for (DeviceBean device : database.getDevices()) database.deleteDevice(device.deviceId);
    }

    /** The view of the page on top, once the fragment transaction has run. */
    private static <T extends View> T view(DevicesEditActivity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(id);
    }

    private static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void aLaserEggIsAddedByBrandModelAndSerial() throws Exception {
        App app = App.getInstance();
        app.setApiToken("client-1"); // the start's MainPresenter.ensureClientId sets it
        // a signed-in user goes straight from the model to the serial page
        app.setIndexConfig(BravoTiaApiClient.getInstance(app).emailLogin("reader@example.com", "clean-air"));
        DevicesEditActivity activity = Robolectric.buildActivity(DevicesEditActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.menu_add_id);
        ListView brands = view(activity, R.id.brand_listView_id);
        waitUntil(() -> brands.getAdapter() != null && brands.getAdapter().getCount() > 1);
        clickRow(brands, 1); // row 0 is the header; then "origins"

        ListView models = view(activity, R.id.philipsModel_list_id);
        clickRow(models, 1); // row 0 is the "model" label; then "LaserEgg2"

        EditText serial = view(activity, R.id.laserEgg_sn_edit);
        serial.setText("LE9999");
        shadowOf(activity).clickMenuItem(R.id.menu_next_id);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.add_device_fail), ShadowToast.getTextOfLatestToast());

        serial.setText("LE1001");
        shadowOf(activity).clickMenuItem(R.id.menu_next_id);
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        MonitorSettingActivity settings = Robolectric.buildActivity(MonitorSettingActivity.class, started.intent).setup().get();
        shadowOf(settings).clickMenuItem(R.id.menu_done_id);
        waitUntil(settings::isFinishing);

        shadowOf(activity).receiveResult(started.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertTrue(activity.isFinishing());
        DeviceBean added = AirDatabase.getInstance(app).getDevice("egg-1001");
        assertEquals("origins", added.brandKey);

        DevicesEditActivity list = Robolectric.buildActivity(DevicesEditActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.editDeviceList_listView_id);
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    private static DeviceBean monitor(String id, String name) {
        DeviceBean device = new DeviceBean();
        device.deviceId = id;
        device.name = name;
        device.brandKey = "origins";
        device.type = 1;
        return device;
    }

    @Test
    public void devicesAreReorderedAndRemoved() {
        App app = App.getInstance();
        AirDatabase database = AirDatabase.getInstance(app);
        database.saveDevice(monitor("egg-1001", "Office"));
        database.saveDevice(monitor("egg-1002", "Kitchen"));
        ActivityController<DevicesEditActivity> controller = Robolectric.buildActivity(DevicesEditActivity.class).setup();
        DevicesEditFragment edit = (DevicesEditFragment) controller.get().getSupportFragmentManager().findFragmentByTag("DevicesEditFragment");
        RecyclerView rows = controller.get().findViewById(R.id.editDeviceList_listView_id);
        assertEquals(2, rows.getAdapter().getItemCount());

        edit.onItemMove(0, 1);
        assertEquals("egg-1002", database.getDevices().get(0).deviceId);

        edit.onItemAction(rows, 0);
        List<DeviceBean> left = database.getDevices();
        assertEquals(1, left.size());
        assertEquals("egg-1001", left.get(0).deviceId);
        assertEquals(1, rows.getAdapter().getItemCount());

        controller.pause().stop().destroy();
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) sent.add(intent.getAction());
        assertEquals(List.of("com.galrilor.airindex.DEVICE_DELETED", "com.galrilor.airindex.DEVICES_CHANGED"), sent);
    }
}
