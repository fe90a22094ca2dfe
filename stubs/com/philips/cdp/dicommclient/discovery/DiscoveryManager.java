// Stand-in for the purifier SDK's discovery of appliances on the local network (the vendor SDK, served by no
// registry). This host has no purifier on its network that announces itself, so discovery runs and finds none;
// the appliances it lists are the ones a caller handed to it.
package com.philips.cdp.dicommclient.discovery;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryManager<T> {
    private static final DiscoveryManager<Object> instance = new DiscoveryManager<>();

    private final ArrayList<T> appliances = new ArrayList<>();
    private final ArrayList<DiscoveryEventListener> listeners = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public static <T> DiscoveryManager<T> getInstance() {
        return (DiscoveryManager<T>) instance;
    }

    public void addDiscoveryEventListener(DiscoveryEventListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeDiscoverEventListener(DiscoveryEventListener listener) {
        listeners.remove(listener);
    }

    /** Nothing on this host's network announces itself: searching finds nothing to add. */
    public void start() {
    }

    public void stop() {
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
}
