package com.galrilor.airindex.ews;

import static com.galrilor.airindex.philips.PurifierLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.activity.PhilipsAPEWSActivity;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.fragment.PhilipsPurifiersFragment;
import com.galrilor.airindex.philips.PurifierLink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import com.philips.cdp.dicommclient.discovery.DiscoveryManager;

import app.api.BravoTiaApiClient;
import app.db.AirDatabase;
import backend.BackendServer;
import purifier.StandInPurifier;

/** The purifier chooser in the add-device screen: the purifiers of the chosen model found on the network, or a new one. */
@RunWith(RobolectricTestRunner.class)
public class PurifierChooserTest {
    private static final String DEVICE = "1c5f2b00a1b2c3d4";
    private static final String MODEL = "AC2889";
    private BackendServer backend;
    private StandInPurifier purifier;
    private BrandBean brand;

    @Before
    public void setUp() throws Exception {
        PurifierLink.forget(DEVICE);
        backend = BackendServer.start(new File("stubs/backend/data.json"));
        App app = App.getInstance();
        app.setBrandRegistry(BravoTiaApiClient.getInstance(app).fetchConf("app", null));
        brand = app.getBrand("philips");
        purifier = PurifierLink.start();
    }

    @After
    public void tearDown() {
        purifier.stop();
        backend.stop();
    }

    /** Nothing in the app shows the chooser: the test shows it in the add-device screen as that screen shows its pages. */
    private DevicesEditActivity openChooser() {
        DevicesEditActivity activity = Robolectric.buildActivity(DevicesEditActivity.class).setup().get();
        PhilipsPurifiersFragment chooser = PhilipsPurifiersFragment.newInstance();
        chooser.configure(brand, MODEL);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container_id, chooser).addToBackStack(null).commit();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void discoveredPurifierIsListedAndStoredOnTap() throws Exception {
        DevicesEditActivity activity = openChooser();
        assertEquals(activity.getString(R.string.philips_choose_title), activity.getTitle().toString());

        RecyclerView list = activity.findViewById(R.id.philips_choose_list_id);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();

        assertNotNull(AirDatabase.getInstance(RuntimeEnvironment.getApplication()).getDevice(DEVICE));
        Intent added = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.galrilor.airindex.DICOMM_ADDED".equals(i.getAction())).findFirst().get();
        assertEquals(DEVICE, added.getStringExtra("deviceId"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectNewStartsTheAccessPointSetup() {
        DevicesEditActivity activity = openChooser();
        View connectNew = activity.findViewById(R.id.start_flow_choose_btn_connect_new);
        connectNew.performClick();

        Intent setup = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhilipsAPEWSActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals(brand.id, ((BrandBean) setup.getParcelableExtra("object")).id);
        assertEquals(MODEL, setup.getStringExtra("model"));

        // Back from the setup without a purifier leaves the chooser open; a finished setup closes the screen.
        shadowOf(activity).receiveResult(setup, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        connectNew.performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lostWifiEmptiesTheList() throws Exception {
        DevicesEditActivity activity = openChooser();
        RecyclerView list = activity.findViewById(R.id.philips_choose_list_id);
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, lost));
        ShadowLooper.idleMainLooper();

        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(DiscoveryManager.getInstance().getNewAppliancesDiscovered().isEmpty());
    }
}
