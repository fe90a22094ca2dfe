package util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the device-cloud SDK's time helper (the SDK is not served): today's UTC date as
 * "yyyyMMdd", which the SDK mixes into the day's key of the local-network search.
 */
public class TimeUtil {
    public static String getTimeString(Context context) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The day's key is computed on each call, so no cached time needs refreshing. */
    public static void refresh() {
    }
}
