package com.galrilor.airindex.philips;

import static com.galrilor.airindex.philips.PurifierLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrilor.airindex.App;
import com.galrilor.airindex.MainActivity;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.activity.HomeLabActivity;
import com.galrilor.airindex.activity.PhilipsControlActivity;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.widget.RadioGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import app.adapter.DeviceAdapter;
import app.ads.AdPresenter;
import app.ads.DeviceLinkHandler;
import app.ads.PhilipsDevicePresenter;
import app.ads.SchedulePresenter;
import app.cloud.ApplianceManager;
import app.cloud.CloudDevice;
import app.cloud.CloudSession;
import app.db.AirDatabase;
import app.fragments.DevicesEditFragment;
import app.philips.control.ControlContract;
import app.philips.devicedisplay.DeviceHandlerFactory;
import appliance.BaseAppliance;
import backend.BackendServer;
import io.bravotia.philips.model.ScheduleGroup;
import io.bravotia.philips.model.ScheduleItem;
import purifier.StandInPurifier;

@RunWith(RobolectricTestRunner.class)
public class CloudPurifierTest {
    private static final String DEVICE = "1c5f2b00a1b2c3d4";
    private StandInPurifier purifier;
    private CloudSession session;

    @Before
    public void setUp() throws Exception {
        purifier = PurifierLink.start();
        session = PurifierLink.signIn("user-1");
    }

    @After
    public void tearDown() {
        purifier.stop();
    }

    @Test
    public void cloudPurifierTakesPowerModeAndFanSpeed() throws Exception {
        ArrayList<CloudDevice> devices = PurifierLink.cloudDevices(session);

        BaseAppliance appliance = PhilipsServiceManager.getInstance()
                .getApplianceManager(RuntimeEnvironment.getApplication()).getOrCreateDevice(devices.get(0));
        ControlContract control = (ControlContract) appliance;
        appliance.connect();
        waitFor(appliance::isConnected);
        assertEquals("Living room", appliance.getName());
        assertTrue(control.isPowerOn());

        control.setPower("0");
        control.setOscillationMode("2");
        control.setReserved("A");
        waitFor(() -> "A".equals(control.getModeCodeValue()));

        assertFalse(control.isPowerOn());
        assertEquals("2", control.getFanSpeedMode());
        assertEquals("0", purifier.port(1, "air").getString("pwr"));
    }

    @Test
    public void schedulesAreAddedChangedAndRemoved() throws Exception {
        ArrayList<String> events = new ArrayList<>();
        ArrayList<ScheduleGroup> loaded = new ArrayList<>();
        SchedulePresenter presenter = new SchedulePresenter(DEVICE, new AdPresenter.PresenterListener() {
            @Override
            public void onResult(boolean remove, String message) {
                events.add("removed " + remove);
            }

            @Override
            public void onListLoaded(ArrayList<ScheduleGroup> groups, boolean refreshList, String message) {
                loaded.clear();
                if (groups != null) loaded.addAll(groups);
                events.add("loaded");
            }

            @Override
            public void onStatus(boolean success, String message) {
                events.add("saved " + success);
            }
        });

        ScheduleGroup group = new ScheduleGroup();
        group.id = "group-1";
        group.addItem(item(7, 30, "1"));
        group.addItem(item(9, 0, "0"));
        presenter.onDeviceAdded(group);
        waitFor(() -> events.contains("saved true"));
        presenter.refresh();
        waitFor(() -> events.contains("loaded"));
        assertEquals(1, loaded.size());
        ScheduleGroup stored = loaded.get(0);
        assertEquals(7, stored.getPowerOnItem().hour);

        stored.getPowerOnItem().hour = 8;
        events.clear();
        presenter.onDeviceUpdated(stored);
        waitFor(() -> events.contains("saved true"));
        presenter.refresh();
        waitFor(() -> events.contains("loaded"));
        assertEquals(8, loaded.get(0).getPowerOnItem().hour);

        events.clear();
        presenter.onDeviceRemoved(loaded.get(0));
        waitFor(() -> events.contains("removed true"));
        presenter.refresh();
        waitFor(() -> events.contains("loaded"));
        assertTrue(loaded.isEmpty());
    }

