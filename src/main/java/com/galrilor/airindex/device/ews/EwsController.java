package com.galrilor.airindex.device.ews;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.PhilipsPairError;
import com.galrilor.airindex.philips.PhilipsServiceManager;
import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp.dicommclient.port.common.DevicePort;
import com.philips.cdp.dicommclient.port.common.DevicePortProperties;
import com.philips.cdp.dicommclient.port.common.WifiPort;
import com.philips.cdp.dicommclient.port.common.WifiPortProperties;
import com.philips.cdp.dicommclient.request.Error;
import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import java.util.UUID;

import app.ads.PhilipsWifiConnect;
import appliance.Device;
import appliance2.DeviceManager;
import port.Command;
import port.PortListener;

/**
 * The access-point pairing (EWS) of a purifier: the phone joins the purifier's setup network
 * "PHILIPS Setup", reads the purifier's wifi and device ports there (the handshake), sends it the
 * home network's name and password and goes back to the home Wi-Fi, where the discovery finds the
 * purifier. Joining and leaving the networks and sending the credentials run through
 * {@link PhilipsWifiConnect}, as in the built pairing.
 * <p>
 * Error codes given to {@link EwsListener#onErrorOccurred}: {@link #ERROR_HANDSHAKE} the
 * purifier's ports did not answer on its setup network; {@link #ERROR_CREDENTIALS} the purifier
 * did not take the home network's name and password; {@link #ERROR_HOME_WIFI} the phone is not back
 * on the home Wi-Fi in time; {@link #ERROR_NOT_FOUND} the purifier was not found on the home
 * network in time (a wrong password, for one).
 */
public class EwsController {
    public static final int ERROR_HANDSHAKE = 3;
    public static final int ERROR_CREDENTIALS = 4;
    public static final int ERROR_HOME_WIFI = 5;
    public static final int ERROR_NOT_FOUND = 6;
    /** The purifier's address on its own setup network. */
    private static final String SETUP_ADDRESS = "192.168.1.1";
    private static final long DISCOVERY_TIMEOUT = 60000L;

    private EwsListener listener;
    private final WifiManager wifiManager;
    private final DeviceManager deviceManager;
    private final PhilipsWifiConnect wifiConnect;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable discoveryTimeout = () -> notifyError(ERROR_NOT_FOUND);

    private String homeSsid;
    private String cppId;
    private WifiPort wifiPort;
    private DevicePort devicePort;

    public EwsController(EwsListener listener, Context appContext) {
        this.listener = listener;
        wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        // The purifier services, as the appliance list sets them up: their channels reach the purifier.
        deviceManager = PhilipsServiceManager.getInstance().initHandler(appContext);
        wifiConnect = new PhilipsWifiConnect(new WifiCallback(), appContext);
        homeSsid = wifiConnect.getHomeSsid();
    }

    public String getHomeSsid() {
        return homeSsid;
    }

    public void refreshHomeNetwork() {
        wifiConnect.refreshHomeWifi();
        homeSsid = wifiConnect.getHomeSsid();
    }

    public void setHomeNetwork(String ssid) {
        homeSsid = ssid;
    }

    public WifiInfo getWifiInfo() {
        return wifiManager.getConnectionInfo();
    }

    /** The phone joins the purifier's setup network; the handshake follows once it is on it. */
    public void searchDevice() {
        wifiPort = null;
        wifiConnect.connectSetupWifi();
    }

    /** The phone is on the purifier's setup network: reads its wifi port, then its device port. */
    public void onDeviceApConnected() {
        // The network callback and the activity's receiver both report the setup network.
        if (wifiPort != null) return;
        NetworkNode node = new NetworkNode();
        node.disableHttps();
        node.setCppId(UUID.randomUUID().toString());
        node.setIpAddress(SETUP_ADDRESS);
        CommunicationChannel channel = deviceManager.getCommunicationPort(node);
        wifiPort = new WifiPort(channel);
        devicePort = new DevicePort(channel);
        wifiPort.addPortListener(handshake);
        devicePort.addPortListener(handshake);
        wifiPort.reloadProperties();
    }

    private final PortListener handshake = new PortListener() {
        @Override
        public void onPortUpdate(Command port) {
            if (port == wifiPort) {
                cppId = wifiPort.getPortProperties().getCppid();
                devicePort.reloadProperties();
            } else if (listener != null) {
                listener.onHandShakeWithDevice();
            }
        }

        @Override
        public void onPortError(Command port, Error error, String errorData) {
            notifyError(ERROR_HANDSHAKE);
        }
    };

    public WifiPortProperties getWifiPortProperties() {
        return wifiPort == null ? null : wifiPort.getPortProperties();
    }

    public DevicePortProperties getDevicePortProperties() {
        return devicePort == null ? null : devicePort.getPortProperties();
    }

    /** Sends the home network's name and this password to the purifier; the phone then goes home. */
    public void connect(String password) {
        // A try again (the activity stays on its page after ERROR_HOME_WIFI) starts afresh: a new
        // port that reads the wifi port again, and no minute left over from the last try.
        handler.removeCallbacks(discoveryTimeout);
        wifiConnect.cancelPairing();
        wifiConnect.sendWifiInfoToMurata(homeSsid, password);
    }

    /** The discovery found the purifier on the home network. */
    public void onApplianceConnected() {
        handler.removeCallbacks(discoveryTimeout);
    }

    public String getCppId() {
        return cppId;
    }

    public void release() {
        handler.removeCallbacks(discoveryTimeout);
        if (wifiPort != null) {
            wifiPort.removePortListener(handshake);
            devicePort.removePortListener(handshake);
        }
        wifiConnect.release();
        listener = null;
    }

    private void notifyError(int code) {
        if (listener != null) listener.onErrorOccurred(code);
    }

    /** What the built pairing's Wi-Fi handling reports, told on as this flow's events. */
    private class WifiCallback implements PhilipsWifiConnect.PairCallback {

        @Override
        public void onSetupWifiJoined() {
            onDeviceApConnected();
        }

        @Override
        public void onConnectFailed() {
            if (listener != null) listener.onConnectPhilipsApFail();
        }

        /** Reading or writing the purifier's wifi port failed while it was sent the credentials. */
        @Override
        public void onError(PhilipsPairError code, String ssid) {
            notifyError(ERROR_CREDENTIALS);
        }

        /**
         * Each step of the pairing is reported here; going back to the home Wi-Fi comes once the
         * purifier took the credentials. From then on the purifier has a minute to show up there.
         */
        @Override
        public void showProgress(int msgId) {
            if (msgId != R.string.PhilipsPair_SetupProgressConnectHomeWiFi) return;
            handler.postDelayed(discoveryTimeout, DISCOVERY_TIMEOUT);
            if (listener != null) listener.onDeviceConnectedToHomeNetwork();
        }

        @Override
        public void onHomeWifiLost() {
            notifyError(ERROR_HOME_WIFI);
        }

        /** The activity's receiver follows the home network; this flow never runs the built discovery. */
        @Override
        public boolean isHomeWifiAlive() {
            return false;
        }

        @Override
        public boolean isPairingCancelled() {
            return listener == null;
        }

        @Override
        public boolean isSetupAllowed() {
            return false;
        }

        @Override
        public void onDeviceAdded(Device device) {
        }

        @Override
        public void onConnectTimeout() {
        }

        @Override
        public void onSoftApReady() {
        }

        @Override
        public void onSoftApTimeout() {
        }

        @Override
        public void onHomeWifiChanged() {
        }
    }
}
