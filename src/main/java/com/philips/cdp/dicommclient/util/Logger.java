package com.philips.cdp.dicommclient.util;

import androidx.annotation.NonNull;

/**
 * This interface is used for logging appliance communication.
 */

public interface Logger {

    /**
     * Logs a single line.
     *
     * @param logLevel  The level of the line.
     * @param tag       The tag of the line.
     * @param logString The string to be logged.
     */
    void logLine(int logLevel, @NonNull String tag, @NonNull String logString);

}
