/*
 * Binds Command to the appliance's "schedules" port with product id 0 and no subscription support,
 * and uses ScheduleListPortInfo as its property type.
 */
package com.philips.cdp.dicommclient.port.common;

import androidx.annotation.NonNull;

import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import port.Command;

public class SchedulePort extends Command<ScheduleListPortInfo> {

    public SchedulePort(@NonNull CommunicationChannel channel) {
        super(channel);
    }

    @Override
    public String getPortName() {
        return "schedules";
    }

    @Override
    public int getProductId() {
        return 0;
    }

    @Override
    public boolean supportsSubscription() {
        return false;
    }

    public void refresh() {
    }

    public void subscribe(ScheduleListener listener) {
    }
}
