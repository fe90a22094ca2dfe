package com.belderix.jmdns;

import org.json.JSONArray;

/**
 * Stand-in for the Wi-Fi module vendor's mDNS SDK (not served): the callback that gets the devices
 * a browse found, as a JSON array of {"deviceName", "deviceMac", "deviceIP"}.
 */
public interface JmdnsListener {
    void onJmdnsFind(JSONArray devices);
}
