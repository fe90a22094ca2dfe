package com.galrilor.airindex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.bean.PhilipsPairError;
import com.philips.cdp.dicommclient.port.common.DevicePort;

import app.ads.PhilipsWifiConnect;
import app.db.AirDatabase;
import app.fragments.PairApplianceFragment;
import app.fragments.PairErrorFragment;
import app.fragments.PairFinishFragment;
import app.fragments.PairModeFragment;
import app.fragments.PairPermissionFragment;
import app.fragments.PairProgressFragment;
import app.fragments.PairWifiChangeFragment;
import app.fragments.PairWifiFragment;
import app.fragments.PairWifiTestFragment;
import app.fragments.PhilipsAppliancesFragment;
import appliance.AbstractDevice;
import appliance.Device;
import port.PortListener;

/**
 * Puts a purifier on the home Wi-Fi: the location permission the Wi-Fi name needs, the home
 * network's name and password, a test of that network, the purifier put into its setup mode, the
 * phone on the purifier's "PHILIPS Setup" network, the credentials sent to the purifier (through
 * PhilipsWifiConnect), back on the home network and the purifier found there. A found purifier is
 * stored with the brand it was added under, and the screen ends with RESULT_OK; every failure
 * shows the error step.
 */
public class PhilipsConnectActivity extends BasicActivity implements PhilipsWifiConnect.PairCallback,
        PairPermissionFragment.LocationCallback, PairWifiFragment.WifiCallback,
        PairWifiTestFragment.OnNetworkTestCallback, PairApplianceFragment.ApplianceCallback,
        PairWifiChangeFragment.OnWifiConnectedCallback, PairProgressFragment.ManualCallback,
        PairErrorFragment.ModeCallback, PairFinishFragment.FinishCallback {

    private static final int STEP_HOME = 0, STEP_SETUP = 1, STEP_SENDING = 2, STEP_DISCOVERY = 3, STEP_DONE = 4;

    public static void startForResult(Fragment fragment, int requestCode, BrandBean brand, String deviceType) {
        Intent intent = new Intent(fragment.getContext(), PhilipsConnectActivity.class);
        intent.putExtra("brand", brand == null ? null : brand.key);
        intent.putExtra("type", deviceType);
        fragment.startActivityForResult(intent, requestCode);
    }

    private PhilipsWifiConnect wifiConnect;
    private BrandBean brand;
    private String ssid;
    private String password;
    private int step = STEP_HOME;
    private boolean cancelled;
    private PairProgressFragment progressFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_philips_connect);
        Toolbar toolbar = (Toolbar) findViewById(R.id.philips_connect_toolbar_id);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        brand = App.Companion.getInstance().getBrand(getIntent().getStringExtra("brand"));
        // Made while the phone is still on the home network, which it then takes as home.
        wifiConnect = new PhilipsWifiConnect(this, this);
        if (wifiConnect.hasLocationPermission()) showStep(new PairWifiFragment(), false);
        else showStep(new PairPermissionFragment(), false);
    }

    private void showStep(Fragment fragment, boolean addToBackStack) {
        // Reordered, a return to the home step (the steps popped, a new home step shown) brings
        // none of the popped steps up again.
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true).replace(R.id.philips_connect_container_id, fragment);
        if (addToBackStack) transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        wifiConnect.onResume2();
        if (step == STEP_HOME) wifiConnect.refreshHomeWifi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wifiConnect.onPause2();
    }

    @Override
    protected void onDestroy() {
        cancelled = true;
        wifiConnect.release();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.philips_connect_container_id);
        if (current instanceof PairModeFragment && ((PairModeFragment) current).handleBackPress()) return;
        if (step == STEP_DONE) {
            finish();
            return;
        }
        if (step != STEP_HOME) {
            // Leaving a running setup starts the flow again from the home network.
            wifiConnect.cancelPairing();
            wifiConnect.cancelAllTimeouts();
            step = STEP_HOME;
        }
        // The error page's "Try again", and back from any step but the first (a step brought back
        // from the back stack has no callback) and the help, starts again on the home network,
        // where the password is typed.
        if (!(current instanceof PairModeFragment) && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            onPairAnother();
            return;
        }
        super.onBackPressed();
    }

    // permission
    @Override
    public void onLocationReady() {
        showStep(new PairWifiFragment(), false);
    }

    // home network
    @Override
    public String getSsid() {
        return wifiConnect.getHomeSsid();
    }

    @Override
    public void onOtherRequested() {
        PairWifiChangeFragment fragment = new PairWifiChangeFragment();
        fragment.setScene(1, null);
        showStep(fragment, true);
    }

    @Override
    public void onSubmit(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        PairWifiTestFragment fragment = new PairWifiTestFragment();
        fragment.setSsid(ssid);
        showStep(fragment, true);
    }

    // network test
    @Override
    public void onNext() {
        showStep(new PairApplianceFragment(), true);
    }

    @Override
    public void onMenuCreated() {
    }

    @Override
    public void onMenuClosed() {
    }

    // purifier in setup mode: join its network
    @Override
    public void onNextClicked() {
        step = STEP_SETUP;
        PairWifiChangeFragment fragment = new PairWifiChangeFragment();
        fragment.setScene(2, null);
        showStep(fragment, true);
        wifiConnect.connectSetupWifi();
    }

    @Override
    public void onHelpClicked() {
        showStep(new PairModeFragment(), true);
    }

    @Override
    public void onModeClick() {
        showStep(new PairModeFragment(), true);
    }

    /** On the purifier's network (told by the Wi-Fi check or by the network request). */
    @Override
    public void onSetupWifiJoined() {
        if (step != STEP_SETUP) return;
        step = STEP_SENDING;
        progressFragment = new PairProgressFragment();
        showStep(progressFragment, true);
        wifiConnect.sendWifiInfoToMurata(ssid, password);
    }

    /** Back on the home network once the purifier took it: look for the purifier there. */
    @Override
    public void onConnectTimeout() {
        if (step != STEP_SENDING) return;
        step = STEP_DISCOVERY;
        wifiConnect.startMurataDiscovery();
    }

    @Override
    public void showProgress(int msgId) {
        if (progressFragment != null) progressFragment.addStep(msgId);
    }

    @Override
    public void onDeviceAdded(Device device) {
        step = STEP_DONE;
        // A purifier found on the home network is stored once its device port (its model) has
        // been read, as the chooser stores it.
        DevicePort port = device instanceof AbstractDevice ? ((AbstractDevice) device).getDevicePort() : null;
        if (port != null && port.getPortProperties() == null) {
            port.addPortListener(new PortListener<DevicePort>() {
                @Override
                public void onPortUpdate(DevicePort updated) {
                    port.removePortListener(this);
                    storeDevice(device);
                }

                @Override
                public void onPortError(DevicePort failed, com.philips.cdp.dicommclient.request.Error error, String errorData) {
                    port.removePortListener(this);
                    storeDevice(device);
                }
            });
            port.reloadProperties();
            return;
        }
        storeDevice(device);
    }

    private void storeDevice(Device device) {
        PhilipsAppliancesFragment.saveDevice(this, brand, device, device.getEui64(), ssid);
        // The purifier services stored it when it was found, before its model was read.
        AirDatabase.getInstance(this).updateDeviceModelId(device.getModelId(), device.getEui64());
        setResult(RESULT_OK);
        // Left while the model was read, the screen is gone: the purifier is stored, no step shown.
        if (isDestroyed()) return;

        PairFinishFragment fragment = new PairFinishFragment();
        fragment.setDevice(device, device.getMacAddress(), true);
        showStep(fragment, false);
    }

    @Override
    public void onPairAnother() {
        step = STEP_HOME;
        getSupportFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showStep(new PairWifiFragment(), false);
    }

    @Override
    public void onError(PhilipsPairError code, String ssid) {
        wifiConnect.cancelAllTimeouts();
        PairErrorFragment fragment = new PairErrorFragment();
        fragment.setError(code, ssid);
        // The device information button shows only when the setup has read the purifier.
        fragment.setDeviceInfo(wifiConnect.getMacAddress());
        showStep(fragment, true);
    }

    @Override
    public void onConnectFailed() {
        onError(PhilipsPairError.MurataWifiSetupTimeout, "PHILIPS Setup");
    }

    @Override
    public void onHomeWifiLost() {
        onError(PhilipsPairError.MurataDiscoveryTimeout, ssid);
    }

    @Override
    public void onSoftApReady() {
    }

    @Override
    public void onSoftApTimeout() {
        onError(PhilipsPairError.SoftAPTimeout, "PHILIPS Setup");
    }

    @Override
    public void onHomeWifiChanged() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.philips_connect_container_id);
        if (current instanceof PairWifiFragment) ((PairWifiFragment) current).setSsid(wifiConnect.getHomeSsid());
    }

    @Override
    public boolean isPairingCancelled() {
        return cancelled;
    }

    /** The home network counts until the phone is sent to the purifier's network. */
    @Override
    public boolean isHomeWifiAlive() {
        return step == STEP_HOME;
    }

    @Override
    public boolean isSetupAllowed() {
        return false;
    }
}
