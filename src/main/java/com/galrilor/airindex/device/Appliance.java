package com.galrilor.airindex.device;

import com.philips.cdp.dicommclient.networknode.NetworkNode;

import appliance.Device;

/** A purifier the purifier SDK's discovery finds on the local network, with its network node. */
public interface Appliance extends Device {

    NetworkNode getNetworkNode();

    default String getDeviceId() {
        return getApplianceId();
    }
}
