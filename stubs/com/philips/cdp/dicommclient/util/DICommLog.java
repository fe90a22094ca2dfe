package com.philips.cdp.dicommclient.util;

import android.util.Log;

/**
 * Stand-in for the purifier SDK's log: lines go to the Logger the app sets, else to android.util.Log.
 */
public final class DICommLog {
    private static Logger logger;

    private DICommLog() {
    }

    public static void setLogger(Logger appLogger) {
        logger = appLogger;
    }

    public static void debug(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    public static void info(String tag, String message) {
        log(Log.INFO, tag, message);
    }

    public static void warning(String tag, String message) {
        log(Log.WARN, tag, message);
    }

    public static void error(String tag, String message) {
        log(Log.ERROR, tag, message);
    }

    private static void log(int level, String tag, String message) {
        if (logger != null) logger.logLine(level, tag, String.valueOf(message));
        else Log.println(level, tag, String.valueOf(message));
    }
}
