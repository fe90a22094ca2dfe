package app.philips.devicedisplay;

import android.util.Log;

import com.philips.cdp.dicommclient.util.Logger;

/**
 * The purifier layer's log. configure sets the two switches: debug (a debug build) and
 * debugEnabled (keep port reports and print debug lines). It is also the logger handed to the
 * purifier SDK.
 */
public class AppLog implements Logger {
    private static boolean debug;
    private static boolean debugEnabled;

    public static void configure(boolean isDebug, boolean isDebugEnabled) {
        debug = isDebug;
        debugEnabled = isDebugEnabled;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void d(String tag, String message) {
        if (debugEnabled) Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        d(tag, message);
    }

    public static void log(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    @Override
    public void logLine(int logLevel, String tag, String logString) {
        if (debugEnabled || logLevel >= Log.WARN) Log.println(logLevel, tag, logString);
    }
}
