package log;

import android.util.Log;

/**
 * Stand-in for the device cloud SDK's debug log.
 */
public final class SdkLog {
    private SdkLog() {
    }

    public static void debug(String message) {
        Log.d("DeviceCloud", String.valueOf(message));
    }
}
