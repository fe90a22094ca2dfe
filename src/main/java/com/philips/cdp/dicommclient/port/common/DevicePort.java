/*
 * Binds Command to the appliance's "device" port with product id 1 and subscription support.
 * setName hands a new name to putProperty under the key "name".
 */
package com.philips.cdp.dicommclient.port.common;

import androidx.annotation.NonNull;

import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import port.Command;

public class DevicePort extends Command<DevicePortProperties> {

    public DevicePort(@NonNull CommunicationChannel channel) {
        super(channel);
    }

    @Override
    @NonNull
    public String getPortName() {
        return "device";
    }

    @Override
    public int getProductId() {
        return 1;
    }

    @Override
    public boolean supportsSubscription() {
        return true;
    }

    public void setName(String name) {
        putProperty("name", name);
    }
}
