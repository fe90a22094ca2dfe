/*
 * Keeps everything known about one appliance on the network (its cppId, addressing, boot id and
 * encryption key, pairing credentials, and pairing and connection state) and reports changes to
 * registered listeners. Most setters are synchronized, capture the old value and fire a
 * PropertyChangeSupport event named by one of the KEY_ constants. setNetworkId, setTimeoutMillis
 * and setConnectionState change their field without any event. updateFrom merges data from a
 * second node with the same cppId through those setters, so each merged change also raises an
 * event. Equality and hash rest on cppId alone, and writeToParcel and the Parcel constructor must
 * move fields in the same order.
 */
package com.philips.cdp.dicommclient.networknode;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("squid:S1192")
public class NetworkNode implements Parcelable {

    /**
     * Rebuilds nodes from a Parcel through the protected constructor, as Android's Parcelable
     * contract requires.
     */
    public static final Creator<NetworkNode> CREATOR = new Creator<NetworkNode>() {
        @Override
        public NetworkNode createFromParcel(Parcel in) {
            return new NetworkNode(in);
        }

        @Override
        public NetworkNode[] newArray(int size) {
            return new NetworkNode[size];
        }
    };

    /**
     * Property names used in change events; a listener tells which field changed by comparing the
     * event's property name against these constants.
     */
    static final String KEY_NETWORK_SSID = "lastknown_network";
    static final String KEY_DEVICE_MODEL = "model_id";
    static final String KEY_CPP_ID = "cppid";
    static final String KEY_DEVICE_TYPE = "device_type";
    static final String KEY_DEVICE_NAME = "dev_name";
    static final String KEY_BOOT_ID = "bootid";
    static final String KEY_ENCRYPTION_KEY = "encryption_key";
    static final String KEY_IS_HTTPS = "https";
    static final String KEY_IP_ADDRESS = "ip_address";
    static final String KEY_NODE_PAIRED_STATE = "is_paired";
    static final String KEY_LAST_PAIRED_TIME = "last_paired";
    static final String KEY_MAC_ADDRESS = "mac_address";
    static final String KEY_PIN = "pin";
    static final String KEY_MISMATCHED_PIN = "mismatched_pin";
    static final String KEY_CLIENT_ID = "client_id";
    static final String KEY_CLIENT_SECRET = "client_secret";
    static final String KEY_HSDP_ID = "hsdpid";

    /**
     * Event source is this node. The setters fire from inside their synchronized bodies and
     * PropertyChangeSupport calls listeners synchronously, so a listener runs while this node's
     * lock is held.
     */
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    private String cppId;
    private String networkId;
    private String deviceType;
    private String deviceName;
    private long bootId;
    private String encryptionKey;
    /**
     * Starts true; disableHttps is the only code that changes it, and nothing sets it back to
     * true.
     */
    private boolean https = true;
    private String ipAddress;
    private String modelId;
    private PairingState pairingState = PairingState.NOT_PAIRED;
    /**
     * 15 seconds, that is 15000 ms; read and written without the lock, unlike most fields.
     */
    private long timeoutMillis = TimeUnit.SECONDS.toMillis(15);
    private long lastPairedTime;
    private String networkSsid;
    private String pin;
    private String mismatchedPin;
    private String macAddress;
    private String clientId;
    private String clientSecret;
    private String hsdpId;
    /** Set by the discovery: whether it sees the appliance on the local network. */
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;

    public NetworkNode() {
    }

    public synchronized void setClientSecret(@NonNull String clientSecret) {
        String oldValue = this.clientSecret;
        this.clientSecret = clientSecret;
        // PropertyChangeSupport skips the event when old and new values are equal and non-null, so
        // setting the same secret twice notifies only once.
        changeSupport.firePropertyChange(KEY_CLIENT_SECRET, oldValue, clientSecret);
    }

