package com.philips.cdp.dicommclient.port.common;

import com.philips.cdp2.commlib.core.port.PortProperties;

/**
 * Stand-in for the purifier SDK's properties of the "device" port, as the appliance reports them.
 */
public class DevicePortProperties implements PortProperties {
    private String name;
    private String type;
    private String modelid;
    private String swversion;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getModelid() {
        return modelid;
    }

    public String getSwVersion() {
        return swversion;
    }
}
