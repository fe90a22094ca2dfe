/*
 * Serializable description of one Wi-Fi access point for network reports: MAC, signal strength,
 * name and whether the device is connected to it. ZMTNetworkRequest holds one as wifiAps.
 */
package com.obmevia.zmtfeeds.model.request;

import java.io.Serializable;

/**
 * 设备上报的相关请求参数
 */
public class ZMTWifiApsRequest implements Serializable {

//-----------------------------------------------------------------------------------------------
//  变量
//-----------------------------------------------------------------------------------------------

    private String apMac;
    /**
     * rssi is an int with no range check; any value passed is stored.
     */
    private int rssi;
    private String apName;
    private boolean isConnected;

//-----------------------------------------------------------------------------------------------
//  构造函数
//-----------------------------------------------------------------------------------------------

    public ZMTWifiApsRequest(String apMac, int rssi, String apName, boolean isConnected) {
        // apMac and apName are both Strings, in the first and third positions with rssi between
        // them; values are stored as given with no format check on the MAC.
        this.apMac = apMac;
        this.rssi = rssi;
        this.apName = apName;
        this.isConnected = isConnected;
    }

//-----------------------------------------------------------------------------------------------
//  公有方法
//-----------------------------------------------------------------------------------------------

    public String getApMac() {
        return apMac;
    }

    public String getApName() {
        return apName;
    }

    public boolean getIsConnected() {
        return isConnected;
    }

    public int getRssi() {
        return rssi;
    }

    public void setApMac(String apMac) {
        this.apMac = apMac;
    }

    public void setApName(String apName) {
        this.apName = apName;
    }

    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
