package com.galrilor.airindex.devices;

import static com.galrilor.airindex.devices.MonitorScreensTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.activity.MonitorDetailsActivity;
import com.galrilor.airindex.activity.MonitorSettingActivity;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.bean.DeviceModelBean;
import com.valtedor.sdk.bean.config_net.SoftApConfigNetBean;
import com.valtedor.sdk.coap.SearchLanDeviceList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.api.BravoTiaApiClient;
import app.api.DeviceListResponse;
import app.db.AirDatabase;
import app.fragments.DevicesEditFragment;
import app.softap.SoftApConfigurator;
import app.softap.callback.SoftApDiscoveryListener;
import backend.BackendServer;
import monitor.StandInMonitor;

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

    /** A signed-in user's device list, at the brands the stand-in backend serves, with brand row {@code brand} chosen. */
    private static DevicesEditActivity openBrand(int brand) throws Exception {
        App app = App.getInstance();
        app.setApiToken("client-1"); // the start's MainPresenter.ensureClientId sets it
        // a signed-in user goes straight from the brand or model to the device's page
        app.setIndexConfig(BravoTiaApiClient.getInstance(app).emailLogin("reader@example.com", "clean-air"));
        DevicesEditActivity activity = Robolectric.buildActivity(DevicesEditActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.menu_add_id);
        ListView brands = view(activity, R.id.brand_listView_id);
        waitUntil(() -> brands.getAdapter() != null && brands.getAdapter().getCount() > brand);
        clickRow(brands, brand); // row 0 is the header
        return activity;
    }

    /** The serial page of the Laser Egg 2 (brand "origins", row 1). */
    private static EditText openLaserEggSerial(DevicesEditActivity activity) {
        ListView models = view(activity, R.id.philipsModel_list_id);
        clickRow(models, 1); // row 0 is the "model" label; then "LaserEgg2"
        return view(activity, R.id.laserEgg_sn_edit);
    }

    @Test
    public void aLaserEggIsAddedByBrandModelAndSerial() throws Exception {
        App app = App.getInstance();
        DevicesEditActivity activity = openBrand(1);
        EditText serial = openLaserEggSerial(activity);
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

    @Test
    public void severalMonitorsOfOneSerialArePickedFromAList() throws Exception {
        DevicesEditActivity activity = openBrand(1);
        openLaserEggSerial(activity).setText("LE1002"); // the stand-in has two monitors of that serial
        shadowOf(activity).clickMenuItem(R.id.menu_next_id);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("MonitorList") != null);
        ListView monitors = (ListView) activity.getSupportFragmentManager().findFragmentByTag("MonitorList").getView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, monitors.getAdapter().getCount());

        DeviceBean second = (DeviceBean) monitors.getAdapter().getItem(1);
        clickRow(monitors, 1);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MonitorSettingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(second.deviceId, ((DeviceBean) started.getParcelableExtra("object")).deviceId);
        assertEquals("add", started.getStringExtra("action"));

        MonitorSettingActivity settings = Robolectric.buildActivity(MonitorSettingActivity.class, started).setup().get();
        shadowOf(settings).clickMenuItem(R.id.menu_done_id);
        waitUntil(settings::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void an352MonitorIsFoundByTheMacItsPageSends() throws Exception {
        App app = App.getInstance();
        // the body Air352ConnectFragment sends once the monitor answered SmartConfig with its MAC
        JSONObject body = new JSONObject().put("brand", "352")
                .put("vendor_params", new JSONObject().put("mac_address", "accf23002001"));
        DeviceListResponse response = BravoTiaApiClient.getInstance(app).fetchDevice(body.toString());
        assertEquals(1, response.devices.size());
        assertEquals("air352-2001", response.devices.get(0).deviceId);
    }

    @Test
    public void aDeviceIsFollowedByItsQrCode() throws Exception {
        App app = App.getInstance();
        app.setApiToken("client-1");
        app.setBrandRegistry(BravoTiaApiClient.getInstance(app).fetchConf("app", null));
        Intent intent = new Intent(app, DevicesEditActivity.class).putExtra("action", 1);
        DevicesEditActivity activity = Robolectric.buildActivity(DevicesEditActivity.class, intent).setup().get();
        view(activity, R.id.brand_header_qrcode_scan).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent code = new Intent().putExtra("text", "https://devices.example/appliance/egg-1003");
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, code);
        waitUntil(activity::isFinishing);

        DeviceBean added = AirDatabase.getInstance(app).getDevice("egg-1003");
        assertEquals("Stairs Laser Egg", added.name);
        assertNotNull(BravoTiaApiClient.getInstance(app).fetchApplianceLatest(added).latest);
    }

    @Test
    public void aLuftdatenSensorIsAddedByItsChipId() throws Exception {
        DevicesEditActivity activity = openBrand(4); // "luftdaten"
        EditText chipId = view(activity, R.id.monitor_connect_sn_edit);
        chipId.setText("3001");
        shadowOf(activity).clickMenuItem(R.id.menu_done_id);
        waitUntil(activity::isFinishing);
        DeviceBean added = AirDatabase.getInstance(activity).getDevice("luft-3001");
        assertEquals("luftdaten", added.brandKey);
    }

    @Test
    public void sampleMonitorsOpenTheirDetails() throws Exception {
        App app = App.getInstance();
        // the start loads the brands and samples before the user gets here
        app.setBrandRegistry(BravoTiaApiClient.getInstance(app).fetchConf("app", null));
        Intent intent = new Intent(app, DevicesEditActivity.class).putExtra("action", 1);
        DevicesEditActivity activity = Robolectric.buildActivity(DevicesEditActivity.class, intent).setup().get();
        view(activity, R.id.brand_header_sample).performClick();

        shadowOf(Looper.getMainLooper()).idle();
        ListView samples = (ListView) activity.getSupportFragmentManager().findFragmentByTag("Sample").getView();
        assertEquals(1, samples.getAdapter().getCount());
        clickRow(samples, 0);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MonitorDetailsActivity.class.getName(), started.getComponent().getClassName());
        DeviceBean sample = (DeviceBean) started.getParcelableExtra("object");
        assertEquals("egg-1001", sample.deviceId);
        assertEquals("sample", sample.channel);
    }

    @Test
    public void aLaserEggJoinsTheWifiAndIsFoundByItsNumber() throws Exception {
        StandInMonitor egg = new StandInMonitor(new JSONObject().put("name", "Laser Egg 1001").put("mac", "C8:93:46:10:01:01"));
        System.setProperty("monitor.address", egg.start());
        try {
            DevicesEditActivity activity = openBrand(1);
            clickRow(view(activity, R.id.philipsModel_list_id), 2); // "LaserEgg1"
            EditText ssid = view(activity, R.id.leWifi_ssid_id);
            ssid.setText("Home");
            ((EditText) activity.findViewById(R.id.leWifi_password_id)).setText("secret");
            shadowOf(activity).clickMenuItem(R.id.menu_next_id); // network page -> number page
            shadowOf(activity).clickMenuItem(R.id.menu_next_id); // asks for the number

            AlertDialog numberDialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) numberDialog.findViewById(R.id.dialogEdit_edittext_id)).setText("1001");
            numberDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            assertEquals("Home", egg.getJoinedSsid());
            Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
            DeviceBean found = started.getParcelableExtra("object");
            assertEquals("egg-1001", found.deviceId);
            assertEquals("Home", found.homeSsid);
        } finally {
            System.clearProperty("monitor.address");
            egg.stop();
        }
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

    @Test
    public void aModelKeepsItsFirmwareAndFilterLinksThroughAParcel() throws Exception {
        // the models page keeps the picked model in its saved state as a parcel
        DeviceModelBean model = new DeviceModelBean(new JSONObject("{\"model\":\"AC2889\","
                + "\"latest_firmware\":{\"URL\":\"https://fw.example/ac2889.bin\",\"SWVersion\":258},"
                + "\"filter_url\":{\"hepa\":\"https://shop.example/hepa\"}}"));
        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        DeviceModelBean restored = DeviceModelBean.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("AC2889", restored.model);
        assertEquals("1.2", restored.latestFirmware.getVersionString());
        assertEquals("https://shop.example/hepa", restored.getHepa());
    }

    @Test
    public void lanSearchStoppedAndStartedAgainEndsAtItsTimeout() throws Exception {
        ReflectionHelpers.setStaticField(SearchLanDeviceList.class, "sSearchLanDeviceList", null);
        SearchLanDeviceList search = SearchLanDeviceList.getInstance(App.getInstance());
        System.setProperty("airindex.lansearch", "127.0.0.1:9"); // no device answers there
        try {
            search.searchLanDeviceList(false, 1000, null);
            // the stop message that ends the search at its timeout
            BooleanSupplier scheduled = () -> {
                Handler handler = ReflectionHelpers.getField(search, "mHandler");
                return handler == null || handler.hasMessages(1);
            };
            waitUntil(() -> !search.isStoppedSearchLanDeviceList() && scheduled.getAsBoolean());
            search.stopSearchLanDeviceList();
            search.searchLanDeviceList(false, 1000, null);
            waitUntil(() -> !search.isStoppedSearchLanDeviceList() && scheduled.getAsBoolean());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(search.isStoppedSearchLanDeviceList());
            WifiManager.MulticastLock lock = ReflectionHelpers.getField(search, "mMulticastLock");
            assertFalse(lock.isHeld());
        } finally {
            System.clearProperty("airindex.lansearch");
        }
    }

    @Test
    public void aStrayPacketOnTheSetupPortEndsTheDiscoveryAsFailed() throws Exception {
        boolean[] failed = {false};
        SoftApConfigurator.getInstance(App.getInstance()).startListening(new SoftApDiscoveryListener() {
            @Override public void onDiscoveryDeviceSuccess(SoftApConfigNetBean info) {}
            @Override public void onDiscoveryDeviceFail() { failed[0] = true; }
        });
        byte[] text = "hello".getBytes();
        try (DatagramSocket phone = new DatagramSocket()) {
            // sent again until the listener has bound the port and answered
            waitUntil(() -> {
                try {
                    phone.send(new DatagramPacket(text, text.length, new InetSocketAddress("127.0.0.1", 8000)));
                } catch (java.io.IOException e) {
                    throw new RuntimeException(e);
                }
                return failed[0];
            });
        }
    }
}
