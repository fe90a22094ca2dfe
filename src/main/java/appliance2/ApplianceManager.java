/*
 * Tracks network appliances in three collections: a map keyed by node id, a list of those
 * currently seen by discovery, and a list of those added by the user. The constructor builds the
 * discovery transports, opens the node repository and restores the stored nodes as added
 * appliances. Discovery events, pairing changes and restores update these collections and post
 * listener notifications to the main-looper handler. Added appliances are stored through the
 * repository, and a connectivity poller runs over the added list from startSession until release.
 */
package appliance2;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp2.commlib.core.exception.DiscoveryException;
import com.philips.cdp2.commlib.core.exception.MissingPermissionException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.context.AppContextHolder;
import appliance.AbstractDevice;
import common.Observable;
import app.philips.devicedisplay.AppLog;
import app.philips.devicedisplay.DeviceHandlerFactory;
import app.discovery.ApplianceDiscoveryListener;
import com.philips.cdp.dicommclient.appliance.DICommAppliance;
import app.discovery.NetworkDiscovery;
import io.bravotia.philips.model.PhilipsDevice;
import io.bravotia.philips.model.SessionConfig;
import app.db2.NetworkNodeRepository;
import app.db2.NetworkNodeStores;
import transport.DiscoveryFactory;

/**
 * Keeps track of the appliances found by discovery and of the appliances
 * added by the user. Added appliances are stored and restored on creation.
 */
public class ApplianceManager {
    private android.content.Context context;
    private NetworkNodeRepository storage;

    /**
     * Appliances keyed by their id.
     */
    private ConcurrentHashMap<String, AbstractDevice> appliancesById;

    /**
     * The callback object receiving all device discovery events
     */
    private final NetworkDiscovery.DiscoveryListener discoveryCallback = new NetworkDiscovery.DiscoveryListener() {

        @Override
        public void onNodeFound(final NetworkNode node) {
            AppLog.debug("ApplianceManager",
                    String.format("DEBUG---Philips - Appliance Discovered(%s)", node));

            // The cpp id is the key for appliancesById, both here and in restore and loss
            // handling.
            final String eui = node.getCppId();

            // Check if we already have the appliance
            AbstractDevice appliance = appliancesById.get(eui);
            // A known appliance keeps its object and only has its node updated, so references
            // already handed out stay valid.
            if (appliance != null) {
                // Already known, so we update the node info.
                if (!discoveredAppliances.contains(appliance)) {
                    discoveredAppliances.add(appliance);
                }
                appliance.getNetworkNode().updateFrom(node);

                // This is published even when the appliance was already listed, so listeners can
                // see onDeviceFound more than once for the same device.
                publishDiscovered(appliance);
            } else if (factory.isSupported(node)) {
                // is this device supported ?

                // Add new appliance
                final AbstractDevice newDevice = factory.createNode(node);
                // A newly found appliance goes into the map and the discovered list only, not the
                // added list. Unsupported nodes are never stored, so a later loss of one is
                // ignored.
                appliancesById.put(eui, newDevice);
                if (!discoveredAppliances.contains(newDevice)) {
                    discoveredAppliances.add(newDevice);
                }

                publishDiscovered(newDevice);
            }
        }

        @Override
        public void onDiscoveryStopped() {
            AppLog.debug("ApplianceManager",
                    "DEBUG---Philips - Discovery Stopped");
        }

        @Override
        public void onDiscoveryStarted() {
            AppLog.debug("ApplianceManager",
                    "DEBUG---Philips - Discovery Started");
        }

        @Override
        public void onDiscoveryFailed(final DiscoveryException e) {
            AppLog.error("ApplianceManager",
                    "DEBUG---Philips - Discovery Error", e);
        }

        @Override
        public void onNodeLost(final NetworkNode node) {
            AppLog.debug("ApplianceManager",
                    String.format("DEBUG---Philips - Appliance Lost(%s)", node));

            final String eui = node.getCppId();
            AbstractDevice appliance = appliancesById.get(eui);

            if (appliance != null) {
                // A lost appliance leaves only the discovered list; it stays in the map, so
                // finding it again reuses the same object.
                discoveredAppliances.remove(appliance);
                publishLost(appliance);
            }
        }
    };
    private DeviceHandlerFactory factory;
    private SessionConfig model;

