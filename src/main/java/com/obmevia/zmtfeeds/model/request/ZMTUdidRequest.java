package com.obmevia.zmtfeeds.model.request;

import java.io.Serializable;

/**
 * The device ids: IMEI, its MD5, the MAC address and the Android id.
 */
public class ZMTUdidRequest implements Serializable {
    private String imei;
    private String imeiMd5;
    private String mac;
    private String androidId;

    public ZMTUdidRequest(String imei, String imeiMd5, String mac, String androidId) {
        this.imei = imei;
        this.imeiMd5 = imeiMd5;
        this.mac = mac;
        this.androidId = androidId;
    }
}
