package com.philips.cdp2.commlib.core.port;

/**
 * Stand-in for the purifier SDK's marker type of the properties a port holds.
 */
public interface PortProperties {
}
