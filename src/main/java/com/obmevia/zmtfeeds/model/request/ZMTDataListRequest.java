/*
 * Top-level envelope of the data-list request, pairing app id, timestamp and signature with a
 * ZMTDataListDataRequest body. It has the same shape as ZMTConfigRequest; only the body type
 * differs, so passing the wrong body fails to compile.
 */
package com.obmevia.zmtfeeds.model.request;

import java.io.Serializable;

/**
 * 设备上报的相关请求参数
 */
public class ZMTDataListRequest implements Serializable {

//-----------------------------------------------------------------------------------------------
//  变量
//-----------------------------------------------------------------------------------------------

    private String appid;
    private long timestamp;
    /**
     * The signature is stored as given and never derived or verified here; changing appid,
     * timestamp or data through a setter afterwards does not update it.
     */
    private String signature;
    private ZMTDataListDataRequest data;

//-----------------------------------------------------------------------------------------------
//  构造函数
//-----------------------------------------------------------------------------------------------

    public ZMTDataListRequest(String appid, long timestamp, String signature, ZMTDataListDataRequest data) {
        // No argument is checked, so null strings and a zero timestamp are stored unchanged.
        this.appid = appid;
        this.timestamp = timestamp;
        this.signature = signature;
        this.data = data;
    }

//-----------------------------------------------------------------------------------------------
//  公有方法
//-----------------------------------------------------------------------------------------------

    public String getAppid() {
        return appid;
    }

    public ZMTDataListDataRequest getData() {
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

    public void setData(ZMTDataListDataRequest data) {
        this.data = data;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
