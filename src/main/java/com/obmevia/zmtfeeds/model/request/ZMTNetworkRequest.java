/*
 * Serializable network details for device reports: IPv4 address, connection and operator type
 * codes, cellular id, a cookie and one Wi-Fi access point as a ZMTWifiApsRequest. Both the config
 * and data-list request bodies carry it as their network field. Everything is stored as passed,
 * with no checks.
 */
package com.obmevia.zmtfeeds.model.request;

import java.io.Serializable;

/**
 * 设备上报的相关请求参数
 */
public class ZMTNetworkRequest implements Serializable {

//-----------------------------------------------------------------------------------------------
//  变量
//-----------------------------------------------------------------------------------------------

    private String ipv4;
    /**
     * Connection and operator types are bare int codes with no range check, and this class gives
     * them no meaning.
     */
    private int connectionType;
    private int operatorType;
    private String cellularId;

    private String cookie;

    /**
     * Only a single access point is held, not a list, and nothing stops it from being null.
     */
    private ZMTWifiApsRequest wifiAps;

//-----------------------------------------------------------------------------------------------
//  构造函数
//-----------------------------------------------------------------------------------------------

    public ZMTNetworkRequest(String ipv4, int connectionType, int operatorType, String cellularId, String cookie, ZMTWifiApsRequest wifiAps) {
        // connectionType and operatorType are adjacent int arguments, and cellularId and cookie
        // are adjacent Strings, so a swap within either pair compiles without warning; keep the
        // order ipv4, connectionType, operatorType, cellularId, cookie, wifiAps.
        this.ipv4 = ipv4;
        this.connectionType = connectionType;
        this.operatorType = operatorType;
        this.cellularId = cellularId;
        this.cookie = cookie;
        this.wifiAps = wifiAps;
    }

//-----------------------------------------------------------------------------------------------
//  公有方法
//-----------------------------------------------------------------------------------------------

    public String getCellularId() {
        return cellularId;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public String getCookie() {
        return cookie;
    }

    public String getIpv4() {
        return ipv4;
    }

    public int getOperatorType() {
        return operatorType;
    }

    public ZMTWifiApsRequest getWifiAps() {
        return wifiAps;
    }

    public void setCellularId(String cellularId) {
        this.cellularId = cellularId;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setIpv4(String ipv4) {
        this.ipv4 = ipv4;
    }

    public void setOperatorType(int operatorType) {
        this.operatorType = operatorType;
    }

    public void setWifiAps(ZMTWifiApsRequest wifiAps) {
        this.wifiAps = wifiAps;
    }
}
