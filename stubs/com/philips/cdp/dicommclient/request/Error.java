package com.philips.cdp.dicommclient.request;

/**
 * Stand-in for the purifier SDK's request errors.
 */
public enum Error {
    NOT_CONNECTED("Not connected"),
    REQUEST_FAILED("Request failed"),
    TIMED_OUT("Request timed out"),
    NOT_UNDERSTOOD("Response not understood");

    private final String message;

    Error(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
