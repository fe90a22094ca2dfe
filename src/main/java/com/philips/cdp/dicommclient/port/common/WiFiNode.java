/*
 * Immutable pair of a network SSID and a signal strength value, both exposed as public final
 * fields; @Keep keeps the class from being removed or renamed by code shrinking.
 */
package com.philips.cdp.dicommclient.port.common;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class WiFiNode {

	public final String SSID;
	public final int RSSI;

	public WiFiNode(@NonNull String ssid, int rssi) {
		SSID = ssid;
		RSSI = rssi;
	}

	@Override
	public String toString() {
		return "WiFiNode{" + "SSID='" + SSID + '\'' + ", RSSI=" + RSSI + '}';
	}
}
