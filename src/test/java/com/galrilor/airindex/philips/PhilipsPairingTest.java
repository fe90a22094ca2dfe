package com.galrilor.airindex.philips;

import static com.galrilor.airindex.philips.PurifierLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.PhilipsConnectActivity;
import com.philips.cdp.dicommclient.appliance.DICommAppliance;
import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp.dicommclient.port.common.DevicePairingHelper;
import com.philips.cdp.dicommclient.port.common.DevicePort;
import com.philips.cdp.dicommclient.port.common.PairingPort;
import com.philips.cdp.dicommclient.request.Error;
import com.philips.cdp2.commlib.core.port.PortProperties;
import com.philips.dc1controller.DefaultDC1Controller;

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
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.db.AirDatabase;
import app.fragments.PairApplianceFragment;
import app.fragments.PairErrorFragment;
import app.fragments.PairFinishFragment;
import app.fragments.PairModeFragment;
import app.fragments.PairWifiFragment;
import app.fragments.PairWifiTestFragment;
import appliance2.DeviceManager;
import backend.BackendServer;
import port.PortListener;
import purifier.StandInPurifier;

@RunWith(RobolectricTestRunner.class)
public class PhilipsPairingTest {
    private static final String DEVICE = "1c5f2b00a1b2c3d4";
    private StandInPurifier purifier;
    private Application app;
    private PhilipsConnectActivity activity;
    private ActivityController<PhilipsConnectActivity> controller;

    @Before
    public void setUp() throws Exception {
        PurifierLink.forget(DEVICE);
        purifier = PurifierLink.start();
        // The purifier's Wi-Fi button is held: it waits on its setup network.
        purifier.enterSetupMode();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        joinWifi("HomeNet", 1);
        // As the appliance list sets the purifier service up before it opens the flow.
        PhilipsServiceManager.getInstance().initHandler(app);
    }

    @After
    public void tearDown() {
        purifier.stop();
    }