    /**
     * Transports whose factory returns null are skipped. All collections are created before
     * restoreAppliances, which relies on them.
     */
    protected ApplianceManager(DeviceHandlerFactory factory, SessionConfig model, AppContextHolder contextHolder, DiscoveryFactory... transportFactories) {
        appliancesById = new ConcurrentHashMap<>();
        listeners = new ArrayList<>();
        this.factory = factory;
        this.model = model;
        this.context = contextHolder.getContext();
        this.transports = new ArrayList<>();
        for (DiscoveryFactory tf : transportFactories) {
            NetworkDiscovery discovery = tf.build();
            if (discovery != null) {
                this.transports.add(discovery);
            }
        }
        activeAppliances = new ArrayList<>();
        discoveredAppliances = new ArrayList<>();
        storage = NetworkNodeStores.createRepository(contextHolder);
        restoreAppliances();
    }

    // Notification handling
    // ---------------------------------------------------------------

    private final Set<String> emptyFilter = Collections.emptySet();

    /**
     * Every listener notification is posted here, so listeners are called on the main thread
     * whatever thread a transport reports from.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private ArrayList<ApplianceDiscoveryListener> listeners;
    private ArrayList<AbstractDevice> discoveredAppliances;
    private ArrayList<AbstractDevice> activeAppliances;
    private ArrayList<NetworkDiscovery> transports;
    /**
     * Non-null only between startSession and release.
     */
    private ConnectivityPoller discovery;

