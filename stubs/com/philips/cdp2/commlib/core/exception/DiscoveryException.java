package com.philips.cdp2.commlib.core.exception;

/**
 * Stand-in for the purifier SDK's discovery failure.
 */
public class DiscoveryException extends Exception {
    public DiscoveryException(String message) {
        super(message);
    }
}
