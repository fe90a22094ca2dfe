/*
 * Pairs a device with home Wi-Fi by talking to a node at a fixed local IP address, then picks the
 * device out of network discovery. startPairing stores the credentials and subscribes to that
 * node's wifi port. When the port reports, the helper records the device's cppId and MAC, rebuilds
 * the port under that cppId and sends the SSID and password, then reports onPaired or onError.
 * Discovery is started separately and forwards only the device whose EUI-64 equals the recorded
 * cppId.
 */
package com.galrilor.airindex.philips;

import android.content.Context;
import android.text.TextUtils;

import com.galrilor.airindex.bean.PhilipsPairError;
import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp.dicommclient.port.common.WifiPort;
import com.philips.cdp.dicommclient.port.common.WifiPortProperties;
import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import app.util2.Log2;
import appliance.AbstractDevice;
import appliance2.DeviceManager;
import app.discovery.ApplianceDiscoveryListener;
import com.philips.cdp.dicommclient.appliance.DICommAppliance;
import port.Command;
import port.PortListener;

import java.util.ArrayList;
import java.util.UUID;

public class PhilipsEwsHelper {
    /**
     * Read from the wifi port during pairing; discovery matches found devices against it.
     */
    private String cppId;
    private String macAddress;
    private String ssid;
    private String password;
    /**
     * Created before the constructor body runs, under a random UUID as its cppId, which
     * replacePort later swaps for the device's own cppId.
     */
    private EwsPort port = createPort(null, UUID.randomUUID().toString());
    private DeviceManager discovery;
    private PairingListener listener;
    private DiscoveryListener discoveryListener;

    public PhilipsEwsHelper(Context context) {
        discovery = DeviceManager.getInstance();
        if(discoveryListener == null){
            discoveryListener = new DiscoveryListener();
        }
    }

    private void fetchWifiDetails() {
        // The listener removes itself on its first error or update, so each fetch reports only
        // once.
        port.subscribe(new PortListener() {
            @Override
            public void onPortError(Command command, com.philips.cdp.dicommclient.request.Error error, String errorData) {
                Log2.logWarning("PhilipsEwsHelper", "DEBUG---Philips-EWS - getPurifierWifiDetails - onPortError - " + error.getErrorMessage());
                port.unsubscribe(this);
                if (listener != null) {
                    listener.onError(PhilipsPairError.MurataWifiPortLoadFail);
                }
            }

            @Override
            public void onPortUpdate(Command command) {
                Log2.logWarning("PhilipsEwsHelper", "DEBUG---Philips-EWS - getPurifierWifiDetails() - onPortUpdate()");
                // The unsubscribe must happen before replacePort, because after that call port
                // refers to the new instance and this listener would stay on the old one.
                port.unsubscribe(this);
                WifiPortProperties portProperties = port.getWifiPortProperties();
                cppId = portProperties.getCppid();
                macAddress = portProperties.getMacaddress();
                replacePort(cppId);
                // The credentials go out through the rebuilt port, which carries the real cppId
                // and the old encryption key.
                putHomeWifiInfo(ssid, password);
            }
        });
    }

    /**
     * Every port targets the same fixed IP address, with HTTPS disabled and boot ID -1; only the
     * device name and cppId change.
     */
    private EwsPort createPort(String deviceName, String cppId) {
        NetworkNode node = new NetworkNode();
        node.disableHttps();
        node.setBootId(-1L);
        node.setCppId(cppId);
        node.setDeviceName(deviceName);
        node.setIpAddress("192.168.1.1");
        CommunicationChannel
                channel = DeviceManager.getInstance().getCommunicationPort(node);
        return new EwsPort(node, channel);
    }


    /**
     * Reports onPaired when the write succeeds and the setup-failure error when it fails. In both
     * cases the listener unsubscribes before notifying.
     */
    private void putHomeWifiInfo(String ssid, String password) {
        port.putWifiSettings(ssid, password, new PortListener() {
            @Override
            public void onPortError(Command command, com.philips.cdp.dicommclient.request.Error error, String errorData) {
                Log2.logWarning("PhilipsEwsHelper", String.format("DEBUG---Philips-EWS - putHomeWifiInfo2Purifier - onPortError : %s \n msg : %s", error.getErrorMessage(), errorData));
                port.unsubscribe(this);
                if (listener != null) {
                    listener.onError(PhilipsPairError.MurataWifiPortSetupFail);
                }
            }

            @Override
            public void onPortUpdate(Command command) {
                Log2.logWarning("PhilipsEwsHelper", "DEBUG---Philips-EWS - putHomeWifiInfo2Purifier() - onPortUpdate()");
                port.unsubscribe(this);
                if (listener != null) {
                    listener.onPaired();
                }
            }
        });
    }

