/*
 * Base appliance built on a DICommAppliance channel. The constructor wires pairing, firmware,
 * Wi-Fi and device-info ports and asks three of them for their properties; several getters then
 * read those cached properties, request a reload when they are missing, and fall back to a stored
 * value or null. subscribe attaches one shared PortEventListener and subscribes every port that
 * supports it. Each port update syncs the node name, starts a background model lookup once the
 * Wi-Fi, device-info and firmware properties have all arrived, and notifies the registered
 * DeviceListeners. Devices compare equal by EUI64.
 */
package appliance;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import app.philips.devicedisplay.AppContext;
import app.philips.devicedisplay.AppLog;
import app.philips.devicedisplay.DeviceDisplayHelper;
import com.galrilor.airindex.device.Appliance;
import com.philips.cdp.dicommclient.appliance.DICommAppliance;
import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp.dicommclient.port.common.DevicePort;
import com.philips.cdp.dicommclient.port.common.DevicePortProperties;
import com.philips.cdp.dicommclient.port.common.WifiPort;
import com.philips.cdp.dicommclient.port.common.WifiPortProperties;
import com.philips.cdp.dicommclient.port.common.PairingPort;
import com.philips.cdp.dicommclient.request.Error;
import com.philips.cdp2.commlib.core.communication.CommunicationChannel;
import com.philips.cdp2.commlib.core.port.firmware.FirmwarePort;
import com.philips.cdp2.commlib.core.port.firmware.FirmwarePortProperties;
import io.bravotia.philips.model.DeviceInfo;
import io.bravotia.philips.model.PhilipsFirmware;
import io.bravotia.philips.port.BasePort;
import port.Command;
import port.PortListener;

import java.util.ArrayList;

public abstract class AbstractDevice extends DICommAppliance implements Appliance {


    protected final AppContext appContext;
    protected DeviceInfo deviceModel;
    /**
     * added and forcePair are public flags set from outside; this class only reports them in
     * toString.
     */
    public boolean added = false;
    public boolean forcePair = false;
    private boolean subscribed = false;
    private WifiPort wifiPort;
    private DevicePort deviceInfoPort;
    private PairingPort productPort;
    private FirmwarePort firmwarePort;
    /**
     * stateLock serialises subscribe and unsubscribe. listenerLock covers the listener list and
     * the whole of onPortUpdate, so another thread cannot add or remove a listener while an update
     * is being delivered.
     */
    private final Object stateLock = new Object();
    private final Object listenerLock = new Object();
    private ArrayList<DeviceListener> listeners;
    /**
     * Holds the region code from AppContext; isCompatible passes it to
     * DeviceDisplayHelper.isChinaRegion.
     */
    protected final String productId;
    private final String nodeId;

    protected String modelId;
    protected String deviceType;



    private void initPorts() {
        // All four ports are registered before any reload is requested. Only the Wi-Fi,
        // device-info and firmware ports are reloaded, which are the same three whose properties
        // loadModelIfReady waits for.
        productPort = new PairingPort<>(channel);
        firmwarePort = new FirmwarePort(channel);
        wifiPort = new WifiPort(channel);
        deviceInfoPort = new DevicePort(channel);

        addPort(productPort);
        addPort(wifiPort);
        addPort(firmwarePort);
        addPort(deviceInfoPort);
        wifiPort.reloadProperties();
        deviceInfoPort.reloadProperties();
        firmwarePort.reloadProperties();

    }

    /**
     * Created on the first subscribe and reused afterwards, so removeListenerForAllPorts receives
     * the same instance that was added.
     */
    private PortListener portListener;

    private void removePortListener() {
        if (portListener == null)
            return;

        removeListenerForAllPorts(portListener);
    }

    private void addPortListener() {
        if (portListener == null) {
            portListener = new PortEventListener();
        }

        addListenerForAllPorts(portListener);
    }

    private ModelLoadTask modelLoadTask;

    private void cancelModelLoad() {
        if (isTaskRunning(modelLoadTask)) {
            modelLoadTask.cancel(true);
            modelLoadTask = null;
        }
    }

