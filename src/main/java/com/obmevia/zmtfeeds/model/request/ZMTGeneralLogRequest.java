/*
 * Top-level envelope of the general-log report: app id, timestamp and signature around a
 * ZMTGeneralLogDataRequest body, in the same layout as the other request envelopes in this
 * package.
 */
package com.obmevia.zmtfeeds.model.request;

import java.io.Serializable;

/**
 * 请求参数
 */
public class ZMTGeneralLogRequest implements Serializable {

//-----------------------------------------------------------------------------------------------
//  变量
//-----------------------------------------------------------------------------------------------

    private String appid;
    private long timestamp;
    /**
     * Stored as given; this class never computes or verifies the signature, so it keeps whatever
     * the builder passed even if a setter later changes another field.
     */
    private String signature;
    private ZMTGeneralLogDataRequest data;

//-----------------------------------------------------------------------------------------------
//  构造函数
//-----------------------------------------------------------------------------------------------

    public ZMTGeneralLogRequest(String appid, long timestamp, String signature, ZMTGeneralLogDataRequest data) {
        // Nothing is validated; nulls and a zero timestamp are kept unchanged.
        this.appid = appid;
        this.timestamp = timestamp;
        this.signature = signature;
        this.data = data;
    }

//-----------------------------------------------------------------------------------------------
//  公有函数
//-----------------------------------------------------------------------------------------------

    public String getAppid() {
        return appid;
    }

    public ZMTGeneralLogDataRequest getData() {
        return data;
    }

    public String getSignature() {
        return signature;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    /**
     * setData replaces the whole body; the page counters cannot be updated one by one from here.
     */
    public void setData(ZMTGeneralLogDataRequest data) {
        this.data = data;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
