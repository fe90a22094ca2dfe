package com.philips.cdp.dicommclient.port.common;

import com.philips.cdp2.commlib.core.port.PortProperties;

/**
 * Stand-in for the purifier SDK's properties of the "schedules" port.
 */
public class ScheduleListPortInfo implements PortProperties {
}
