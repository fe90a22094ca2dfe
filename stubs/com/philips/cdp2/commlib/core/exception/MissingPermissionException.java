package com.philips.cdp2.commlib.core.exception;

/**
 * Stand-in for the purifier SDK's error when discovery lacks a permission it needs.
 */
public class MissingPermissionException extends Exception {
    public MissingPermissionException(String message) {
        super(message);
    }
}
