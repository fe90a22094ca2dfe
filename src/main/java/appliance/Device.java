/*
 * Contract for an appliance's identity, versions, connectivity and naming. Default methods derive
 * secondary values from the core getters: the appliance id is the EUI64, isOffline negates
 * isConnected, the display model and model type repeat getModelId and getDeviceType, and
 * isSupported is true unless overridden.
 */
package appliance;

import io.bravotia.philips.model.PhilipsFirmware;

public interface Device {

    String getModelId();

    String getSwVersion();

    boolean isAvailable();

    String getAlias();

    String getDeviceType();

    String getLocation();

    String getMacAddress();

    boolean isPaired();

    boolean isAvailableOffline();

    boolean isCloudConnected();

    boolean isCompatible();

    String getModelName();

    PhilipsFirmware getFirmwareUpdateInfo();

    PhilipsFirmware getFirmwareUpdate();

    String getDebugInfo();

    void setDeviceType(String deviceType);

    String getModelNumber();

    String getName();

    String getEui64();

    boolean isConnected();

    String getVersion();

    void setLocation(String location);

    String getFirmwareVersion();

    void setName(String alias);

    String getIconUrl();

    int getRssi();

    default String getApplianceId() {
        return getEui64();
    }

    default String getDisplayModelId() {
        return getModelId();
    }

    default String getModelType() {
        return getDeviceType();
    }

    default String getWifiVersion() {
        return null;
    }

    /**
     * Defaults to getWifiVersion, which itself returns null unless an implementation overrides it.
     */
    default String getRawWifiVersion() {
        return getWifiVersion();
    }

    default boolean isOffline() {
        return !isConnected();
    }

    default boolean isSupported() {
        return true;
    }
}
