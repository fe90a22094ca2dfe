package com.galrilor.airindex.card;

import com.galrilor.airindex.bean.DeviceBean;

/**
 * A device card of the older main screen: one of the user's devices.
 */
public class CardEntry extends CardItem2 {
    public DeviceBean device;
    /** The purifier's id, the device's. */
    public String applianceId;
    public String name;

    public CardEntry(DeviceBean device) {
        super(4);
        setDevice(device);
    }

    public void setDevice(DeviceBean device) {
        this.device = device;
        applianceId = device.deviceId;
        name = device.name;
    }
}
