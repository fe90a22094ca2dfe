package cn.sharesdk.framework;

import android.content.Context;

/**
 * Stand-in for the ShareSDK social sharing SDK (a share service to social platforms, not served):
 * each platform hands what it shares to the apps that take a send intent.
 */
public class ShareSDK {

    /** The stand-in's platforms need no set-up. */
    public static void initSDK(Context context) {
    }

    public static void stopSDK(Context context) {
    }

    public static Platform getPlatform(Context context, String name) {
        return new Platform(context, name);
    }
}
