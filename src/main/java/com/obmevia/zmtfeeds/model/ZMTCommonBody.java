package com.obmevia.zmtfeeds.model;

import java.io.Serializable;

/**
 * Body of the requests that carry no data, only the app id, the time in seconds and the signature.
 */
public class ZMTCommonBody implements Serializable {
    private String appid;
    private long timestamp;
    private String signature;

    public ZMTCommonBody(String appid, long timestamp, String signature) {
        this.appid = appid;
        this.timestamp = timestamp;
        this.signature = signature;
    }
}
