/*
 * Binds Command to the appliance's "wifi" port with product id 0 and no subscription support.
 * setCredentials hands the SSID and password together to putProperties as one map.
 */
package com.philips.cdp.dicommclient.port.common;

import androidx.annotation.NonNull;

import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import java.util.HashMap;
import java.util.Map;

import port.Command;

@SuppressWarnings("squid:S1133")
public class WifiPort extends Command<WifiPortProperties> {

    public WifiPort(@NonNull CommunicationChannel channel) {
        super(channel);
    }

    @Override
    public String getPortName() {
        return "wifi";
    }

    @Override
    public int getProductId() {
        return 0;
    }

    @Override
    public boolean supportsSubscription() {
        return false;
    }

    public void setCredentials(String ssid, String password) {
        // Both values go into a single map, so one putProperties call carries the "ssid" and
        // "password" entries together.
        Map<String, Object> map = new HashMap<>();
        map.put("ssid", ssid);
        map.put("password", password);
        putProperties(map);
    }
}
