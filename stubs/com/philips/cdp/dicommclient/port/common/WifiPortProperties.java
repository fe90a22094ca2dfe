package com.philips.cdp.dicommclient.port.common;

import com.philips.cdp2.commlib.core.port.PortProperties;

/**
 * Stand-in for the purifier SDK's properties of the "wifi" port, as the appliance reports them.
 */
public class WifiPortProperties implements PortProperties {
    private String ssid;
    private String cppid;
    private String macaddress;
    private String ipaddress;

    public String getSsid() {
        return ssid;
    }

    public String getCppid() {
        return cppid;
    }

    public String getMacaddress() {
        return macaddress;
    }

    public String getIpaddress() {
        return ipaddress;
    }
}
