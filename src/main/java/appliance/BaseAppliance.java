/*
 * Wraps one appliance listed by the cloud. It holds the cloud record, a transport connection built
 * from the appliance id, IP address and port, and a ReportedState filled from incoming JSON. After
 * connect() installs the inner StateCallback, each state that loadReported accepts runs the
 * subclass hook onStateUpdated, syncs the cached name, notifies every listener, and starts a
 * background DeviceInfo lookup if one is still needed. Getters prefer reported values and fall
 * back to the cloud record or DeviceInfo. Commands are JSON strings carrying the device id and the
 * session user id.
 */
package appliance;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.cloud.CloudDevice;
import app.cloud.CloudSession;
import app.cloud.ReportedState;
import app.philips.devicedisplay.AppContext;

import com.valtedor.sdk.bean.coap.FoundDeviceInfoBean;

import transport.Connection;
import transport.ConnectionConfig;
import transport.ConnectionStore;
import transport.DeviceConnection;

import io.bravotia.philips.model.DeviceInfo;
import io.bravotia.philips.model.PhilipsFirmware;
import io.bravotia.philips.model.MXMqttHost;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class BaseAppliance implements Device {
    /**
     * At most one lookup is in flight at a time; the field is cleared when the task finishes or is
     * cancelled.
     */
    private LoadTask loadTask;
    private boolean added;
    protected String modelId;
    protected String modelType;
    private String applianceId;
    private String name;
    /**
     * Guards the listener list, connect/disconnect and the handling of each received state, so
     * listeners never see a half-applied update.
     */
    private final Object lock = new Object();
    private Connection connection;
    private ArrayList<Listener> listeners;
    private StateCallback callback;
    protected final AppContext loader;
    protected CloudDevice info;
    /**
     * The default is overwritten in the constructor from info.pair, so it only matters if that
     * read is removed.
     */
    private int pairStatus = 1;
    /**
     * Set only in LoadTask.onPostExecute and never reset here, so a completed lookup is not
     * repeated for this object.
     */
    private boolean loaded = false;
    protected DeviceInfo deviceInfo;
    protected ReportedState state;

    public interface Listener {
        void onUpdated(BaseAppliance appliance);

        void onNameChanged(BaseAppliance appliance, String name);

        void onDisconnected(BaseAppliance appliance);
    }

    /**
     * info must be non-null because it is dereferenced at once. The connection is created here but
     * not opened; callers must call connect() to receive state.
     */
    public BaseAppliance(CloudDevice info, AppContext loader) {
        this.info = info;
        this.pairStatus = info.pair;
        this.name = info.name;
        this.applianceId = info.deviceId;
        this.modelType = info.modelType;
        this.modelId = info.modelId;
        this.loader = loader;
        this.state = new ReportedState();
        this.listeners = new ArrayList<>();
        this.callback = new StateCallback();
        // May be null; every reader of deviceInfo checks for that.
        this.deviceInfo = loader.getDeviceInfo(applianceId);
        initConnection();
    }

    /**
     * Cancelling makes AsyncTask skip onPostExecute, so loaded stays false and a later state
     * update can start a fresh lookup.
     */
    private void cancelLoad() {
        if (isRunning(loadTask)) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private void initConnection() {
        ConnectionConfig config = new ConnectionConfig(applianceId, info.ipAddress, info.option);
        ConnectionStore store = new ConnectionStore(applianceId);
        connection = new DeviceConnection(config, store);
    }

    /**
     * A null, cancelled or finished task all count as idle, which lets startLoad replace it.
     */
    private boolean isRunning(AsyncTask task) {
        return (task != null)
                && !task.isCancelled()
                && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    /**
     * This runs on every accepted state. The guard allows one lookup at a time and none after any
     * lookup has completed.
     */
    private void startLoad() {
        if (!loaded && !isRunning(loadTask)) {
            loadTask = new LoadTask();
            loadTask.execute();
        }
    }

    /**
     * The existing connection is updated in place with the new address and port rather than
     * rebuilt, so its callback and host stay set.
     */
    public void updateDeviceInfo(FoundDeviceInfoBean deviceInfo) {
        info.fillFrom(deviceInfo);
        connection.updateConnection(info.ipAddress, info.option);
    }

    public void setHost(MXMqttHost host) {
        connection.setHost(host);
    }

    /**
     * Both copies are written so that isPaired and the cloud record agree.
     */
    public void setPairStatus(int status) {
        this.pairStatus = status;
        info.pair = status;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    public int getPort() {
        return info.option;
    }

    public boolean getAdded() {
        return added;
    }

    /**
     * Null and duplicate listeners are ignored, so each listener gets one call per event.
     */
    public void addListener(Listener listener) {
        synchronized (lock) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(Listener listener) {
        synchronized (lock) {
            if (listener != null && listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    public void clearListeners() {
        synchronized (lock) {
            listeners.clear();
        }
    }

    /**
     * The callback is installed before connecting so the first state received is not lost.
     */
    public void connect() {
        synchronized (lock) {
            connection.setCallback(callback);
            connection.connect();
        }
    }

    /**
     * The callback is cleared first, so no listener events arrive during teardown; a pending
     * lookup is also cancelled.
     */
    public void disconnect() {
        synchronized (lock) {
            connection.setCallback(null);
            connection.disconnect();
            cancelLoad();
        }
    }

    @Override
    public String getApplianceId() {
        return applianceId;
    }

    @Override
    public String getName() {
        // Once any state has been reported, the reported "name" value wins over the name from the
        // cloud record.
        return (state.isEmpty()) ? name : state.getString("name");
    }

    @Override
    public String getDisplayModelId() {
        // Falls back to modelId when there is no DeviceInfo or its displayCtn is empty.
        return (deviceInfo == null || TextUtils.isEmpty(deviceInfo.displayCtn))
                ? getModelId()
                : deviceInfo.displayCtn;
    }

    @Override
    public String getModelId() {
        return modelId;
    }

    @Override
    public String getModelType() {
        return modelType;
    }

    @Override
    public String getModelName() {
        return (deviceInfo == null) ? null : deviceInfo.name;
    }

    @Override
    public String getWifiVersion() {
        String version = state.getString("WifiVersion");
        if (version == null) return null;
        // Every occurrence of the fixed prefix is removed, so the prefix followed by "1.2" yields
        // "1.2".
        return version.replace("AWS_Philips_AIR@", "");
    }

    @Override
    public String getRawWifiVersion() {
        // The unstripped value is what getFirmwareUpdateInfo compares against the catalog version.
        return state.getString("WifiVersion");
    }

    @Override
    public String getSwVersion() {
        String version = state.getString("swversion");
        // A reported "swversion" wins; otherwise the cloud record's swVersion is used.
        return (version == null) ? info.swVersion : version;
    }

    @Override
    public String getDeviceType() {
        return info.type;
    }

    @Override
    public void setDeviceType(String deviceType) {
        if (deviceType == null) return;
        info.type = deviceType;
    }

    public String getProductType() {
        return info.deviceToken;
    }

    public boolean isBusy() {
        return connection.isBusy();
    }

    public boolean isReconnecting() {
        return connection.isReconnecting();
    }

    public boolean isStopped() {
        return connection.isStopped();
    }

    @Override
    public boolean isPaired() {
        return 3 == pairStatus;
    }

    @Override
    public boolean isConnected() {
        return connection.isConnected();
    }

    @Override
    public boolean isOffline() {
        // Never offline while the connection is busy; otherwise offline only when the reported
        // ConnectType is exactly "Offline".
        return !connection.isBusy() && "Offline".equals(state.getString("ConnectType"));
    }

    public String getConnectType() {
        return state.getString("ConnectType");
    }

    /**
     * findDeviceInfo runs off the main thread. onPostExecute runs on the main thread and writes
     * loaded and deviceInfo without taking the lock.
     */
    private class LoadTask extends AsyncTask<Void, Void, DeviceInfo> {

        @Override
        protected DeviceInfo doInBackground(Void... unused) {
            return loader.findDeviceInfo(BaseAppliance.this);
        }

        @Override
        protected void onPostExecute(DeviceInfo device) {
            // Set even when nothing is found, so a failed lookup is not retried and the old deviceInfo
            // is kept.
            loaded = true;
            if (device != null) BaseAppliance.this.deviceInfo = device;
            loadTask = null;
        }
    }

    private class StateCallback implements Connection.Callback {

        @Override
        public void onStateReceived(JSONObject root) {
            synchronized (lock) {
                // A state that loadReported rejects fires neither the hook, the listeners nor a
                // lookup.
                if (!state.loadReported(root)) return;
                onStateUpdated();
                String name = state.getString("name");
                // Only a non-null name that differs counts as a change, and the cache is updated
                // so a repeated report does not fire onNameChanged again.
                boolean changed = name != null && !name.equals(BaseAppliance.this.name);
                if (changed) BaseAppliance.this.name = name;
                Listener listener;
                // The lock is reentrant and the loop walks backwards, so a listener that removes
                // itself during its callback does not shift the indices still to be visited.
                for (int i = listeners.size() - 1; i > -1; --i) {
                    listener = listeners.get(i);
                    listener.onUpdated(BaseAppliance.this);
                    if (changed) listener.onNameChanged(BaseAppliance.this, name);
                }
                // Runs after listeners are notified; startLoad itself decides whether a lookup is
                // needed.
                startLoad();
            }
        }

        @Override
        public void onDisconnected() {
            // A disconnect reported after the connection is back is ignored; listeners are walked
            // under the lock.
            if (connection.isConnected()) return;
            synchronized (lock) {
                Listener listener;
                for (int i = listeners.size() - 1; i > -1; --i) {
                    listener = listeners.get(i);
                    listener.onDisconnected(BaseAppliance.this);
                }
            }
        }
    }

    /**
     * Called under the lock after a state is accepted and before listeners are notified.
     */
    protected abstract void onStateUpdated();

    @Override
    public String toString() {
        return "MCAppliance{" +
                "name='" + name + '\'' +
                ", applianceId='" + applianceId + '\'' +
                ", modelId='" + modelId + '\'' +
                ", modelType='" + modelType + '\'' +
                ", swversion=" + getSwVersion() +
                ", connection=" + connection.isConnected() +
                "', added=" + added +
                "', pairStatus=" + pairStatus +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (this == obj) return true;
        if (!(obj instanceof BaseAppliance)) return false;
        BaseAppliance appliance = (BaseAppliance) obj;
        // Identity is the applianceId alone, and two null ids compare equal. hashCode uses the
        // same id, so the two stay consistent.
        return TextUtils.equals(applianceId, appliance.getApplianceId());
    }

    @Override
    public int hashCode() {
        String id = applianceId;
        return id != null ? id.hashCode() : 0;
    }

    // Returns the part after the first '@', cut at the next '@' if there is one.
    protected String parseWifiVersion(String wifiVersion) {
        String version = wifiVersion.substring(wifiVersion.indexOf("@") + 1);

        int index = version.indexOf("@");
        if (index != -1) {
            version = version.substring(0, index);
        }
        return version;
    }

    private void sendCommand(String command) {
        connection.send(command);
    }

    /**
     * Returns null when there is no session; every send method then drops its command silently.
     */
    public String getEnduserId() {
        CloudSession session = CloudSession.getInstance();
        return (session == null) ? null : session.getUserId();
    }

    public void sendIntCommand(String key, int value) {
        String endUserId = getEnduserId();
        if (endUserId == null) return;
        // For example, key "speed" with value 2 produces
        // {"CommandType":"app","DeviceId":id,"EnduserId":user,"speed":2}, with the number
        // unquoted.
        String command = String.format("{\"CommandType\":\"app\",\"DeviceId\":\"%s\",\"EnduserId\":\"%s\",\"%s\":%s}", applianceId, endUserId, key, value);
        sendCommand(command);
    }

    public void sendBooleanCommand(String key, boolean value) {
        String endUserId = getEnduserId();
        if (endUserId == null) return;
        // The boolean is formatted as a bare true or false, which is valid JSON.
        String command = String.format("{\"CommandType\":\"app\",\"DeviceId\":\"%s\",\"EnduserId\":\"%s\",\"%s\":%s}", applianceId, endUserId, key, value);
        sendCommand(command);
    }

    public void sendStringCommand(String key, String value) {
        String endUserId = getEnduserId();
        if (endUserId == null) return;
        // JSONObject.quote adds the surrounding quotes and escapes the value, so the format string
        // leaves %s unquoted.
        String command = String.format("{\"CommandType\":\"app\",\"DeviceId\":\"%s\",\"EnduserId\":\"%s\",\"%s\":%s}", applianceId, endUserId, key, JSONObject.quote(value));
        sendCommand(command);
    }

    public void sendStringPairCommand(String key, String value, String key2, String value2) {
        String endUserId = getEnduserId();
        if (endUserId == null) return;
        // Both values are placed between literal quotes as given, without JSONObject.quote.
        String command = String.format("{\"CommandType\":\"app\",\"DeviceId\":\"%s\",\"EnduserId\":\"%s\",\"%s\":\"%s\",\"%s\":\"%s\"}", applianceId, endUserId, key, value, key2, value2);
        sendCommand(command);
    }

    public void sendMixedCommand(String key, String value, String key2, int value2) {
        String endUserId = getEnduserId();
        if (endUserId == null) return;
        // The first value is written as a quoted string and the second as a bare integer.
        String command = String.format("{\"CommandType\":\"app\",\"DeviceId\":\"%s\",\"EnduserId\":\"%s\",\"%s\":\"%s\",\"%s\":%s}", applianceId, endUserId, key, value, key2, value2);
        sendCommand(command);
    }

    @Override
    public String getIconUrl() {
        // Slashes in the model id are replaced with underscores so the id forms a single file
        // name.
        return String.format("https://app.example/dark_mode/%s.png", getModelId().replace("/", "_"));
    }

    @Override
    public void setName(String name) {
        // Only a command is sent; the local name changes when the device reports the new name back
        // through onStateReceived.
        sendStringCommand("name", name);
    }

    @Override
    public PhilipsFirmware getFirmwareUpdate() {
        // An update is offered only when the catalog entry has a url and the current software
        // version is known and differs from it.
        if (deviceInfo == null
                || deviceInfo.deviceFirmware == null
                || deviceInfo.deviceFirmware.url == null) return null;
        String version = getSwVersion();
        if (version == null || version.equals(deviceInfo.deviceFirmware.version)) return null;
        return deviceInfo.deviceFirmware;
    }

    @Override
    public PhilipsFirmware getFirmwareUpdateInfo() {
        if (deviceInfo == null
                || deviceInfo.wifiFirmware == null
                || deviceInfo.wifiFirmware.url == null) return null;
        String wifiVersion = getRawWifiVersion();
        // The comparison uses the raw WifiVersion, prefix included, against the catalog wifi
        // version.
        if (wifiVersion == null || wifiVersion.equals(deviceInfo.wifiFirmware.version)) return null;
        return deviceInfo.wifiFirmware;
    }

    @Override
    public String getDebugInfo() {
        // Joins the id, the reported values and the connection details, each followed by both HTML
        // breaks and newlines.
        return "deviceId=" + applianceId + "<br><br><br>\n\n\n"
                + state.getValuesString() + "<br><br><br>\n\n\n"
                + connection.getDebugInfo() + "<br><br><br>\n\n\n";
    }

    @Override
    public boolean isAvailableOffline() {
        return true;
    }

    @Override
    public String getEui64() {
        return applianceId;
    }

    @Override
    public String getAlias() {
        return getModelId();
    }

    @Override
    public String getModelNumber() {
        return getModelId();
    }

    @Override
    public String getLocation() {
        return getDeviceType();
    }

    @Override
    public void setLocation(String location) {
    }

    @Override
    public String getMacAddress() {
        return info.mac;
    }

    @Override
    public boolean isCloudConnected() {
        return isConnected();
    }

    @Override
    public boolean isCompatible() {
        return true;
    }

    @Override
    public String getVersion() {
        return getSwVersion();
    }

    @Override
    public String getFirmwareVersion() {
        return getSwVersion();
    }

    @Override
    public int getRssi() {
        return 0;
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
