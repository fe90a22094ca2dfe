/*
 * Serializable body of the data-list request: content parameters plus the same ZMTDeviceRequest,
 * ZMTNetworkRequest and ZMTGpsRequest types that the config request body carries.
 * ZMTDataListRequest wraps it as its data field.
 */
package com.obmevia.zmtfeeds.model.request;

import java.io.Serializable;

/**
 * 设备上报的相关请求参数
 */
public class ZMTDataListDataRequest implements Serializable {

//-----------------------------------------------------------------------------------------------
//  变量
//-----------------------------------------------------------------------------------------------

    private ZMTGpsRequest gps;
    private ZMTDeviceRequest device;
    private ZMTNetworkRequest network;
    /**
     * Unlike ZMTConfigDataRequest, this body has no apps list; contentParams takes its place.
     */
    private ZMTContentParamsRequest contentParams;

//-----------------------------------------------------------------------------------------------
//  构造函数
//-----------------------------------------------------------------------------------------------

    public ZMTDataListDataRequest(ZMTContentParamsRequest contentParams, ZMTDeviceRequest device, ZMTNetworkRequest network, ZMTGpsRequest gps) {
        // Constructor order is contentParams, device, network, gps; each argument is stored by
        // reference without null checks.
        this.contentParams = contentParams;
        this.device = device;
        this.network = network;
        this.gps = gps;
    }

//-----------------------------------------------------------------------------------------------
//  公有方法
//-----------------------------------------------------------------------------------------------

    public ZMTContentParamsRequest getContentParams() {
        return contentParams;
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

    /**
     * Each setter replaces one reference and leaves the other three parts untouched.
     */
    public void setContentParams(ZMTContentParamsRequest contentParams) {
        this.contentParams = contentParams;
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
