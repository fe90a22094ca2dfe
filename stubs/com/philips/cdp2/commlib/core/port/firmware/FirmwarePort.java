package com.philips.cdp2.commlib.core.port.firmware;

import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import port.Command;

/**
 * Stand-in for the purifier SDK's "firmware" port (product 0), read for the firmware version.
 */
public class FirmwarePort extends Command<FirmwarePortProperties> {

    public FirmwarePort(CommunicationChannel channel) {
        super(channel);
    }

    @Override
    public String getPortName() {
        return "firmware";
    }

    @Override
    public int getProductId() {
        return 0;
    }

    @Override
    public boolean supportsSubscription() {
        return true;
    }
}