    @Test
    public void aScheduleWithOnlyAPowerOnEntryReportsItsSave() throws Exception {
        ArrayList<String> events = new ArrayList<>();
        SchedulePresenter presenter = new SchedulePresenter(DEVICE, new AdPresenter.PresenterListener() {
            @Override
            public void onResult(boolean remove, String message) {
            }

            @Override
            public void onListLoaded(ArrayList<ScheduleGroup> groups, boolean refreshList, String message) {
            }

            @Override
            public void onStatus(boolean success, String message) {
                events.add("saved " + success);
            }
        });

        ScheduleGroup group = new ScheduleGroup();
        group.id = "group-1";
        group.addItem(item(7, 30, "1"));
        presenter.onDeviceAdded(group);
        waitFor(() -> events.contains("saved true"));
    }

    @Test
    public void everyCloudModelTakesPowerModeAndFanSpeed() throws Exception {
        String[][] models = {{"AC4558/10", null}, {"AC6675/10", null}, {"AC6608/10", null}, {"AC8685/10", null},
                {"AC2889/10", null}, {"AC5665", null}, {"AC5660/10", null}, {"AC2729/10", null}, {"AC3829/10", null},
                {"AC3259/10", null}, {"AC1214/10", null}, {"AC0820/10", "Ms3000"}, {"AC0850/10", "Ms2000"}};
        for (String[] model : models) {
            BaseAppliance appliance = cloudAppliance(model[0], model[1]);
            ControlContract control = (ControlContract) appliance;
            appliance.connect();
            waitFor(appliance::isConnected);
            control.setPower("0");
            control.setOscillationMode("2");
            control.setReserved("A");
            waitFor(() -> "A".equals(control.getModeCodeValue()));
            assertFalse(model[0], control.isPowerOn());
            assertEquals(model[0], "2", control.getFanSpeedMode());
            control.setPower("1");
            control.setReserved("P");
            waitFor(() -> "P".equals(control.getModeCodeValue()));
            assertTrue(model[0], control.isPowerOn());
            appliance.disconnect();
        }
    }

    private static BaseAppliance cloudAppliance(String modelId, String type) {
        CloudDevice device = new CloudDevice();
        device.deviceId = DEVICE;
        device.modelId = modelId;
        device.type = type;
        return new DeviceHandlerFactory(new PHComponentImpl()).createComponent(device);
    }

    /** A fan speed set puts the purifier in manual mode, which its mode label names. */
    @Test
    public void fanSpeedSetShowsTheManualMode() throws Exception {
        BaseAppliance appliance = cloudAppliance("AC2889/10", null);
        ControlContract control = (ControlContract) appliance;
        appliance.connect();
        waitFor(appliance::isConnected);
        control.setOscillationMode("2");
        waitFor(() -> "M".equals(control.getModeCodeValue()));
        assertEquals("Manual", control.getModeLabel());
        appliance.disconnect();
    }

    @Test
    public void ac3829GivesItsSignalStrengthAndItsOwnControlLayout() throws Exception {
        BaseAppliance appliance = cloudAppliance("AC3829/10", null);
        int layout = io.bravotia.philips.appliance.R.layout.philips_ap_detail_control_mario;
        assertFalse(appliance.getRssi() == layout);
        assertEquals(layout, ((ControlContract) appliance).getLayoutRes());
    }