    public synchronized void setCppId(@NonNull String cppId) {
        String oldValue = this.cppId;
        this.cppId = cppId;
        changeSupport.firePropertyChange(KEY_CPP_ID, oldValue, cppId);
    }

    /**
     * No change event is fired for the network id, so listeners do not see it change.
     */
    public synchronized void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public synchronized void setDeviceType(String deviceType) {
        String oldValue = this.deviceType;
        this.deviceType = deviceType;
        changeSupport.firePropertyChange(KEY_DEVICE_TYPE, oldValue, deviceType);
    }

    public synchronized void setEncryptionKey(String encryptionKey) {
        String oldValue = this.encryptionKey;
        this.encryptionKey = encryptionKey;
        changeSupport.firePropertyChange(KEY_ENCRYPTION_KEY, oldValue, encryptionKey);
    }

    /**
     * Neither synchronized nor announced, so listeners never learn of a timeout change.
     */
    public void setTimeoutMillis(long networkInteractionTimeoutMillis) {
        this.timeoutMillis = networkInteractionTimeoutMillis;
    }

    public synchronized void setHsdpId(@Nullable String hsdpId) {
        String oldValue = this.hsdpId;
        this.hsdpId = hsdpId;
        changeSupport.firePropertyChange(KEY_HSDP_ID, oldValue, hsdpId);
    }

    public synchronized void setIpAddress(String ipAddress) {
        String oldValue = this.ipAddress;
        this.ipAddress = ipAddress;
        changeSupport.firePropertyChange(KEY_IP_ADDRESS, oldValue, ipAddress);
    }

    public synchronized void setLastPairedTime(long lastPaired) {
        final long oldValue = this.lastPairedTime;
        this.lastPairedTime = lastPaired;
        // The longs are boxed for the event; setting the same time again produces no event.
        changeSupport.firePropertyChange(KEY_LAST_PAIRED_TIME, oldValue, lastPaired);
    }

    public synchronized void setMacAddress(@Nullable String macAddress) {
        String oldValue = this.macAddress;
        this.macAddress = macAddress;
        changeSupport.firePropertyChange(KEY_MAC_ADDRESS, oldValue, macAddress);
    }

    public synchronized void setMismatchedPin(@Nullable String mismatchedPin) {
        String oldValue = this.mismatchedPin;
        this.mismatchedPin = mismatchedPin;
        changeSupport.firePropertyChange(KEY_MISMATCHED_PIN, oldValue, mismatchedPin);
    }

    public synchronized void setModelId(String modelId) {
        String oldValue = this.modelId;
        this.modelId = modelId;
        changeSupport.firePropertyChange(KEY_DEVICE_MODEL, oldValue, modelId);
    }

    public synchronized void setDeviceName(String deviceName) {
        String oldValue = this.deviceName;
        this.deviceName = deviceName;
        changeSupport.firePropertyChange(KEY_DEVICE_NAME, oldValue, deviceName);
    }

    public synchronized void setNetworkSsid(String networkSsid) {
        // A null or empty SSID is ignored, so the last known SSID survives updates that carry
        // none. For example, updateFrom with a node whose SSID is null leaves this one unchanged.
        if (networkSsid == null || networkSsid.isEmpty()) return;
        String oldValue = this.networkSsid;
        this.networkSsid = networkSsid;
        changeSupport.firePropertyChange(KEY_NETWORK_SSID, oldValue, networkSsid);
    }

    public synchronized void setPairingState(PairingState pairingState) {
        PairingState oldValue = this.pairingState;
        this.pairingState = pairingState;
        changeSupport.firePropertyChange(KEY_NODE_PAIRED_STATE, oldValue, pairingState);
    }

    public synchronized void setPin(@Nullable String pin) {
        String oldValue = this.pin;
        this.pin = pin;
        changeSupport.firePropertyChange(KEY_PIN, oldValue, pin);
    }

