/*
 * Interface with no methods; SchedulePort.subscribe takes one as its argument.
 */
package com.philips.cdp.dicommclient.port.common;

public interface ScheduleListener {
}
