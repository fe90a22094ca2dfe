// Stand-in for the purifier SDK's discovery of appliances on the local network (the vendor SDK, served by no
// registry). start() and each listener that registers start a search through the app's purifier discovery
// (appliance2.DeviceManager, which asks the purifier at the setting "airindex.purifier"); the appliances it finds are
// looked up by cppId and count as connected locally until they are lost. The lists of added appliances are the ones a
// caller handed to it.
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
    private final Map<String, AbstractDevice> found = new ConcurrentHashMap<>();

    private final ApplianceDiscoveryListener search = new ApplianceDiscoveryListener() {
        @Override
        public void onDeviceFound(DICommAppliance device) {
            device.getNetworkNode().setConnectionState(ConnectionState.CONNECTED_LOCALLY);
            found.put(device.getNetworkNode().getCppId(), (AbstractDevice) device);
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

    /** Raw, as callers cast it to the appliance type they keep. */
    @SuppressWarnings("rawtypes")
    public static DiscoveryManager getInstance() {
        return instance;
    }

    /** The listener is told of each change; every registration searches the local network again. */
    public void addDiscoveryEventListener(DiscoveryEventListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
        start();
    }

    public void removeDiscoverEventListener(DiscoveryEventListener listener) {
        listeners.remove(listener);
    }

    private void notifyListChanged() {
        for (DiscoveryEventListener listener : listeners) listener.onDiscoveredAppliancesListChanged();
    }

    /** Searches the local network for appliances. */
    public void start() {
        DeviceManager manager = DeviceManager.getInstance();
        // Without the purifier services (nothing set them up) there is nothing to search with.
        if (manager == null) return;
        manager.setListener(search);
        // This call starts the discovery.
        manager.stopService();
    }

    public void stop() {
    }

    /** The appliance with this cppId that the search found on the local network, or null. */
    @SuppressWarnings("unchecked")
    public T getApplianceByCppId(String cppId) {
        return cppId == null ? null : (T) found.get(cppId);
    }

    /** The appliances the search found that are not added yet. */
    @SuppressWarnings("unchecked")
    public List<T> getNewAppliancesDiscovered() {
        List<T> result = new ArrayList<>();
        for (AbstractDevice appliance : found.values()) if (!appliance.added) result.add((T) appliance);
        return result;
    }

    /** Forgets a found appliance, by its cppId. */
    public void removeFromDiscoveredList(String cppId) {
        found.remove(cppId);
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