    /**
     * Null listeners and listeners already registered are ignored.
     */
    public void addListener(ApplianceDiscoveryListener listener) {
        if (listener == null)
            return;

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Sets the added flag and appends the device to the added list, with no duplicates.
     */
    private void markConnected(AbstractDevice device) {
        device.added = true;
        if (!activeAppliances.contains(device)) {
            activeAppliances.add(device);
        }
    }

    public void removeListener(ApplianceDiscoveryListener listener) {
        if (listener == null)
            return;
        listeners.remove(listener);
    }

    private void notifyDiscovered(AbstractDevice device) {
        // The loop runs from the last index down, so a listener that removes itself in its
        // callback does not shift the listeners still to be called.
        for (int i = listeners.size() - 1; i > -1; --i) {
            listeners.get(i).onDeviceFound(device);
        }
    }

    private <A extends AbstractDevice> void publishDiscovered(final A device) {
        // Delivery is deferred to the handler, so listeners are called after the caller returns.
        handler.post(() -> notifyDiscovered(device));
    }

    private void notifyLost(AbstractDevice device) {
        for (int i = listeners.size() - 1; i > -1; --i) {
            listeners.get(i).onDeviceLost(device);
        }
    }

    private <A extends AbstractDevice> void publishLost(final A device) {
        handler.post(() -> notifyLost(device));
    }

    private void notifyStatusChanged(AbstractDevice device) {
        for (int i = listeners.size() - 1; i > -1; --i) {
            listeners.get(i).onDeviceUpdated(device);
        }
    }

    private <A extends AbstractDevice> void publishStatus(final A device) {
        handler.post(() -> notifyStatusChanged(device));
    }

    // Discovery control functions
    // ---------------------------------------------------------------

    /**
     * Register the discovery callback and start discovery on every transport.
     */
    public void startDiscovery() {
        // Each transport is started on its own, and a missing-permission failure on one does not
        // stop the others. The callback stays registered on a transport that failed.
        if (transports != null && !transports.isEmpty()) {
            for (NetworkDiscovery transport : transports) {
                try {
                    transport.addListener(discoveryCallback);
                    transport.startDiscovery(emptyFilter);
                } catch (MissingPermissionException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void release() {
        // Stops only the poller; the transports are not touched.
        if (discovery != null) {
            discovery.stopPolling();
            discovery = null;
        }
    }

    /**
     * Unregister from transport and stop it.
     */
    public void stopDiscovery() {
        if (transports != null && !transports.isEmpty()) {
            for (NetworkDiscovery transport : transports) {
                // The callback is removed before the transport is stopped.
                transport.removeListener(discoveryCallback);
                transport.stop();
            }
        }
    }

    /**
     * Get list of all discovered devices.
     *
     * @return list of all discovered devices
     */
    public ArrayList<AbstractDevice> getDiscoveredAppliances() {
        // Returns the live list that discovery events change, not a copy.
        return discoveredAppliances;
    }

    /**
     * Get the appliance with the given id.
     *
     * @param id The id of the appliance.
     * @return the appliance, or null if the id is empty or unknown
     */
    public AbstractDevice getApplianceById(String id) {
        // A null or empty id returns null without a lookup, since a ConcurrentHashMap throws on a
        // null key.
        if (TextUtils.isEmpty(id))
            return null;
        return appliancesById.get(id);
    }

    /**
     * Add an appliance to the active list and store its node.
     *
     * @param appliance Device to be stored
     * @return true if Device was stored correctly
     */
    public boolean addAppliance(AbstractDevice appliance) {
        if (!activeAppliances.contains(appliance))
            activeAppliances.add(appliance);

        // The listener is removed before it is added, so calling this twice on one appliance does
        // not register it twice.
        appliance.removeListener(pairingCallback);
        appliance.addListener(pairingCallback);
        appliance.added = true;

        long id = storage.save(appliance.getNetworkNode());
        // A repository result of -1 means failure; any other id counts as stored.
        return id != -1;
    }

    public boolean removeAppliance(AbstractDevice appliance) {
        activeAppliances.remove(appliance);
        appliance.removeListener(pairingCallback);
        appliance.added = false;
        int id = storage.delete(appliance.getNetworkNode());
        // Succeeds only if the repository reports at least one row deleted.
        return id > 0;
    }

    /**
     * Get the list of added appliances.
     *
     * @return List of added appliances
     */
    public ArrayList<AbstractDevice> getConnectedAppliances() {
        return activeAppliances;
    }

    public void saveAppliance(AbstractDevice appliance) {
        // Keyed by getEui64 here, not by the node's cpp id. Removing and then adding moves the
        // appliance to the end of the added list. This path does not set the added flag or attach
        // the pairing listener.
        appliancesById.put(appliance.getEui64(), appliance);
        activeAppliances.remove(appliance);
        activeAppliances.add(appliance);
        storage.save(appliance.getNetworkNode());
    }

    public void startSession() {
        this.discovery = new ConnectivityPoller(context, model);
        // The poller is given the live added list, so later adds and removals are seen by it.
        discovery.startPolling(activeAppliances);
    }

    public void reset() {
        // Stops the transports but leaves the discovery callback registered and the appliance map
        // intact. Only the discovered list is cleared.
        disconnectTransports();
        discoveredAppliances.clear();
    }

    public void disconnectTransports() {
        if (transports != null && !transports.isEmpty()) {
            for (NetworkDiscovery transport : transports) {
                transport.stop();
            }
        }
    }

    private void restoreAppliances() {
        // Get stored devices one by one and rehydrate them
        for (NetworkNode node : storage.loadAll()) {
            String eui = node.getCppId();
            AbstractDevice existingDevice = appliancesById.get(eui);
            if (existingDevice != null) {
                existingDevice.getNetworkNode().updateFrom(node);
                markConnected(existingDevice);
                publishStatus(existingDevice);
            } else if (factory.isSupported(node)) {
                AbstractDevice newDevice = factory.createNode(node);

                newDevice.addListener(pairingCallback);
                PhilipsDevice device = model.getDevice(eui);
                if (device != null) {
                    newDevice.forcePair = device.fixedPair;
                    newDevice.setModelId(device.modelId);
                }

                appliancesById.put(eui, newDevice);
                markConnected(newDevice);
                publishStatus(newDevice);
            }

            // Every stored node gets the listener, including unsupported nodes that have no
            // appliance.
            node.addPropertyChangeListener(new NodePropertyListener(node));
        }
    }

    /**
     * Private helper class that stores a node when its pairing state changes.
     */
    private class NodePropertyListener implements PropertyChangeListener {
        private NetworkNode node;

        public NodePropertyListener(NetworkNode node) {
            this.node = node;
        }

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            Object value = event.getNewValue();
            // Only the values PAIRING and NOT_PAIRED are skipped. Any other new value, from any
            // property change, saves the node again.
            if (value == NetworkNode.PairingState.PAIRING || value == NetworkNode.PairingState.NOT_PAIRED) {
                // PAIRING and NOT_PAIRED are not stored
            } else {
                storage.save(node);
            }
        }
    }

    private final Observable.Observer<DICommAppliance> pairingCallback = new Observable.Observer<DICommAppliance>() {

        @Override
        public void onChanged(DICommAppliance device) {
            if (device != null && device.getNetworkNode() != null) {
                String eui = device.getNetworkNode().getCppId();

                // A connected device is published as updated using the device itself. A
                // disconnected one is looked up by id and published as lost only if known. The
                // discovered list is left unchanged.
                if (device.isDeviceConnected()) {
                    AbstractDevice appliance = (AbstractDevice) device;
                    publishStatus(appliance);
                } else {
                    AbstractDevice appliance = appliancesById.get(eui);

                    if (appliance != null) {
                        publishLost(appliance);
                    }
                }
            }
        }
    };

}
