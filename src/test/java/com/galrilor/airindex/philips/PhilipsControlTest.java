package com.galrilor.airindex.philips;

import static com.galrilor.airindex.philips.PurifierLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galrilor.airindex.MainActivity;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.PhilipsControlActivity;
import com.galrilor.airindex.activity.PhilipsSettingActivity;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.widget.PickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;


import java.io.File;

import app.db.AirDatabase;
import app.fragments.PhilipsDetailFragment;
import app.philips.control.ControlContract;
import appliance.AbstractDevice;
import appliance2.DeviceManager;
import backend.BackendServer;
import purifier.StandInPurifier;

@RunWith(RobolectricTestRunner.class)
public class PhilipsControlTest {
    static final String DEVICE = "1c5f2b00a1b2c3d4";
    private StandInPurifier purifier;

    @Before
    public void setUp() throws Exception {
        purifier = PurifierLink.start();
    }

    @After
    public void tearDown() {
        purifier.stop();
    }

    /** The purifier as the device list knows it: found on the network and kept in the database. */
    static void knowPurifier() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        PurifierLink.discover();
        DeviceBean bean = new DeviceBean();
        bean.deviceId = DEVICE;
        bean.type = 2;
        bean.name = "Living room";
        bean.brandKey = "philips";
        AirDatabase.getInstance(app).addDevice(bean);
    }

    private static String valueOf(View item) {
        return ((TextView) item.findViewById(R.id.detailsPollutant_value_id)).getText().toString();
    }

    /** Opens the control screen as MainActivity opens it for a purifier notification. */
    private static ActivityController<PhilipsControlActivity> open() {
        Application app = RuntimeEnvironment.getApplication();
        PhilipsControlActivity.start(app, DEVICE);
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(PhilipsControlActivity.class, intent).setup();
    }

    /** The purifier's states reach the open screen once the purifier is subscribed, as the home subscribes those it lists. */
    private static ActivityController<PhilipsControlActivity> subscribed(ActivityController<PhilipsControlActivity> controller) {
        ((AbstractDevice) controller.get().getDeviceControl().getDevice()).subscribe();
        return controller;
    }

    /** The value line of a control button. */
    private static String shownValue(View button) {
        return ReflectionHelpers.getField(button, "secondaryText");
    }

    /** The purifier reports another model: the app makes the control class of that model. */
    private void becomes(String model) throws Exception {
        purifier.port(1, "device").put("modelid", model);
        PurifierLink.forget(DEVICE);
        knowPurifier();
    }

    /** Opens the screen, opens the button's menu as a tap does and picks the item from it. */
    private void pick(int button, int item, String key, String value) throws Exception {
        ActivityController<PhilipsControlActivity> controller = open();
        PhilipsControlActivity activity = controller.get();
        activity.findViewById(button).performClick();
        activity.getSupportFragmentManager().findFragmentById(R.id.philips_control_container_id)
                .onContextItemSelected(new RoboMenuItem(item));
        waitFor(() -> value.equals(purifier.port(1, "air").optString(key)));
        controller.pause().stop().destroy();
    }

    @Test
    public void otherModelsOpenAndTakeTheirMenus() throws Exception {
        // JaguarControl, also for a purifier that reports no model id: its fan speed menu
        becomes("AC4373");
        pick(R.id.philips_control_fanspeed_btn_id, R.id.philipsSpeed_2_id, "om", "2");
        becomes("");
        pick(R.id.philips_control_fanspeed_btn_id, R.id.philipsSpeed_3_id, "om", "3");
        // SimbaControl and MicrocubeControl: the mode menu, its titles from the model
        becomes("AC1214/10");
        pick(R.id.philips_control_auto_btn_id, R.id.philipsMode_allergy_id, "mode", "A");
        becomes("AC6675/10");
        pick(R.id.philips_control_auto_btn_id, R.id.philipsMode_formaldehyde_id, "mode", "F");
        // The purifier services outlive the test: the next test finds the purifier of the data file.
        PurifierLink.forget(DEVICE);
    }

    @Test
    public void controlScreenShowsReadingsAndChangesThePurifier() throws Exception {
        knowPurifier();
        ActivityController<PhilipsControlActivity> controller = open();
        PhilipsControlActivity activity = controller.get();
        ControlContract control = activity.getDeviceControl().getDevice();
        AbstractDevice device = (AbstractDevice) control;
        device.unsubscribe();
        device.subscribe();
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentById(R.id.philips_control_container_id);
        assertTrue(fragment instanceof PhilipsDetailFragment);

        View grid = activity.findViewById(R.id.philips_detail_reading_layout_id);
        waitFor(() -> grid.getVisibility() == View.VISIBLE && "12".equals(valueOf(
                ((android.view.ViewGroup) grid).getChildAt(1))));
        assertEquals("3", valueOf(((android.view.ViewGroup) grid).getChildAt(0)));

        // power
        activity.findViewById(R.id.philips_control_power_btn_id).performClick();
        waitFor(() -> "0".equals(purifier.port(1, "air").optString("pwr")) && !control.isPowerOn());
        activity.findViewById(R.id.philips_control_power_btn_id).performClick();
        waitFor(() -> "1".equals(purifier.port(1, "air").optString("pwr")));
        // mode and fan speed, from the mode button's menu
        fragment.onContextItemSelected(new RoboMenuItem(R.id.philipsMode_sleep_id));
        waitFor(() -> "S".equals(purifier.port(1, "air").optString("mode")));
        fragment.onContextItemSelected(new RoboMenuItem(R.id.philipsMode_speed2_id));
        waitFor(() -> "2".equals(purifier.port(1, "air").optString("om")));

        // A change at the purifier reaches the open screen, and a screen opened again.
        purifier.port(1, "air").put("pm25", 77);
        waitFor(() -> "77".equals(valueOf(((android.view.ViewGroup) grid).getChildAt(1))));
        controller.pause().stop().destroy();
        purifier.port(1, "air").put("pm25", 35);
        controller = open();
        View reopened = controller.get().findViewById(R.id.philips_detail_reading_layout_id);
        waitFor(() -> "35".equals(valueOf(((android.view.ViewGroup) reopened).getChildAt(1))));
        controller.pause().stop().destroy();
    }

    @Test
    public void localPurifierTakesHumidityFunctionTimerAndPreferredIndex() throws Exception {
        // MarioPurifier, added as the appliance list adds it and opened from its row on the home:
        // function and humidity from their buttons' menus
        becomes("AC3829/10");
        DeviceManager manager = DeviceManager.getInstance();
        manager.unpairDevice((AbstractDevice) manager.getDeviceById(DEVICE));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BackendServer backend = BackendServer.start(new File("stubs/backend/data.json"));
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<PhilipsControlActivity> controller = Robolectric.buildActivity(PhilipsControlActivity.class,
                PurifierLink.tapHomeRow(home.get(), "Living room")).setup();
        ControlContract control = controller.get().getDeviceControl().getDevice();
        Fragment screen = controller.get().getSupportFragmentManager().findFragmentById(R.id.philips_control_container_id);
        screen.onContextItemSelected(new RoboMenuItem(R.id.philips_function_ph));
        waitFor(() -> "PH".equals(purifier.port(1, "air").optString("func")));
        screen.onContextItemSelected(new RoboMenuItem(R.id.philips_humidity_60));
        waitFor(() -> purifier.port(1, "air").optInt("rhset") == 60);
        // The screen shows them from the purifier's next state.
        waitFor(() -> "PH".equals(control.getFunction()) && control.getHumiditySetpoint() == 60);
        assertEquals("Purify and humidify", ((TextView) controller.get().findViewById(R.id.philips_control_function_btn_id)).getText().toString());
        assertEquals("60%", shownValue(controller.get().findViewById(R.id.philips_control_humidity_btn_id)));
        controller.pause().stop().destroy();
        home.pause().stop().destroy();
        backend.stop();
        // Deleted as the device list deletes it, so that its stored node does not come back as this model.
        manager.removeDeviceById(DEVICE);
        // SimbaControl: the timer's dialog
        becomes("AC1214/10");
        controller = subscribed(open());
        View timerButton = controller.get().findViewById(R.id.philips_control_timer_btn_id);
        timerButton.performClick();
        Dialog timer = ShadowDialog.getLatestDialog();
        ((PickerView) timer.findViewById(R.id.philipsTimer_picker_id)).setSelectedItemPosition(3);
        timer.findViewById(R.id.philipsTimer_save_id).performClick();
        waitFor(() -> purifier.port(1, "air").optInt("dt") == 3);
        // The button stays marked as waiting until a state with the new timer comes.
        waitFor(() -> timerButton.getContentDescription() == null);
        assertEquals("180 min", shownValue(timerButton));
        controller.pause().stop().destroy();
        // DiComfortControl: the preferred index on its settings screen, which shows it from the purifier when opened again
        becomes("AC2889/10");
        ControlContract comfort = (ControlContract) DeviceManager.getInstance().getDeviceById(DEVICE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhilipsSettingActivity.class)
                .putExtra("id", DEVICE).putExtra("type", 0);
        ActivityController<PhilipsSettingActivity> settings = Robolectric.buildActivity(PhilipsSettingActivity.class, intent).setup();
        settings.get().onContextItemSelected(new RoboMenuItem(R.id.philips_preferred_pm25_id));
        waitFor(() -> "1".equals(purifier.port(1, "air").optString("ddp")) && comfort.isPm25Type());
        settings.pause().stop().destroy();
        settings = Robolectric.buildActivity(PhilipsSettingActivity.class, intent).setup();
        assertEquals("PM2.5", ((TextView) settings.get().findViewById(R.id.philipsSetting_preferred_id)).getText().toString());
        // with the child lock on and the power off
        comfort.setChildLock(true);
        comfort.setPower("0");
        settings.get().onContextItemSelected(new RoboMenuItem(R.id.philips_preferred_iai_id));
        waitFor(() -> "0".equals(purifier.port(1, "air").optString("ddp")) && comfort.isDdpState0()
                && comfort.isChildLockOn() && !comfort.isPowerOn());
        settings.pause().stop().destroy();
        settings = Robolectric.buildActivity(PhilipsSettingActivity.class, intent).setup();
        assertEquals("Indoor allergen index", ((TextView) settings.get().findViewById(R.id.philipsSetting_preferred_id)).getText().toString());
        settings.pause().stop().destroy();
        // The purifier services outlive the test: the next test finds the purifier of the data file.
        PurifierLink.forget(DEVICE);
    }
}