    @Test
    public void controlScreenOfStoredCloudPurifier() throws Exception {
        BackendServer backend = BackendServer.start(new File("stubs/backend/data.json"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The standard the home sets from the backend's configuration.
            App.getInstance().setSelectedId("aqi_us");
            ArrayList<CloudDevice> devices = PurifierLink.cloudDevices(session);
            // Stored as the purifier list stores it (the run's database may hold it as a local one),
            // connected as the home connects it.
            AirDatabase.getInstance(app).deleteDevice(DEVICE);
            ApplianceManager manager = PhilipsServiceManager.getInstance().getApplianceManager(app);
            manager.addDevice(devices.get(0));
            manager.startConnect();
            DeviceBean bean = AirDatabase.getInstance(app).getDevice(DEVICE);
            ActivityController<PhilipsControlActivity> controller = Robolectric.buildActivity(PhilipsControlActivity.class,
                    new Intent(app, PhilipsControlActivity.class).putExtra("object", bean)).setup();
            PhilipsControlActivity activity = controller.get();

            ViewGroup grid = activity.findViewById(R.id.philips_detail_reading_layout_id);
            waitFor(() -> grid != null && grid.isShown() && "12".equals(valueOf(grid.getChildAt(1))));
            assertEquals("3", valueOf(grid.getChildAt(0)));

            activity.findViewById(R.id.philips_control_childlock_btn_id).performClick();
            waitFor(() -> purifier.port(1, "air").optBoolean("cl"));
            Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.philips_control_container_id);
            screen.onContextItemSelected(new RoboMenuItem(R.id.philipsMode_speed2_id));
            waitFor(() -> "2".equals(purifier.port(1, "air").optString("om")));
            screen.onContextItemSelected(new RoboMenuItem(R.id.philipsMode_sleep_id));
            waitFor(() -> "S".equals(purifier.port(1, "air").optString("mode")));

            // The allergen index's history, from the purifier's device cloud.
            RadioGroup tabs = activity.findViewById(R.id.trends_pollutant_radios_id);
            tabs.getChildAt(0).performClick();
            waitFor(() -> activity.findViewById(R.id.trends_chart_view_id).getVisibility() == View.VISIBLE);
            // The PM2.5 history, on the standard's PM2.5 scale from the backend.
            assertEquals("PM2.5", ((TextView) tabs.getChildAt(1)).getText().toString());
            tabs.getChildAt(1).performClick();
            waitFor(() -> activity.findViewById(R.id.trends_chart_view_id).getVisibility() == View.VISIBLE);
            controller.pause().stop().destroy();
        } finally {
            backend.stop();
        }
    }

