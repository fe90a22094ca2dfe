package app.discovery;

import com.philips.cdp.dicommclient.appliance.DICommAppliance;

/**
 * Told of the purifiers on the local network: found, lost, or changed in status.
 */
public interface ApplianceDiscoveryListener {
    void onDeviceFound(DICommAppliance device);

    void onDeviceLost(DICommAppliance device);

    void onDeviceUpdated(DICommAppliance device);
}
