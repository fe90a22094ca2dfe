package com.philips.cdp2.commlib.core.port.firmware;

import com.philips.cdp2.commlib.core.port.PortProperties;

/**
 * Stand-in for the purifier SDK's properties of the "firmware" port.
 */
public class FirmwarePortProperties implements PortProperties {
    private String version;

    public String getVersion() {
        return version;
    }
}