    /**
     * Not synchronized itself: each getter and setter locks separately, so another thread may
     * observe a partly merged node. A node with a different cppId is ignored, and Objects.equals
     * treats two null ids as equal, so the merge proceeds in that case.
     */
    public void updateFrom(@NonNull NetworkNode networkNode) {
        if (!Objects.equals(networkNode.getCppId(), this.cppId)) {
            return;
        }
        if (!Objects.equals(networkNode.getNetworkSsid(), this.networkSsid)) {
            setNetworkSsid(networkNode.getNetworkSsid());
        }
        if (!Objects.equals(networkNode.getIpAddress(), this.ipAddress)) {
            setIpAddress(networkNode.getIpAddress());
        }
        if (!Objects.equals(networkNode.getDeviceName(), this.deviceName)) {
            setDeviceName(networkNode.getDeviceName());
        }
        if (!Objects.equals(networkNode.getModelId(), this.modelId)) {
            setModelId(networkNode.getModelId());
        }
        if (!Objects.equals(networkNode.getDeviceType(), this.deviceType)) {
            setDeviceType(networkNode.getDeviceType());
        }
        // Example: with a stored bootId of 5 and an incoming one of 7, the key is set to null
        // (firing an event) and bootId becomes 7. The next step then installs the incoming key if
        // it has one; otherwise the key stays null. When boot ids match and the incoming key is
        // null, the stored key is kept.
        if (networkNode.getBootId() != this.bootId) {
            setEncryptionKey(null); // Unset old key manually to force key update
            setBootId(networkNode.getBootId());
        }
        if (networkNode.getEncryptionKey() != null) {
            setEncryptionKey(networkNode.getEncryptionKey());
        }
        // A null incoming hsdpId never clears the stored one.
        if (!Objects.equals(networkNode.getHsdpId(), this.hsdpId) && networkNode.getHsdpId() != null) {
            setHsdpId(networkNode.getHsdpId());
        }
    }


    /**
     * Fires only on the true-to-false transition, so repeated calls raise a single event.
     */
    public synchronized void disableHttps() {
        if (https) {
            https = false;
            changeSupport.firePropertyChange(KEY_IS_HTTPS, true, false);
        }
    }

    public void addPropertyChangeListener(@NonNull PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public synchronized long getBootId() {
        return bootId;
    }

    public synchronized String getClientId() {
        return clientId;
    }

    /**
     * Two nodes are equal when their cppIds are equal, whatever their other fields hold; hashCode
     * uses the same field to stay consistent with this.
     */
    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NetworkNode that = (NetworkNode) o;

        if (!cppId.equals(that.cppId)) return false;

        return true;
    }

    public synchronized String getClientSecret() {
        return clientSecret;
    }

    public @NonNull synchronized String getCppId() {
        return cppId;
    }

    public synchronized String getNetworkId() {
        return networkId;
    }

    @Override
    public int hashCode() {
        return cppId.hashCode();
    }

    public synchronized String getDeviceType() {
        return deviceType;
    }