    /** The phone's Wi-Fi, as the app's and the screen's Wi-Fi managers report it. */
    private void joinWifi(String ssid, int id) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(id);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        if (activity != null) {
            shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        }
    }

    private Fragment step() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.philips_connect_container_id);
    }

    /** From the appliance list to the purifier's setup network, with the password typed. */
    private void openFlowAndJoinSetupNetwork(String password) throws InterruptedException {
        openFlow();
        typePasswordAndJoinSetupNetwork(password, false);
    }

    /** From the appliance list to the home Wi-Fi step. */
    private void openFlow() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment caller = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(caller, "appliances").commitNow();
        PhilipsConnectActivity.startForResult(caller, 50, null, "purifier");
        Intent intent = shadowOf(host).getNextStartedActivity();
        controller = Robolectric.buildActivity(PhilipsConnectActivity.class, intent);
        activity = controller.get();
        joinWifi("HomeNet", 1);
        controller.setup();
    }

    /** From the home Wi-Fi step; the network test is run (it needs the stand-in backend) or skipped. */
    private void typePasswordAndJoinSetupNetwork(String password, boolean testNetwork) throws InterruptedException {
        typePasswordToApplianceStep(password, testNetwork);
        joinSetupNetwork();
    }

    /** From the home Wi-Fi step to the appliance step (the purifier put into setup mode). */
    private void typePasswordToApplianceStep(String password, boolean testNetwork) throws InterruptedException {
        // home Wi-Fi: its name is read from the phone
        assertEquals("HomeNet", ((TextView) activity.findViewById(R.id.philips_pair_step1_ssid)).getText().toString());
        ((EditText) activity.findViewById(R.id.philips_pair_step1_password)).setText(password);
        activity.findViewById(R.id.philips_pair_step1_next_btn).performClick();
        ShadowLooper.idleMainLooper();
        if (testNetwork) {
            String passed = app.getString(R.string.PhilipsPair_TestConnectionPassHeadline);
            TextView headline = activity.findViewById(R.id.philips_pair_test_subtitle);
            waitFor(() -> passed.equals(headline.getText().toString()));
            activity.findViewById(R.id.philips_pair_test_next_btn).performClick();
        } else {
            step().onOptionsItemSelected(new RoboMenuItem(R.id.menu_skip_id));
        }
        ShadowLooper.idleMainLooper();
    }

    private void joinSetupNetwork() {
        // the purifier is in setup mode: join its network
        activity.findViewById(R.id.philips_pair_step2_next_btn).performClick();
        ShadowLooper.idleMainLooper();
        joinWifi("PHILIPS Setup", 2);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network setup = ShadowNetwork.newInstance(2);
        shadowOf(connectivity).addNetwork(setup, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(setup);
        }
    }

    /** The phone is back on the home network, once the flow has the purifier's answer and waits for it. */
    private void rejoinHome() throws InterruptedException {
        String reconnecting = app.getString(R.string.PhilipsPair_SetupProgressConnectHomeWiFi);
        ViewGroup steps = activity.findViewById(R.id.philips_pair_step3_progress_id);
        waitFor(() -> steps.getChildCount() > 0 && reconnecting.equals(
                ((TextView) steps.getChildAt(steps.getChildCount() - 1)).getText().toString()));
        joinWifi("HomeNet", 1);
        Intent changed = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        changed.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(changed);
    }

    /** The phone takes the purifier's answer, is back home and the purifier is found there: stored with its model. */
    private void pairsWith(String password) throws InterruptedException {
        // the purifier takes the home network's name and password
        waitFor(() -> "HomeNet".equals(purifier.port(0, "wifi").optString("ssid"))
                && password.equals(purifier.port(0, "wifi").optString("password")));
        rejoinHome();
        waitFor(() -> step() instanceof PairFinishFragment);

        assertNotNull(AirDatabase.getInstance(app).getDevice(DEVICE));
        assertEquals("Living room", AirDatabase.getInstance(app).getDevice(DEVICE).name);
        assertEquals("AC2889/10", AirDatabase.getInstance(app).getDevice(DEVICE).modelId);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void pairedPurifierIsStoredAndTheFlowEndsOk() throws Exception {
        openFlowAndJoinSetupNetwork("clean-air-42");
        pairsWith("clean-air-42");
    }

    /** Back while the found purifier's model is read: the screen ends, and the model still comes and is stored. */
    @Test
    public void backWhileTheFoundPurifierIsReadStoresItsModelAfterTheScreenEnds() throws Exception {
        openFlowAndJoinSetupNetwork("clean-air-42");
        waitFor(() -> "clean-air-42".equals(purifier.port(0, "wifi").optString("password")));
        rejoinHome();
        // one task at a time, until the purifier is found on the home network and its model is asked for
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(app).getBroadcastIntents().stream()
                .noneMatch(sent -> "com.galrilor.airindex.DICOMM_ADDED".equals(sent.getAction()))) {
            assertTrue(System.currentTimeMillis() < end);
            if (main.isIdle()) Thread.sleep(10);
            else main.runOneTask();
        }
        List<String> answers = new ArrayList<>();
        synchronized (purifier) {
            // the purifier answers once the screen has ended
            DeviceManager.getInstance().getDeviceById(DEVICE).getDevicePort().addPortListener(new PortListener<DevicePort>() {
                @Override
                public void onPortUpdate(DevicePort port) {
                    answers.add("update");
                }

                @Override
                public void onPortError(DevicePort port, Error error, String errorData) {
                    answers.add("error " + error);
                }
            });
            activity.onBackPressed();
            controller.pause().stop().destroy();
        }
        waitFor(() -> !answers.isEmpty());
        assertEquals("update", answers.get(0));
        assertEquals("AC2889/10", AirDatabase.getInstance(app).getDevice(DEVICE).modelId);
    }

    /** The purifier takes a wrong home password: it never joins the home network, and the search runs out. */
    private void wrongPasswordRunsOut() throws InterruptedException {
        openFlowAndJoinSetupNetwork("wrong-password");
        waitFor(() -> "wrong-password".equals(purifier.port(0, "wifi").optString("password")));
        rejoinHome();
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        waitFor(() -> step() instanceof PairErrorFragment);
        assertTrue(((TextView) activity.findViewById(R.id.philips_pair_error_message)).getText().toString()
                .contains(app.getString(R.string.PhilipsPairErrorDiscoveryTimeoutTitle)));
    }

    @Test
    public void wrongPasswordEndsOnTheErrorStepAndTryAgainPairs() throws Exception {
        wrongPasswordRunsOut();

        // the setup-mode help opens, and back leads to the error again
        activity.findViewById(R.id.philips_pair_error_mode_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(step() instanceof PairModeFragment);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(step() instanceof PairErrorFragment);

        // "Try again" goes back to the home Wi-Fi; the network test runs against the stand-in backend
        activity.findViewById(R.id.philips_pair_error_retry_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(step() instanceof PairWifiFragment);
        BackendServer backend = BackendServer.start(new File("stubs/backend/data.json"));
        try {
            typePasswordAndJoinSetupNetwork("clean-air-42", true);
        } finally {
            backend.stop();
        }
        pairsWith("clean-air-42");
    }

    @Test
    public void backFromTheApplianceStepStartsOverAndBackFromTheHomeStepLeaves() throws Exception {
        openFlow();
        typePasswordToApplianceStep("clean-air-42", false);
        assertTrue(step() instanceof PairApplianceFragment);
        // back: a new home Wi-Fi step, which reads the phone's network and takes the password again
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        typePasswordToApplianceStep("clean-air-42", false);
        assertTrue(step() instanceof PairApplianceFragment);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(step() instanceof PairWifiFragment);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tryAgainWithTheUnreachablePurifierEndsOnTheErrorStepWithoutDeviceInformation() throws Exception {
        // the first attempt read the purifier's wifi port: its device information is offered
        wrongPasswordRunsOut();
        assertTrue(activity.findViewById(R.id.philips_pair_error_info_btn).isShown());
        purifier.switchOff();
        activity.findViewById(R.id.philips_pair_error_retry_btn).performClick();
        ShadowLooper.idleMainLooper();
        typePasswordAndJoinSetupNetwork("clean-air-42", false);
        waitFor(() -> step() instanceof PairErrorFragment);
        assertTrue(((TextView) activity.findViewById(R.id.philips_pair_error_message)).getText().toString()
                .contains(app.getString(R.string.PhilipsPairErrorLoadingWPFailedTitle)));
        // this attempt read nothing: no device information
        assertFalse(activity.findViewById(R.id.philips_pair_error_info_btn).isShown());
    }

    /** The pairing step names the app to the purifier's pairing port: its id, then its type. */
    @Test
    public void pairingPortIsGivenTheAppIdThenItsType() {
        List<String> sent = new ArrayList<>();
        PairingPort<PortProperties> port = new PairingPort<PortProperties>(null) {
            @Override
            public void pair(String clientId, String type, String timestamp, PairingResultCallback callback) {
                sent.add(clientId + "," + type);
            }
        };
        DICommAppliance appliance = new DICommAppliance(new NetworkNode(), null) {
            { addPort(port); }

            @Override
            public String getDeviceType() {
                return "AirPurifier";
            }
        };
        new DevicePairingHelper<>(appliance, new DefaultDC1Controller(app, new StandardRegionConfig())).pair(null);
        assertEquals("[com.galrilor.airindex,app]", sent.toString());
    }
}
