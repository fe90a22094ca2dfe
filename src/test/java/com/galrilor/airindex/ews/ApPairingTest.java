package com.galrilor.airindex.ews;

import static com.galrilor.airindex.philips.PurifierLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.PhilipsAPEWSActivity;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.fragment.PhilipsAPEWSStepFinalFragment;
import com.galrilor.airindex.fragment.PhilipsAPEWSStepFourFragment;
import com.galrilor.airindex.fragment.PhilipsAPEWSStepOneFragment;
import com.galrilor.airindex.philips.PurifierLink;
import com.galrilor.airindex.views.PhilipsAPEWSErrorFragment;
import com.galrilor.airindex.views.PhilipsEWSSupportFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.TimeUnit;

import app.db.AirDatabase;
import purifier.StandInPurifier;

/** The access-point setup, opened as the purifier list opens it, against the stand-in purifier. */
@RunWith(RobolectricTestRunner.class)
public class ApPairingTest {
    private static final String DEVICE = "1c5f2b00a1b2c3d4";
    private StandInPurifier purifier;
    private Application app;
    private ConnectivityManager connectivity;
    private ActivityController<PhilipsAPEWSActivity> controller;
    private PhilipsAPEWSActivity activity;

    @Before
    public void setUp() throws Exception {
        PurifierLink.forget(DEVICE);
        purifier = PurifierLink.start();
        // The purifier's Wi-Fi button is held: it waits on its setup network.
        purifier.enterSetupMode();
        app = RuntimeEnvironment.getApplication();
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @After
    public void tearDown() {
        // Closing the setup releases its controller and its listener on the shared discovery.
        if (controller != null) controller.pause().stop().destroy();
        purifier.stop();
    }

    /** The phone joins a Wi-Fi network: its managers report it and the app hears of it. */
    private void joinWifi(String ssid, int id) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(id);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Network network = ShadowNetwork.newInstance(id);
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).addNetwork(network, networkInfo);
        if (activity == null) return;
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        changed.putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo);
        changed.putExtra(WifiManager.EXTRA_WIFI_INFO, info);
        app.sendBroadcast(changed);
        ShadowLooper.idleMainLooper();
    }

    private Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.philips_ews_fragment_container);
    }

    private void tap(int id) {
        page().requireView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opened as the purifier list opens it; then the start page. */
    private void open() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment caller = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(caller, "purifiers").commitNow();
        BrandBean brand = new BrandBean(new JSONObject("{\"key\": \"air\", \"name\": \"Air\"}"));
        PhilipsAPEWSActivity.launch(caller, 60, brand, "AC2889");
        controller = Robolectric.buildActivity(PhilipsAPEWSActivity.class, shadowOf(host).getNextStartedActivity());
        activity = controller.setup().get();
        tap(R.id.ews_start_btn);
    }

    /** From the start page through steps one to three: the phone is sent to the purifier's setup network. */
    private void openAndSearch() throws Exception {
        joinWifi("HomeNet", 1);
        open();
        assertTrue(page() instanceof PhilipsAPEWSStepOneFragment);
        tap(R.id.setup_step3_yes_btn); // plugged in
        tap(R.id.setup_step3_yes_btn); // switched on
        tap(R.id.setup_step3_yes_btn); // in setup mode: search
    }

    /** On the purifier's setup network, the home network's password is typed on step four. */
    private void sendPassword(String password) throws Exception {
        joinWifi("PHILIPS Setup", 2);
        waitFor(() -> page() instanceof PhilipsAPEWSStepFourFragment);
        assertEquals("HomeNet", ((TextView) page().requireView().findViewById(R.id.ews_step4_ssid)).getText().toString());
        ((EditText) page().requireView().findViewById(R.id.ews_step4_password)).setText(password);
        tap(R.id.ews_step4_connect_btn);
        waitFor(() -> "HomeNet".equals(purifier.port(0, "wifi").optString("ssid"))
                && password.equals(purifier.port(0, "wifi").optString("password")));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void purifierJoinsTheHomeNetworkAndIsStored() throws Exception {
        openAndSearch();
        sendPassword("clean-air-42");
        joinWifi("HomeNet", 1);
        waitFor(() -> page() instanceof PhilipsAPEWSStepFinalFragment);

        assertNotNull(AirDatabase.getInstance(app).getDevice(DEVICE));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent ->
                "com.galrilor.airindex.DICOMM_ADDED".equals(intent.getAction())
                        && DEVICE.equals(intent.getStringExtra("deviceId"))));
        tap(R.id.ews_final_done_btn);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void wrongPasswordEndsOnTheErrorPage() throws Exception {
        openAndSearch();
        sendPassword("wrong-password");
        joinWifi("HomeNet", 1);
        // the purifier never joins the home network: the search for it runs out (its minute
        // starts once the app has the purifier's answer)
        waitFor(() -> {
            ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
            return page() instanceof PhilipsAPEWSErrorFragment;
        });
        assertEquals("HomeNet", ((TextView) page().requireView().findViewById(R.id.ews_purifier_not_dect_network)).getText().toString());
        assertFalse(AirDatabase.getInstance(app).hasDevice(DEVICE));
    }

    @Test
    public void phoneNotBackHomeInTimeStaysOnStepFourForAnotherTry() throws Exception {
        openAndSearch();
        sendPassword("wrong-password");
        // the phone stays on the setup network after the app let go of it
        waitFor(() -> shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.setup_philips_wifi_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(page() instanceof PhilipsAPEWSStepFourFragment);

        ((EditText) page().requireView().findViewById(R.id.ews_step4_password)).setText("clean-air-42");
        tap(R.id.ews_step4_connect_btn);
        waitFor(() -> "clean-air-42".equals(purifier.port(0, "wifi").optString("password")));
        joinWifi("HomeNet", 1);
        waitFor(() -> page() instanceof PhilipsAPEWSStepFinalFragment);
    }

    @Test
    public void unreachablePurifierEndsOnTheErrorPage() throws Exception {
        openAndSearch();
        purifier.switchOff();
        joinWifi("PHILIPS Setup", 2);
        waitFor(() -> page() instanceof PhilipsAPEWSErrorFragment);
        assertFalse(AirDatabase.getInstance(app).hasDevice(DEVICE));
    }

    @Test
    public void setupNetworkOutOfReachShowsTheConnectError() throws Exception {
        openAndSearch();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onUnavailable();
        }
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.btn_error_popup));
    }

    private TextView popupView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void helpPopupsLeadFromStepThreeToSupport() throws Exception {
        joinWifi("HomeNet", 1);
        open();
        tap(R.id.setup_step3_yes_btn);
        tap(R.id.setup_step3_yes_btn);
        tap(R.id.setup_step3_no_btn); // no setup mode on step three
        popupView(R.id.btn_error_popup).performClick();
        popupView(R.id.btn_support_button).performClick();
        assertEquals(app.getString(R.string.Common_Next), popupView(R.id.btn_support_button).getText().toString());
        popupView(R.id.btn_support_button).performClick();
        assertTrue(popupView(R.id.ews_popup_message).getText().toString().contains("AC2889"));
        popupView(R.id.btn_support_button).performClick();
        popupView(R.id.btn_confirm_wifi_enabled_no).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(page() instanceof PhilipsEWSSupportFragment);
    }

    @Test
    public void withoutWifiTheSetupWaitsForTheHomeNetwork() throws Exception {
        shadowOf(connectivity).clearAllNetworks();
        open();
        joinWifi("HomeNet", 1);
        assertTrue(page() instanceof PhilipsAPEWSStepOneFragment);
        assertEquals("HomeNet", activity.getHomeSsid());
    }
}
