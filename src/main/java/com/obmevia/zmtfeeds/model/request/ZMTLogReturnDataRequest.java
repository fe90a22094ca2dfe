/*
 * Serializable body of the action-log report: a device identifier and a list of
 * ZMTLogReturnLogRequest entries. ZMTLogReturnRequest carries it as data.
 */
package com.obmevia.zmtfeeds.model.request;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 请求参数
 */
public class ZMTLogReturnDataRequest implements Serializable {

//-----------------------------------------------------------------------------------------------
//  变量
//-----------------------------------------------------------------------------------------------

    private ZMTUdidRequest udid;
    /**
     * The list is stored by reference, so entries added to the caller's list afterwards also go
     * into the report; a null or empty list is kept as is.
     */
    private ArrayList<ZMTLogReturnLogRequest> logs;

//-----------------------------------------------------------------------------------------------
//  构造函数
//-----------------------------------------------------------------------------------------------

    public ZMTLogReturnDataRequest(ZMTUdidRequest udid, ArrayList<ZMTLogReturnLogRequest> logs) {
        this.udid = udid;
        this.logs = logs;
    }

//-----------------------------------------------------------------------------------------------
//  公有函数
//-----------------------------------------------------------------------------------------------

    public ArrayList<ZMTLogReturnLogRequest> getLogs() {
        return logs;
    }

    public ZMTUdidRequest getUdid() {
        return udid;
    }

    public void setLogs(ArrayList<ZMTLogReturnLogRequest> logs) {
        this.logs = logs;
    }

    public void setUdid(ZMTUdidRequest udid) {
        this.udid = udid;
    }
}
