package app.flood;

import android.content.Context;

/**
 * Stand-in for a piece of the Wi-Fi module vendor's SmartConfig SDK (not served): finds the SDK's
 * screens' resources by name in the app that carries them.
 */
public class ResourceHelper {
    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getLayout(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }
}
