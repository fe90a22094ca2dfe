package io.bravotia.philips.model;

import android.text.TextUtils;

/**
 * What the device cloud and local discovery tell of a device.
 */
public class BaseDevice {
    public String deviceId;
    public String modelId;
    public String type;
    public String mac;
    public String name;
    public String swVersion;
    public String ipAddress;
    public String modelType;
    /** The pairing state the app stores with the device. */
    public int pair;
    public String modelNumber;
    public String homeSsid;
    public String notes;
    public int priority;
    public int bindVersion;

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (this == obj)
            return true;

        if (!(obj instanceof BaseDevice))
            return false;

        BaseDevice device = (BaseDevice) obj;
        return TextUtils.equals(deviceId, device.deviceId);
    }

    @Override
    public int hashCode() {
        return deviceId != null ? deviceId.hashCode() : 0;
    }
}
