// Stand-in for the purifier SDK's discovery of appliances on the local network (the vendor SDK, served by no
// registry). A listener that registers starts a search through the app's purifier discovery (appliance2.DeviceManager,
// which asks the purifier at the setting "airindex.purifier"); the appliances it finds are looked up by cppId and
// counted as connected locally until they are lost. The lists of added appliances are the ones a caller handed to it.
package com.philips.cdp.dicommclient.discovery;

import com.philips.cdp.dicommclient.appliance.DICommAppliance;
import com.philips.cdp.dicommclient.networknode.ConnectionState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.discovery.ApplianceDiscoveryListener;
import appliance.AbstractDevice;
import appliance2.DeviceManager;

public class DiscoveryManager<T> {
    private static final DiscoveryManager<Object> instance = new DiscoveryManager<>();

    private final ArrayList<T> appliances = new ArrayList<>();
    private final List<DiscoveryEventListener> listeners = new CopyOnWriteArrayList<>();
    /** The appliances the search found on the local network, by cppId. */
    private final Map<String, DICommAppliance> found = new ConcurrentHashMap<>();

    private final ApplianceDiscoveryListener search = new ApplianceDiscoveryListener() {
        @Override
        public void onDeviceFound(DICommAppliance device) {
            device.getNetworkNode().setConnectionState(ConnectionState.CONNECTED_LOCALLY);
            found.put(device.getNetworkNode().getCppId(), device);
            notifyListChanged();
        }

        @Override
        public void onDeviceLost(DICommAppliance device) {
            device.getNetworkNode().setConnectionState(ConnectionState.DISCONNECTED);
            found.remove(device.getNetworkNode().getCppId());
            notifyListChanged();
        }

        @Override
        public void onDeviceUpdated(DICommAppliance device) {
        }
    };

    @SuppressWarnings("unchecked")
    public static <T> DiscoveryManager<T> getInstance() {
        return (DiscoveryManager<T>) instance;
    }

    /** The listener is told of each change; every registration searches the local network again. */
    public void addDiscoveryEventListener(DiscoveryEventListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
        DeviceManager manager = DeviceManager.getInstance();
        // Without the purifier services (nothing set them up) there is nothing to search with.
        if (manager == null) return;
        manager.setListener(search);
        // This call starts the discovery.
        manager.stopService();
    }

    public void removeDiscoverEventListener(DiscoveryEventListener listener) {
        listeners.remove(listener);
    }

    private void notifyListChanged() {
        for (DiscoveryEventListener listener : listeners) listener.onDiscoveredAppliancesListChanged();
    }

    /** Nothing on this host's network announces itself: searching finds nothing to add. */
    public void start() {
    }

    public void stop() {
    }

    /** The appliance with this cppId that the search found on the local network, or null. */
    @SuppressWarnings("unchecked")
    public T getApplianceByCppId(String cppId) {
        return cppId == null ? null : (T) found.get(cppId);
    }

    /** The appliances added (paired) before. */
    public List<T> getAddedAppliances() {
        return new ArrayList<>(appliances);
    }

    public ArrayList<T> getAllDiscoveredAppliances() {
        return new ArrayList<>(appliances);
    }

    /** Keeps the appliance (with its new name) in the list of known appliances. */
    public void updateApplianceInDatabase(T appliance) {
        if (!appliances.contains(appliance)) appliances.add(appliance);
    }

    /** Stores the added appliance's network node with the purifier services' added appliances. */
    public void insertApplianceToDatabase(T appliance) {
        DeviceManager manager = DeviceManager.getInstance();
        if (manager != null && appliance instanceof AbstractDevice) manager.addDevice((AbstractDevice) appliance);
    }

    /** The added appliances changed: the listeners are told. */
    public void updateAddedAppliances() {
        notifyListChanged();
    }
}
