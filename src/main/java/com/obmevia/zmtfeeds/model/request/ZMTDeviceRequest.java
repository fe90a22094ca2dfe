package com.obmevia.zmtfeeds.model.request;

import java.io.Serializable;

/**
 * The device part of a request: type and os ("1" phone, "1" Android), os version, brand, model,
 * screen size and the device ids.
 */
public class ZMTDeviceRequest implements Serializable {
    private String type;
    private String os;
    private String osVersion;
    private String brand;
    private String model;
    private ZMTScreenSizeRequest screenSize;
    private ZMTUdidRequest udid;

    public ZMTDeviceRequest(String type, String os, String osVersion, String brand, String model,
                            ZMTScreenSizeRequest screenSize, ZMTUdidRequest udid) {
        this.type = type;
        this.os = os;
        this.osVersion = osVersion;
        this.brand = brand;
        this.model = model;
        this.screenSize = screenSize;
        this.udid = udid;
    }
}