    private boolean isTaskRunning(AsyncTask task) {
        // A task counts as running while it is not cancelled and its status is PENDING or RUNNING.
        return task != null && !task.isCancelled() && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    /**
     * Set when a lookup completes, even with a null result, and never reset, so a completed lookup
     * is not repeated for this instance, even after unsubscribe and resubscribe.
     */
    private boolean modelLoaded = false;

    private void loadModelIfReady() {
        if (modelLoaded)
            return;
        // All three property sets must be present. Every later port update calls this method
        // again, so a lookup skipped here is retried on the next update.
        if (deviceInfoPort.getPortProperties() == null
                || wifiPort.getPortProperties() == null
                || firmwarePort.getPortProperties() == null)
            return;

        if (isTaskRunning(modelLoadTask))
            return;

        modelLoadTask = new ModelLoadTask();
        modelLoadTask.execute();
    }

    private class ModelLoadTask extends AsyncTask<Void, Void, DeviceInfo> {

        @Override
        protected DeviceInfo doInBackground(Void... voids) {
            // Runs on an AsyncTask worker thread, so the AppContext lookup stays off the main
            // thread.
            return appContext.findDeviceInfo(AbstractDevice.this);
        }

        @Override
        protected void onPostExecute(DeviceInfo deviceInfo) {
            // onPostExecute runs on the main thread. A null result still marks the model as
            // loaded, but keeps the deviceModel that the constructor took from AppContext.
            modelLoaded = true;
            if (deviceInfo != null)
                deviceModel = deviceInfo;

            modelLoadTask = null;
        }
    }

    @Override
    public String getModelId() {
        DevicePortProperties props = deviceInfoPort.getPortProperties();
        // When the port has no model id yet, a reload is requested and the last known value is
        // returned, which may be one set through setModelId, or null.
        if (props == null || TextUtils.isEmpty(props.getModelid())) {
            deviceInfoPort.reloadProperties();
            return modelId;
        }

        modelId = props.getModelid();
        return modelId;
    }

    @Override
    public String getSwVersion() {
        DevicePortProperties props = deviceInfoPort.getPortProperties();
        // Unlike getModelId, a missing property set here returns null without requesting a reload.
        return props == null ? null : props.getSwVersion();
    }


    public AbstractDevice(NetworkNode networkNode, CommunicationChannel channel, AppContext context) {
        super(networkNode, channel);

        productId = context.getRegionCode();
        this.appContext = context;
        this.nodeId = networkNode.getDeviceType();
        listeners = new ArrayList<>();
        // deviceModel is seeded from AppContext by CPP id, so getModelName and getFirmwareUpdate
        // have data before any background lookup finishes. initPorts runs last, after appContext
        // has been assigned.
        deviceModel = context.getDeviceInfo(this.networkNode.getCppId());
        initPorts();
    }

    public void removeListener(DeviceListener listener) {
        synchronized (listenerLock) {
            if (listener != null && listeners.contains(listener))
                listeners.remove(listener);
        }
    }


    public void clearListeners() {
        synchronized (listenerLock) {
            listeners.clear();
        }
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }


    public void subscribe() {
        synchronized (stateLock) {
            // Does nothing when already subscribed or disconnected. The port listener is attached
            // and onSubscribed runs before any port subscription is sent.
            if (subscribed || !isDeviceConnected())
                return;

            subscribed = true;
            addPortListener();
            onSubscribed();

            for (Command port : getAllPorts()) {
                if (port.supportsSubscription()) {
                    port.subscribe();
                }
            }
        }
    }

    protected abstract void onSubscribed();

    public void unsubscribe() {
        synchronized (stateLock) {
            if (!subscribed)
                return;

            subscribed = false;
            // A cancelled AsyncTask never reaches onPostExecute, so modelLoaded stays false and a
            // later port update can start the lookup again.
            cancelModelLoad();
            removePortListener();
            for (Command port : getAllPorts()) {
                if (port.supportsSubscription()) {
                    port.unsubscribe();
                }
            }
        }
    }


    @Override
    public String getDeviceType() {
        DevicePortProperties props = deviceInfoPort.getPortProperties();
        // Follows the same pattern as getModelId. The cached deviceType written here is the value
        // that isCompatible reads.
        if (props == null || TextUtils.isEmpty(props.getType())) {
            deviceInfoPort.reloadProperties();
            return deviceType;
        }

        deviceType = props.getType();
        return deviceType;
    }

    @Override
    public String getMacAddress() {
        // The node's own MAC address takes priority. The Wi-Fi port is consulted only when the
        // node has none, and if its properties are missing a reload is requested and null is
        // returned.
        String macAddress = networkNode.getMacAddress();
        if (macAddress != null)
            return macAddress;
        WifiPortProperties props = wifiPort.getPortProperties();
        if (props == null) {
            wifiPort.reloadProperties();
            return null;
        }
        else
            return props.getMacaddress();
    }

    @Override
    public boolean isPaired() {
        return NetworkNode.PairingState.PAIRED == networkNode.getPairingState();
    }

    @Override
    public boolean isAvailableOffline() {
        return true;
    }

    @Override
    public boolean isCloudConnected() {
        return false;
    }

    @Override
    public boolean isCompatible() {
        String modelId = getModelId();
        // Reads the deviceType field directly, so deviceType is null and isCN is false until
        // getDeviceType has seen the port's type.
        boolean isCN = "AC4373".equals(deviceType);

        // When isCN is true, the || short-circuits, so a null modelId is never dereferenced below.
        if (!isCN && modelId == null)
            return true;

        // A device counts as a China model when isCN is true or its model id ends in /00 or /01,
        // and it is compatible only when that matches the region. For example, AC1234/10 in a
        // non-China region gives false == false, which is true, while AC1234/00 there gives true
        // == false, which is false.
        return (isCN || modelId.endsWith("/00") || modelId.endsWith("/01")) == DeviceDisplayHelper.isChinaRegion(productId);
    }

    @Override
    public String getModelName() {
        return deviceModel != null ? deviceModel.name : null;
    }

    @Override
    public PhilipsFirmware getFirmwareUpdateInfo() {
        return null;
    }

    @Override
    public PhilipsFirmware getFirmwareUpdate() {
        // An update is offered only when the known firmware has a URL and both versions parse as
        // integers with the known one greater. For example, installed 120 and known 125 returns
        // the firmware. Non-numeric or null versions throw, are caught, and give null.
        if (deviceModel != null &&
                deviceModel.deviceFirmware != null &&
                deviceModel.deviceFirmware.url != null) {
            String installedVersion = getFirmwareVersion();
            if(installedVersion != null) {
                int minVersion;
                try {
                    minVersion = Integer.parseInt(installedVersion);
                    if (Integer.parseInt(deviceModel.deviceFirmware.version) > minVersion)
                        return deviceModel.deviceFirmware;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    @Override
    public String getDebugInfo() {
        if(!AppLog.isDebugEnabled())
            return null;

        // Only ports that are BasePort instances add a report after the EUI64 line.
        StringBuilder builder = new StringBuilder("EUI64:");
        builder.append(getEui64()).append("\r\n");
        for (Command port : getAllPorts()) {
            if (port instanceof BasePort)
                builder.append(((BasePort) port).buildReport());
        }

        return builder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (this == obj)
            return true;

        if (obj instanceof AbstractDevice) {
            AbstractDevice d = (AbstractDevice) obj;
            // TextUtils.equals treats two null EUI64s as equal, which is consistent with hashCode
            // returning 0 for a null EUI64.
            return TextUtils.equals(getEui64(), d.getEui64());
        }

        return false;
    }

    /** The port of the device's identity (name, model, type), which tells of its renames. */
    public DevicePort getPort() {
        return deviceInfoPort;
    }

    @Override
    public String getModelNumber() {
        return getModelId();
    }

    public DevicePort getDevicePort() {
        return deviceInfoPort;
    }

    @Override
    public String getName() {
        DevicePortProperties props = deviceInfoPort.getPortProperties();
        if (props == null || TextUtils.isEmpty(props.getName()))
            return networkNode.getDeviceName();

        return props.getName();
    }

    @Override
    public int hashCode() {
        String eui64 = getEui64();
        return eui64 != null ? eui64.hashCode() : 0;
    }
    @Override
    public String getEui64() {
        return networkNode.getCppId();
    }

    @Override
    public boolean isConnected() {
        return isDeviceConnected();
    }

    @Override
    public String getVersion() {
        return getFirmwareVersion();
    }

    @Override
    public String getFirmwareVersion() {
        FirmwarePortProperties props = firmwarePort.getPortProperties();
        if (props == null) {
            firmwarePort.reloadProperties();
            return null;
        }

        return props.getVersion();
    }

    @Override
    public void setName(String alias) {
        this.networkNode.setDeviceName(alias);
        this.deviceInfoPort.setName(alias);
    }

    @Override
    public String toString() {
        // Calling getModelId here can request a device-info reload as a side effect of building
        // the string.
        return nodeId +
                " = name: " + networkNode.getDeviceName() +
                "，paired: " + networkNode.getPairingState() +
                "，forcePair: " + forcePair +
                "，added: " + added +
                "，subscribeStatus: " + subscribed +
                "，connected: " + isDeviceConnected() +
                "，eui64: " + networkNode.getCppId() +
                "，nodeModel: " + networkNode.getModelId() +
                "，portModel: " + getModelId() +
                "，homeSSID: " + networkNode.getNetworkSsid() +
                "，IP: " + networkNode.getIpAddress()
                ;
    }

    @Override
    public int getRssi() {
        return 0;
    }

    @Override
    public String getIconUrl() {
        String modelId = getModelId();
        // Slashes in the model id become underscores, so AC1234/10 yields AC1234_10 in the file
        // name. A null model id gives null.
        return modelId == null ? null : String.format("https://icons.example/app/dark_mode/%s.png",
                modelId.replace("/", "_"));

    }

    private class PortEventListener implements PortListener {

        @Override
        public void onPortError(Command port, Error error, String errorData) {
            // Errors are only logged; they are not forwarded to DeviceListeners.
            Log.e(nodeId, String.format("onPortError(%s , ConnectionState = %s \nerror = %s\nmsg = %s)",
                    port == null ? null : port.getClass().getSimpleName(),
                    isDeviceConnected(),
                    error.getErrorMessage(),
                    errorData));
        }

        @Override
        public void onPortUpdate(Command port) {
            synchronized (listenerLock) {
                onPortUpdated(port);
                boolean nameChanged = false;
                String newName = null;
                if (port instanceof DevicePort) {
                    DevicePortProperties props = deviceInfoPort.getPortProperties();
                    newName = props == null ? null : props.getName();
                    // A name change is recognised only from a device-info port update with a
                    // non-null name that differs from the node's. The node is renamed before any
                    // listener hears of it.
                    nameChanged = newName != null && !newName.equals(networkNode.getDeviceName());
                    if (nameChanged)
                        networkNode.setDeviceName(newName);
                }

                loadModelIfReady();

                // Each listener receives onPortChanged and then, if the name changed,
                // onNameChanged, in registration order.
                for (DeviceListener listener : listeners) {
                    listener.onPortChanged(AbstractDevice.this, port);
                    if (nameChanged)
                        listener.onNameChanged(AbstractDevice.this, newName);
                }
            }
        }
    }

    protected abstract void onPortUpdated(Command<?> port);

    public void addListener(DeviceListener listener) {
        synchronized (listenerLock) {
            // Null and duplicate listeners are ignored, so each listener is notified at most once
            // per update.
            if (listener != null && !listeners.contains(listener))
                listeners.add(listener);
        }
    }
    public interface DeviceListener {

        void onPortChanged(AbstractDevice device, Command<?> port);

        void onNameChanged(AbstractDevice device, String newName);
    }
}
