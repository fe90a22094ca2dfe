package com.galrilor.airindex.fennobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.philips.FennoBexManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.db.AirDatabase;
import fennobex.StandInFennoBex;

/** The connect flow: a FennoBex model picked from the brand's models, then Next with the purifier in range. */
@RunWith(RobolectricTestRunner.class)
public class FennoBexConnectTest {

    @After
    public void releaseManager() {
        FennoBexManager.getInstance(App.getInstance()).disconnect();
        FennoBexManager.getInstance(App.getInstance()).release();
    }

    private static DevicesEditActivity pickModel() throws Exception {
        return pickModel("FennoBex9101");
    }

    private static DevicesEditActivity pickModel(String model) throws Exception {
        BrandBean brand = new BrandBean(new JSONObject(
                "{\"key\":\"philips\",\"models\":[{\"model\":\"" + model + "\",\"name\":\"" + model + "\"}]}"));

        DevicesEditActivity activity = Robolectric.buildActivity(DevicesEditActivity.class).setup().get();
        activity.showBrandFragment(brand, "philips_fennobex");
        idle();
        shadowOf((ListView) activity.findViewById(R.id.philipsModel_list_id)).performItemClick(1);
        idle();
        return activity;
    }

    @Test
    public void connectingFindsThePurifierAndSavesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), "location_mode", 3);
        FennoBexLink link = new FennoBexLink(new StandInFennoBex(new JSONObject(
                "{\"model\":6,\"pm25\":42,\"speed\":5}")));

        DevicesEditActivity activity = pickModel();
        assertTrue(activity.findViewById(R.id.fennobex_connect_next_btn).isEnabled());
        activity.findViewById(R.id.fennobex_connect_next_btn).performClick();
        link.advertise();
        idle();

        DeviceBean saved = AirDatabase.getInstance(app).getType3Device();
        assertEquals(link.device.getAddress(), saved.deviceId);
        assertEquals("FennoBex9101", saved.modelNumber);
        assertTrue(activity.isFinishing());

        // one purifier only: a second one is refused
        activity = pickModel();
        assertEquals(activity.getString(R.string.FennoBex_AlreadyConnected), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    /** The first, classic purifier needs neither location nor its permission: Next is open without them. */
    @Test
    public void theClassicPurifierNeedsNoLocation() throws Exception {
        forgetPurifier();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "location_mode", 0);

        DevicesEditActivity activity = pickModel("FennoBex");
        assertTrue(activity.findViewById(R.id.fennobex_connect_next_btn).isEnabled());
    }

    /** Back from the connecting page ends the connect: a purifier that comes in range afterwards is not saved. */
    @Test
    public void backFromConnectingStopsIt() throws Exception {
        forgetPurifier();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), "location_mode", 3);
        FennoBexLink link = new FennoBexLink(new StandInFennoBex(new JSONObject(
                "{\"model\":6,\"pm25\":42,\"speed\":5}")));

        DevicesEditActivity activity = pickModel();
        activity.findViewById(R.id.fennobex_connect_next_btn).performClick();
        activity.onBackPressed();
        link.advertise();
        idle();

        assertNull(AirDatabase.getInstance(app).getType3Device());
        assertFalse(activity.isFinishing());
    }

    /** The database outlives a test, and a saved purifier refuses a second one. */
    private static void forgetPurifier() {
        AirDatabase database = AirDatabase.getInstance(RuntimeEnvironment.getApplication());
        DeviceBean saved = database.getType3Device();
        if (saved != null) database.deleteDevice(saved.deviceId);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
