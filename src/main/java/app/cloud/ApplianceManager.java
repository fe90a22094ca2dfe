/*
 * Keeps one process-wide registry of appliances. It is built from the devices stored in the
 * session config and grows through LAN discovery and addDevice. devicesById caches one
 * BaseAppliance per id for every device seen. devices holds only the added ones, and
 * discoveredDevices holds those found by the current LAN search. startConnect, the network-change
 * receiver and the repeating reconnect message each collect stopped devices and ask the cloud
 * session for their MQTT hosts, while listener notifications go through a handler on the main
 * looper.
 */
package app.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.valtedor.sdk.bean.coap.FoundDeviceInfoBean;
import com.valtedor.sdk.coap.SearchLanDeviceList;

import io.bravotia.philips.model.MXMqttHost;
import io.bravotia.philips.model.SessionConfig;
import io.bravotia.philips.ur.PhilipsUrClient;

import app.philips.devicedisplay.AppContext;
import app.philips.devicedisplay.AppLog;
import app.philips.devicedisplay.DeviceDisplayHelper;
import app.philips.devicedisplay.DeviceHandlerFactory;

import appliance.BaseAppliance;

import lansearch.LanSearchListener;

import belderix.log.MxLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApplianceManager {

    /**
     * Created by the first getInstance call and returned unchanged afterwards.
     */
    private static ApplianceManager instance;

    /**
     * Added devices in insertion order; addConnectedDevice keeps duplicates out, judged by
     * BaseAppliance equality.
     */
    private ArrayList<BaseAppliance> devices;
    private SessionConfig applianceStore;
    /**
     * Shared by stored, added and LAN-found devices, so each id maps to one appliance object;
     * nothing in this class removes entries, so removed devices stay reachable through getDevice.
     */
    private ConcurrentHashMap<String, BaseAppliance> devicesById = new ConcurrentHashMap();
    private ArrayList<DiscoveryListener> discoveryListeners;
    private DeviceHandlerFactory deviceFactory;
    private LanSearchCallback lanSearchCallback;
    private EventHandler eventHandler;
    /**
     * Lets only one host request run at a time; either callback clears it.
     */
    private boolean requestPending = false;
    private Context context;

    private SearchLanDeviceList lanSearch;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Filled by the LAN callback and emptied at the start of every search.
     */
    private ArrayList<BaseAppliance> discoveredDevices;

    /**
     * Stored devices are loaded last because getOrCreateDevice needs the device factory to exist.
     */
    private ApplianceManager(Context context, SessionConfig applianceStore, AppContext appContext) {
        this.discoveryListeners = new ArrayList();
        this.context = context;
        this.applianceStore = applianceStore;
        this.devices = new ArrayList();
        this.discoveredDevices = new ArrayList();
        this.deviceFactory = new DeviceHandlerFactory(appContext);
        this.eventHandler = new EventHandler();
        this.lanSearch = SearchLanDeviceList.getInstance(context);
        MxLog.setEnabled(AppLog.isDebugEnabled());
        loadStoredDevices();
    }

    /**
     * Not synchronized; the arguments matter only on the call that creates the instance, and later
     * arguments are ignored.
     */
    public static ApplianceManager getInstance(Context context, SessionConfig applianceStore, AppContext appContext) {
        if (instance == null) {
            instance = new ApplianceManager(context, applianceStore, appContext);
        }
        return instance;
    }

    /**
     * Returns null until getInstance has run once.
     */
    public static ApplianceManager getExistingInstance() {
        return instance;
    }

    /**
     * Each stored device is created or reused, then marked as added.
     */
    private void loadStoredDevices() {
        for (CloudDevice device : applianceStore.getCloudDevices())
            addConnectedDevice(getOrCreateDevice(device));
    }

    /**
     * Registers the network receiver at most once, then runs a LAN search with a 60000 ms timeout.
     */
    public void startDiscovery() {
        AppLog.d("ApplianceManager", "DEBUG---Philips - BELDERIX- startDiscovery()");
        registerConnectivityReceiver();
        startLanSearch(60000l);
    }

    /**
     * Stops any running search and empties the found list first, so discoveredDevices reflects
     * only this search; the callback object is created once and reused.
     */
    private void startLanSearch(final long timeout) {
        stopDiscovery();
        discoveredDevices.clear();
        if (lanSearchCallback == null) {
            lanSearchCallback = new LanSearchCallback();
        }
        lanSearch.searchLanDeviceList(true, timeout, lanSearchCallback);
    }

    private void addConnectedDevice(BaseAppliance device) {
        device.setAdded(true);
        if (!devices.contains(device))
            devices.add(device);
    }

    /**
     * Does nothing while a receiver is already registered, so repeated startDiscovery calls
     * register one receiver.
     */
    private void registerConnectivityReceiver() {
        synchronized (this) {
            if (connectivityReceiver != null)
                return;
            connectivityReceiver = new ConnectivityReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connectivityReceiver, filter);
        }
    }

    /**
     * Does nothing when no receiver is registered, so release can run more than once.
     */
    private synchronized void unregisterConnectivityReceiver() {
        if (connectivityReceiver == null)
            return;
        context.unregisterReceiver(connectivityReceiver);
        connectivityReceiver = null;
    }

    /**
     * Only devices that are both disconnected and stopped are sent for a host lookup, and nothing
     * is requested when none qualify.
     */
    private void reconnectDevices() {
        ArrayList<String> foundIps = new ArrayList();
        for (BaseAppliance device : devices) {
            if (!device.isConnected() && device.isStopped()) {
                foundIps.add(device.getApplianceId());
            }
        }
        if (!foundIps.isEmpty()) {
            fetchMqttHosts(foundIps);
        }
    }

    /**
     * Persists the device's current name under its appliance id.
     */
    public void saveDeviceName(BaseAppliance device) {
        applianceStore.setDeviceName(device.getApplianceId(), device.getName());
    }

    /**
     * Ignores null and listeners that are already registered.
     */
    public void addDiscoveryListener(ApplianceManager.DiscoveryListener listener) {
        if (listener != null && !discoveryListeners.contains(listener)) {
            AppLog.d("ApplianceManager", "DEBUG---Philips - BELDERIX- addDiscoveryListener()");
            discoveryListeners.add(listener);
        }
    }

    public void removeDiscoveryListener(ApplianceManager.DiscoveryListener listener) {
        if (listener == null)
            return;
        discoveryListeners.remove(listener);
    }

    /**
     * Walks added devices from last to first and checks isStopped before calling connect, so the
     * state before connecting decides which ids get a host lookup. It then starts the 20 s
     * reconnect cycle.
     */
    public void startConnect() {
        AppLog.d("ApplianceManager", "DEBUG---Philips - BELDERIX- startConnect()");
        ArrayList<String> foundApplianceIds = new ArrayList();
        for (int i = devices.size() - 1; i > -1; i--) {
            BaseAppliance device = devices.get(i);
            if (device.isStopped())
                foundApplianceIds.add(device.getApplianceId());
            device.connect();
        }
        if (!foundApplianceIds.isEmpty())
            fetchMqttHosts(foundApplianceIds);

        eventHandler.scheduleReconnect();
    }

    /**
     * While a request is pending, the ids from this call are dropped rather than queued.
     */
    private void fetchMqttHosts(final ArrayList<String> deviceIds) {
        if (requestPending)
            return;
        requestPending = true;
        String[] arr = deviceIds.toArray(new String[0]);
        CloudSession.getInstance().getDeviceHosts(arr, new CloudCallback<ArrayList<MXMqttHost>>() {
            @Override
            public void onSuccess(ArrayList<MXMqttHost> hosts) {
                requestPending = false;
                BaseAppliance device;
                // Each returned host is matched back to its cached appliance by the host's
                // deviceId.
                for (MXMqttHost host : hosts) {
                    device = devicesById.get(host.deviceId);
                    device.setHost(host);
                }
            }

            @Override
            public void onFailure(String message) {
                requestPending = false;
            }
        });
    }

    /**
     * Forces pair status 3 on both the stored record and the appliance. An id that is not yet
     * stored is added and registered with the client, and a known id is only updated; for example,
     * calling twice with the same id registers it once.
     */
    public BaseAppliance addDevice(CloudDevice cd) {
        cd.pair = 3;
        if (applianceStore.hasDevice(cd.deviceId)) {
            applianceStore.updateCloudDevice(cd);
        } else {
            applianceStore.addCloudDevice(cd);
            notifyUr(cd);
        }
        BaseAppliance device = getOrCreateDevice(cd);
        device.setPairStatus(3);
        addConnectedDevice(device);
        return device;
    }

    private void notifyUr(CloudDevice cd) {
        PhilipsUrClient ur = PhilipsUrClient.getInstance();
        // getInstance may return null, in which case registration is skipped.
        if (ur != null)
            ur.registerDevice(cd.deviceId, cd.modelId);
    }

    /**
     * Reuses the cached appliance and refreshes only its type; otherwise the factory builds one,
     * cached under the id the appliance itself reports.
     */
    public BaseAppliance getOrCreateDevice(CloudDevice dev) {
        BaseAppliance device = devicesById.get(dev.deviceId);
        if (device == null) {
            device = deviceFactory.createComponent(dev);
            devicesById.put(device.getApplianceId(), device);
        } else {
            device.setDeviceType(dev.type);
        }
        return device;
    }

    /**
     * Deletes from the store first, then detaches the first matching added device by clearing its
     * listeners, setting pair status 1 and disconnecting it. It returns that device, or null if it
     * was not added. The backward walk keeps remove(i) from shifting entries not yet visited.
     */
    public BaseAppliance removeDevice(String deviceId) {
        applianceStore.removeDevice(deviceId);
        for (int i = devices.size() - 1; i > -1; i--) {
            BaseAppliance ba = devices.get(i);
            if (TextUtils.equals(ba.getApplianceId(), deviceId)) {
                ba.clearListeners();
                ba.setAdded(false);
                ba.setPairStatus(1);
                ba.disconnect();
                devices.remove(i);
                return ba;
            }
        }
        return null;
    }

    /**
     * Applies the same teardown as removeDevice to every added device after clearing the store.
     */
    public void removeAllDevices() {
        applianceStore.removeAllDevices();
        for (int i = devices.size() - 1; i > -1; i--) {
            BaseAppliance ba = devices.get(i);
            ba.clearListeners();
            ba.setAdded(false);
            ba.setPairStatus(1);
            ba.disconnect();
            devices.remove(i);
        }
    }

    public void removeDevices(ArrayList<CloudDevice> foundDevices) {
        for (CloudDevice device : foundDevices) {
            removeDevice(device.deviceId);
        }
    }

    /**
     * Disconnects added devices and cancels the reconnect cycle; the lists and cache stay as they
     * are.
     */
    public void release() {
        unregisterConnectivityReceiver();
        for (int i = devices.size() - 1; i > -1; i--) {
            BaseAppliance device = devices.get(i);
            device.disconnect();
        }
        eventHandler.cancelReconnect();
    }

    /**
     * Returns the live list, so callers see later additions and removals.
     */
    public ArrayList<BaseAppliance> getConnectedDevices() {
        return devices;
    }

    /**
     * Ignores null or empty input and sends each device through addDevice.
     */
    public void addDevices(ArrayList<CloudDevice> foundDevices) {
        if (foundDevices == null || foundDevices.isEmpty())
            return;
        for (CloudDevice device : foundDevices) {
            addDevice(device);
        }
    }

    /**
     * A null or empty id yields null without a lookup.
     */
    public BaseAppliance getDevice(String applianceId) {
        return TextUtils.isEmpty(applianceId) ? null : devicesById.get(applianceId);
    }

    public ArrayList<BaseAppliance> getDiscoveredDevices() {
        return discoveredDevices;
    }

    public void stopDiscovery() {
        AppLog.d("ApplianceManager", "DEBUG---Philips - BELDERIX- stopDiscovery()");
        // Stops only when the search reports that it is still running.
        if (!lanSearch.isStoppedSearchLanDeviceList())
            lanSearch.stopSearchLanDeviceList();
    }

    /**
     * Callbacks are delivered on the main thread through EventHandler.
     */
    public interface DiscoveryListener {
        void onDeviceAdded(BaseAppliance device);

        void onDeviceUpdated(BaseAppliance device);
    }

    private class LanSearchCallback implements LanSearchListener {
        @Override
        public synchronized void onDevicesFound(Map<String, FoundDeviceInfoBean> deviceMap) {
            BaseAppliance dev;
            FoundDeviceInfoBean info;
            String deviceId;
            int oldPort;
            int newPort;
            // An unknown id creates, caches, lists and announces a device. A known id whose
            // option, parsed as an int, exceeds the cached port is updated and announced even if
            // already listed, for example cached 0 and option 80. Otherwise the device is
            // announced only on its first report in this search.
            for (Map.Entry<String, FoundDeviceInfoBean> entry : deviceMap.entrySet()) {
                info = entry.getValue();
                deviceId = info.getDevice_id();
                dev = devicesById.get(deviceId);
                if (dev == null) {
                    dev = deviceFactory.createComponent(new CloudDevice(info));
                    // Cached under the id from the search result, not the id the appliance
                    // reports.
                    devicesById.put(deviceId, dev);
                    if (!discoveredDevices.contains(dev)) {
                        discoveredDevices.add(dev);
                        eventHandler.postDeviceAdded(dev);
                    }
                } else {
                    oldPort = dev.getPort();
                    newPort = DeviceDisplayHelper.parseIntOrZero(info.getOption());
                    if (newPort > oldPort) {
                        dev.updateDeviceInfo(info);
                        if (!discoveredDevices.contains(dev)) discoveredDevices.add(dev);
                        eventHandler.postDeviceAdded(dev);
                    } else if (!discoveredDevices.contains(dev)) {
                        discoveredDevices.add(dev);
                        eventHandler.postDeviceAdded(dev);
                    }
                }
            }
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        /**
         * Starts true, so only the first broadcast is ignored; each registration creates a fresh
         * receiver and skips again.
         */
        private boolean initialBroadcast = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Skip the sticky broadcast delivered right after registering.
            if (initialBroadcast) {
                initialBroadcast = false;
                return;
            }
            // Without network info in the intent, nothing happens.
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (networkInfo == null)
                return;
            logNetworkChange(networkInfo);

            // Runs the same connect and host-lookup pass as startConnect but does not schedule a
            // reconnect; on Wi-Fi it also runs a LAN search with a 10000 ms timeout.
            if (networkInfo.isConnected()) {
                ArrayList<String> foundApplianceIds = new ArrayList();
                BaseAppliance device;
                for (int i = devices.size() - 1; i > -1; i--) {
                    device = devices.get(i);
                    if (device.isStopped())
                        foundApplianceIds.add(device.getApplianceId());
                    device.connect();
                }
                if (!foundApplianceIds.isEmpty())
                    fetchMqttHosts(foundApplianceIds);

                if (ConnectivityManager.TYPE_WIFI == networkInfo.getType())
                    startLanSearch(10000l);
            }
        }
    }

    private void logNetworkChange(NetworkInfo networkInfo) {
        // With debug enabled, it also logs the current Wi-Fi connection info, read through the
        // application context's Wi-Fi service.
        if (AppLog.isDebugEnabled()) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            AppLog.d("ApplianceManager",
                    String.format("DEBUG---Philips - BELDERIX - CONNECTIVITY_ACTION - WifiInfo: %s\nNetworkInfo: %s",
                            info, networkInfo));
        } else {
            AppLog.d("ApplianceManager",
                    String.format("DEBUG---Philips - BELDERIX - CONNECTIVITY_ACTION - networkInfo =%s",
                            networkInfo));
        }
    }

    /**
     * Bound to the main looper, so reconnects and listener callbacks run on the main thread
     * whatever thread posts them.
     */
    private class EventHandler extends Handler {
        private static final int MESSAGE_DEVICE_ADDED = 1;
        private static final int MESSAGE_DEVICE_UPDATED = 2;
        private static final int MESSAGE_RECONNECT = 3;

        public EventHandler() {
            super(Looper.getMainLooper());
        }

        private <A extends BaseAppliance> void postDeviceAdded(A device) {
            Message m = Message.obtain(this, MESSAGE_DEVICE_ADDED, device);
            sendMessage(m);
        }

        private void scheduleReconnect() {
            // The hasMessages check keeps at most one reconnect pending, due 20000 ms later.
            if (!hasMessages(MESSAGE_RECONNECT))
                sendEmptyMessageDelayed(MESSAGE_RECONNECT, 20000l);
        }

        private void cancelReconnect() {
            removeMessages(MESSAGE_RECONNECT);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MESSAGE_RECONNECT:
                    // Re-arm first so reconnect attempts keep repeating until cancelled.
                    scheduleReconnect();
                    reconnectDevices();
                    break;
                case MESSAGE_DEVICE_ADDED:
                    BaseAppliance addedDevice = (BaseAppliance) msg.obj;
                    // The reverse walk lets a listener remove itself during its callback without
                    // skipping the listeners still to be called.
                    for (int i = discoveryListeners.size() - 1; i > -1; i--) {
                        discoveryListeners.get(i).onDeviceAdded(addedDevice);
                    }
                    break;
                case MESSAGE_DEVICE_UPDATED:
                    BaseAppliance updatedDevice = (BaseAppliance) msg.obj;
                    for (int i = discoveryListeners.size() - 1; i > -1; i--) {
                        discoveryListeners.get(i).onDeviceUpdated(updatedDevice);
                    }
                    break;
            }
        }
    }
}