    @Test
    public void storedCloudPurifierStaysWhenTheHomeLoadsAndItsRowOpensItsControlScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendServer backend = BackendServer.start(new File("stubs/backend/data.json"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        try {
            // Stored as the purifier list stores it, not yet connected.
            AirDatabase.getInstance(app).deleteDevice(DEVICE);
            ApplianceManager manager = PhilipsServiceManager.getInstance().getApplianceManager(app);
            BaseAppliance appliance = manager.addDevice(PurifierLink.cloudDevices(session).get(0));
            appliance.disconnect();
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The home lists the device cloud's purifiers: it connects those it keeps and drops the others.
            waitFor(() -> appliance.isConnected() || !manager.getConnectedDevices().contains(appliance));
            assertNotNull(AirDatabase.getInstance(app).getDevice(DEVICE));

            Intent started = PurifierLink.tapHomeRow(home, "Living room");
            assertEquals(PhilipsControlActivity.class.getName(), started.getComponent().getClassName());
            ActivityController<PhilipsControlActivity> controller = Robolectric.buildActivity(PhilipsControlActivity.class, started).setup();
            ViewGroup grid = controller.get().findViewById(R.id.philips_detail_reading_layout_id);
            waitFor(() -> grid != null && grid.isShown() && "12".equals(valueOf(grid.getChildAt(1))));
            // The configuration's HomeLab address shows the HomeLab button, which opens its page.
            View homeLab = controller.get().findViewById(R.id.philips_detail_homelab_btn);
            assertTrue(homeLab.isShown());
            homeLab.performClick();
            assertEquals(HomeLabActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
            controller.pause().stop().destroy();
        } finally {
            backend.stop();
        }
    }

    @Test
    public void deletedCloudPurifierIsUnboundAndStaysGone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Stored as the purifier list stores it.
        PurifierLink.forget(DEVICE);
        PhilipsServiceManager.getInstance().getApplianceManager(app).addDevice(PurifierLink.cloudDevices(session).get(0));
        ActivityController<DevicesEditActivity> controller = Robolectric.buildActivity(DevicesEditActivity.class).setup();
        DevicesEditFragment edit = (DevicesEditFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("DevicesEditFragment");
        List<DeviceBean> rows = AirDatabase.getInstance(app).getDevices();
        int row = 0;
        while (!DEVICE.equals(rows.get(row).deviceId)) row++;

        edit.onItemAction(controller.get().findViewById(R.id.editDeviceList_listView_id), row);
        waitFor(() -> !purifier.isBound("user-1"));
        assertFalse(AirDatabase.getInstance(app).hasDevice(DEVICE));
        // The next home load signs in again and finds nothing to store.
        assertTrue(PurifierLink.cloudDevices(PurifierLink.signIn("user-1")).isEmpty());
    }

    @Test
    public void sharedPurifierIsAddedByItsShareLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Its owner makes the share link on the purifier's control.
        PurifierLink.forget(DEVICE);
        PhilipsServiceManager.getInstance().getApplianceManager(app).getOrCreateDevice(PurifierLink.cloudDevices(session).get(0));
        DeviceBean bean = new DeviceBean();
        bean.deviceId = DEVICE;
        ArrayList<String> links = new ArrayList<>();
        new PhilipsDevicePresenter(bean).setValueListener(links::add);
        waitFor(() -> !links.isEmpty());

        // Another user opens it, as the QR scan hands it over.
        PurifierLink.signIn("user-2");
        ArrayList<String> outcomes = new ArrayList<>();
        DeviceLinkHandler handler = new DeviceLinkHandler(app, new DeviceLinkHandler.LinkListener() {
            @Override
            public void onInvalidLink() {
                outcomes.add("invalid");
            }

            @Override
            public void onAdded() {
                outcomes.add("added");
            }

            @Override
            public void onError() {
                outcomes.add("error");
            }
        });
        handler.handleDeepLink(links.get(0).replaceAll("code=\\d+", "code=wrong"));
        waitFor(() -> outcomes.size() == 1);
        assertEquals("error", outcomes.get(0));
        assertFalse(AirDatabase.getInstance(app).hasDevice(DEVICE));

        handler.handleDeepLink(links.get(0));
        waitFor(() -> outcomes.size() == 2);
        assertEquals("added", outcomes.get(1));
        assertEquals(6, AirDatabase.getInstance(app).getDevice(DEVICE).type);
        assertTrue(purifier.isBound("user-2"));
    }

    @Test
    public void applianceListFindsTheCloudPurifierAndATapStoresIt() throws Exception {
        // A cloud purifier on the home network that nobody has bound yet.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/purifier/data.json")), StandardCharsets.UTF_8));
        data.getJSONObject("cloud").put("lan_search", true).put("bound", new JSONArray());
        File file = File.createTempFile("purifier", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        purifier.stop();
        purifier = StandInPurifier.start(file);
        PurifierLink.forget(DEVICE);
        PurifierLink.signIn("user-1");

        // Device list -> Philips -> Air purifiers -> Skip opens the appliance list.
        DevicesEditActivity activity = Robolectric.buildActivity(DevicesEditActivity.class).setup().get();
        activity.showPhilipsAppliances(null, "purifier");
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.philips_choose_list_id);
        waitFor(() -> cloudRow(list) >= 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(cloudRow(list)).performClick();

        waitFor(() -> AirDatabase.getInstance(RuntimeEnvironment.getApplication()).hasDevice(DEVICE));
        assertEquals(6, AirDatabase.getInstance(RuntimeEnvironment.getApplication()).getDevice(DEVICE).type);
        assertTrue(purifier.isBound("user-1"));
    }

    /** The row of the appliance list that the cloud purifiers' search found, or -1. */
    private static int cloudRow(RecyclerView list) {
        DeviceAdapter adapter = (DeviceAdapter) list.getAdapter();
        for (int row = 0; adapter != null && row < adapter.getItemCount(); row++) {
            if (adapter.getItem(row) instanceof BaseAppliance) return row;
        }
        return -1;
    }

    private static String valueOf(View item) {
        return ((TextView) item.findViewById(R.id.detailsPollutant_value_id)).getText().toString();
    }

    private static ScheduleItem item(int hour, int minute, String power) {
        ScheduleItem item = new ScheduleItem(DEVICE);
        item.groupId = "group-1";
        item.hour = hour;
        item.minute = minute;
        item.week = "1,3,5";
        item.setCommand("pwr", power);
        return item;
    }
}