    public synchronized String getEncryptionKey() {
        return encryptionKey;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public @Nullable synchronized String getHsdpId() {
        return hsdpId;
    }

    public synchronized String getIpAddress() {
        return ipAddress;
    }

    public synchronized long getLastPairedTime() {
        return lastPairedTime;
    }

    public @Nullable synchronized String getMacAddress() { return macAddress; }

    public synchronized String getModelId() {
        return modelId;
    }

    public synchronized String getDeviceName() {
        return deviceName;
    }

    public synchronized String getNetworkSsid() {
        return networkSsid;
    }

    public synchronized ConnectionState getConnectionState() {
        return connectionState;
    }

    public synchronized void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public synchronized PairingState getPairingState() {
        return pairingState;
    }

    @SuppressWarnings("squid:MethodCyclomaticComplexity")
    @Override
    public String toString() {
        // Lists all fields except networkId, timeoutMillis and connectionState.
        return "NetworkNode{" +
                "cppId='" + cppId + '\'' +
                ", modelId='" + modelId + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", name='" + deviceName + '\'' +
                ", bootId=" + bootId +
                ", encryptionKey='" + encryptionKey + '\'' +
                ", isHttps=" + https +
                ", networkSsid='" + networkSsid + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", pin='" + pin + '\'' +
                ", mismatchedPin='" + mismatchedPin + '\'' +
                ", pairedState=" + pairingState +
                ", lastPairedTime=" + lastPairedTime +
                ", macAddress='" + macAddress + '\'' +
                ", clientId='" + clientId + '\'' +
                ", clientSecret='" + clientSecret + '\'' +
                ", hsdpId='" + hsdpId + '\'' +
                '}';
    }

    public synchronized String getPin() {
        return pin;
    }

    public synchronized boolean isHttps() {
        return https;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Order here must match the Parcel constructor exactly. networkId, https, timeoutMillis
        // and connectionState are not written, so a copy rebuilt from the parcel has a null
        // network id, HTTPS on, the 15 s timeout and DISCONNECTED. pairingState travels as its
        // ordinal.
        dest.writeString(ipAddress);
        dest.writeString(cppId);
        dest.writeString(deviceName);
        dest.writeString(deviceType);
        dest.writeString(modelId);
        dest.writeString(networkSsid);
        dest.writeLong(bootId);
        dest.writeString(encryptionKey);
        dest.writeInt(pairingState.ordinal());
        dest.writeLong(lastPairedTime);
        dest.writeString(pin);
        dest.writeString(mismatchedPin);
        dest.writeString(macAddress);
        dest.writeString(clientId);
        dest.writeString(clientSecret);
        dest.writeString(hsdpId);
    }

    public boolean isValid() {
        boolean ret = true;

        ret &= !TextUtils.isEmpty(getCppId());
        ret &= !TextUtils.isEmpty(getDeviceName());
        ret &= !TextUtils.isEmpty(getDeviceType());

        if (!TextUtils.isEmpty(getIpAddress())) {
            ret &= Patterns.IP_ADDRESS.matcher(getIpAddress()).matches();
        }

        return ret;
    }

    public synchronized void setBootId(long bootId) {
        long oldValue = this.bootId;
        this.bootId = bootId;
        changeSupport.firePropertyChange(KEY_BOOT_ID, oldValue, bootId);
    }

    public synchronized void setClientId(@NonNull String clientId) {
        String oldValue = this.clientId;
        this.clientId = clientId;
        changeSupport.firePropertyChange(KEY_CLIENT_ID, oldValue, clientId);
    }

    protected NetworkNode(Parcel in) {
        // Reads fields back in writeToParcel's order. The pairing state indexes
        // PairingState.values() directly, whereas pairingStateFromOrdinal maps out-of-range
        // ordinals to NOT_PAIRED.
        ipAddress = in.readString();
        cppId = in.readString();
        deviceName = in.readString();
        deviceType = in.readString();
        modelId = in.readString();
        networkSsid = in.readString();
        bootId = in.readLong();
        encryptionKey = in.readString();
        pairingState = PairingState.values()[in.readInt()];
        lastPairedTime = in.readLong();
        pin = in.readString();
        mismatchedPin = in.readString();
        macAddress = in.readString();
        clientId = in.readString();
        clientSecret = in.readString();
        hsdpId = in.readString();
    }

    public int getVersion() {
        return 1;
    }

    /**
     * With four states, an ordinal of -1 or 4 yields NOT_PAIRED, while 0 yields PAIRED and 3
     * yields PAIRING.
     */
    public static PairingState pairingStateFromOrdinal(int ordinal) {
        if (ordinal < 0 || ordinal >= PairingState.values().length) {
            return PairingState.NOT_PAIRED;
        }
        return PairingState.values()[ordinal];
    }

    /**
     * Parcels store these by ordinal, so reordering or inserting constants changes what previously
     * written ordinals decode to.
     */
    public enum PairingState {
        PAIRED,
        NOT_PAIRED,
        UNPAIRED,
        PAIRING
    }
}
