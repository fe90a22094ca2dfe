/*
 * Serializable body of the config request: device, GPS and network details plus a list of
 * ZMTAppsRequest entries, wrapped by ZMTConfigRequest as its data field. Values are stored exactly
 * as passed, with no checks or copies.
 */
package com.obmevia.zmtfeeds.model.request;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 设备上报的相关请求参数
 */
public class ZMTConfigDataRequest implements Serializable {

//-----------------------------------------------------------------------------------------------
//  变量
//-----------------------------------------------------------------------------------------------

    private ZMTDeviceRequest device;
    private ZMTGpsRequest gps;
    private ZMTNetworkRequest network;
    /**
     * The list is kept by reference, so adding to the caller's list after construction changes
     * what this request carries; a null or empty list is stored as is.
     */
    private ArrayList<ZMTAppsRequest> apps;

//-----------------------------------------------------------------------------------------------
//  构造函数
//-----------------------------------------------------------------------------------------------

    public ZMTConfigDataRequest(ZMTDeviceRequest device, ZMTNetworkRequest network, ZMTGpsRequest gps, ArrayList<ZMTAppsRequest> apps) {
        // Arguments arrive as device, network, gps, apps, an order that differs from the field
        // order; the types all differ, so a mix-up fails to compile rather than silently swapping
        // values.
        this.device = device;
        this.network = network;
        this.gps = gps;
        this.apps = apps;
    }

//-----------------------------------------------------------------------------------------------
//  公有方法
//-----------------------------------------------------------------------------------------------

    public ArrayList<ZMTAppsRequest> getApps() {
        return apps;
    }

    public ZMTDeviceRequest getDevice() {
        return device;
    }

    public ZMTGpsRequest getGps() {
        return gps;
    }

    public ZMTNetworkRequest getNetwork() {
        return network;
    }

    public void setApps(ArrayList<ZMTAppsRequest> apps) {
        this.apps = apps;
    }

    public void setDevice(ZMTDeviceRequest device) {
        this.device = device;
    }

    public void setGps(ZMTGpsRequest gps) {
        this.gps = gps;
    }

    public void setNetwork(ZMTNetworkRequest network) {
        this.network = network;
    }
}