    /** Recreates the port under the given cppId, keeping the current encryption key. */
    private void replacePort(String cppId) {
        // Skipped when the device reported an empty cppId or the helper was disposed, which leaves
        // the current port in place.
        if (!TextUtils.isEmpty(cppId) && port != null) {
            DICommAppliance discoverable = port;

            // The key is read before the swap because createPort sets no key on the new node.
            // Copying it over lets the new port use the same key.
            String encryptionKey = discoverable.getNetworkNode().getEncryptionKey();
            port = createPort(port.getNetworkNode().getDeviceName(), cppId);
            port.getNetworkNode().setEncryptionKey(encryptionKey);
        }
    }

    /**
     * Leaves port null, so resetPort must be called before pairing again.
     */
    public void dispose() {
        port.release();
        port = null;
        discovery = null;
        ssid = null;
        discoveryListener = null;
        listener = null;
    }

    /**
     * Detaches any existing port's listeners and starts over with a fresh random cppId. This also
     * works after dispose, because a null port is skipped.
     */
    public void resetPort() {
        if (port != null) {
            port.release();
        }

        port = createPort(null, UUID.randomUUID().toString());
    }

    /**
     * Clears the previous MAC, so getMacAddress returns null until this run has read the port.
     */
    public void startPairing(String ssid, String password, PairingListener listener) {
        macAddress = null;
        this.ssid = ssid;
        this.password = password;
        this.listener = listener;
        fetchWifiDetails();
    }

    /** The purifier's MAC address as its wifi port reported it; null until the port has been read. */
    public String getMacAddress() {
        return macAddress;
    }

    public void startDiscovery() {
        if (discoveryListener == null) {
            discoveryListener = new DiscoveryListener();
        }
        discovery.setListener(discoveryListener);
        discovery.stopService();
    }

    public void stopDiscovery() {
        // Does nothing after dispose, since dispose sets both the manager and the listener to
        // null.
        if (discovery != null && discoveryListener != null) {
            discovery.removeListener(discoveryListener);
            discovery.pause();
        }
    }

    /**
     * A wrapper around a single WifiPort that keeps its own list of listeners, so release can
     * detach all of them at once.
     */
    private class EwsPort extends DICommAppliance {

        private WifiPort wifiPort;
        private ArrayList<PortListener> callbacks = new ArrayList<PortListener>();

        public EwsPort(NetworkNode networkNode, CommunicationChannel communicationChannel) {
            super(networkNode, communicationChannel);
            wifiPort = new WifiPort(communicationChannel);
            addPort(wifiPort);
        }

        private void registerCallback(PortListener portListener) {
            callbacks.add(portListener);
            wifiPort.addPortListener(portListener);
        }

        /**
         * After release, callbacks and wifiPort are null, so this instance cannot be used again;
         * resetPort builds a new one.
         */
        public void release() {
            if (callbacks != null) {
                for (PortListener portListener : callbacks) {
                    wifiPort.removePortListener(portListener);
                }

                callbacks.clear();
                callbacks = null;
            }

            wifiPort = null;
        }

        @Override
        public String getDeviceType() {
            return null;
        }

        public WifiPortProperties getWifiPortProperties() {
            return wifiPort.getPortProperties();
        }

        /**
         * A reload is requested only when no properties are cached yet. Otherwise the listener
         * waits for the port's next update.
         */
        public void subscribe(PortListener portListener) {
            registerCallback(portListener);
            WifiPortProperties portProperties = wifiPort.getPortProperties();

            if (portProperties == null) {
                wifiPort.reloadProperties();
            }
        }

        /**
         * The listener is registered before setCredentials, so it is already in place when the
         * resulting update or error arrives.
         */
        public void putWifiSettings(String ssid, String passphrase, PortListener portListener) {
            registerCallback(portListener);
            wifiPort.setCredentials(ssid, passphrase);
        }

        public void unsubscribe(PortListener portListener) {
            callbacks.remove(portListener);
            wifiPort.removePortListener(portListener);
        }
    }

    private class DiscoveryListener implements ApplianceDiscoveryListener {

        @Override
        public void onDeviceFound(DICommAppliance discoverable) {
            Log2.logWarning("PhilipsEwsHelper", String.format("DEBUG---Philips-Discovery Found listener - %s", discoverable));
            // Found devices are ignored unless a pairing listener is set.
            if (listener == null) {
                return;
            }


            AbstractDevice device = (AbstractDevice) discoverable;
            String eui64 = device.getEui64();
            // Until the wifi port has been read, cppId is null, so a device with a non-null EUI-64
            // cannot match.
            if (!TextUtils.equals(eui64, cppId)) {
                return;
            }

            device.getNetworkNode().setPairingState(NetworkNode.PairingState.NOT_PAIRED);
            listener.onDeviceFound(device);
        }

        @Override
        public void onDeviceLost(DICommAppliance discoverable) {
        }

        @Override
        public void onDeviceUpdated(DICommAppliance discoverable) {
        }
    }

    public interface PairingListener {
        void onError(PhilipsPairError reason);

        void onDeviceFound(AbstractDevice device);

        void onPaired();
    }
}
