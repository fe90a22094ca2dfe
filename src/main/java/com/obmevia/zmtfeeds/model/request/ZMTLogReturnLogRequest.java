/*
 * One entry in the action-log report, holding a request id, an int type, an item id, an int
 * action, a long time and a list of WinnoticeEntity objects. ZMTLogReturnDataRequest holds a list
 * of these. Values are stored as passed, and nothing is validated.
 */
package com.obmevia.zmtfeeds.model.request;

import com.obmevia.zmtfeeds.dao.WinnoticeEntity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 请求参数
 */
public class ZMTLogReturnLogRequest implements Serializable {

//-----------------------------------------------------------------------------------------------
//  变量
//-----------------------------------------------------------------------------------------------

    private String requestId;
    /**
     * type and action are both plain ints, taken as the second and fourth constructor arguments;
     * swapping them still compiles, so check the argument order when building an entry.
     */
    private int type;
    private String id;
    private int action;
    /**
     * time is a long with no unit or range check here.
     */
    private long time;
    /**
     * The list is kept by reference; null or empty is stored unchanged.
     */
    private ArrayList<WinnoticeEntity> winnotice;

//-----------------------------------------------------------------------------------------------
//  构造函数
//-----------------------------------------------------------------------------------------------

    public ZMTLogReturnLogRequest(String requestId, int type, String id, int action, long time, ArrayList<WinnoticeEntity> winnotice) {
        this.requestId = requestId;
        this.type = type;
        this.id = id;
        this.action = action;
        this.time = time;
        this.winnotice = winnotice;
    }

//-----------------------------------------------------------------------------------------------
//  公有函数
//-----------------------------------------------------------------------------------------------

    public int getAction() {
        return action;
    }

    public String getId() {
        return id;
    }

    public String getRequestId() {
        return requestId;
    }

    public long getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public ArrayList<WinnoticeEntity> getWinnotice() {
        return winnotice;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWinnotice(ArrayList<WinnoticeEntity> winnotice) {
        this.winnotice = winnotice;
    }
}
