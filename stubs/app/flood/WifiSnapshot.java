package app.flood;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Stand-in for a piece of the Wi-Fi module vendor's SmartConfig SDK (not served): the phone's
 * Wi-Fi state as the SDK reads it.
 */
public class WifiSnapshot {
    private final WifiManager wifiManager;

    public WifiSnapshot(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public WifiInfo getWifiInfo() {
        return wifiManager.getConnectionInfo();
    }

    /** The gateway of the Wi-Fi network in dotted form, e.g. "192.168.1.1". */
    public String getGatewayAddress() {
        int ip = wifiManager.getDhcpInfo().gateway;
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }
}
