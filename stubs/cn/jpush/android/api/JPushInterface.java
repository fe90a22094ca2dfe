// Stand-in for the JPush push SDK (not served by any registry): only the members the app calls.
// init() makes this install's registration id (kept in shared preferences) and announces it with
// the registration broadcast; messages reach the app's receivers through JCommonService and
// JPushMessageReceiver, which a run hands them to. No push server is contacted.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";

    private static final String PREFS = "jpush_stand_in";
    private static boolean debugMode;
    private static BasicPushNotificationBuilder defaultBuilder;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** Makes the registration id on first use and broadcasts it to the app, as a registration does. */
    public static void init(Context context) {
        String id = getRegistrationID(context);
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            context.getSharedPreferences(PREFS, 0).edit().putString("registration_id", id).apply();
        }
        Bundle extras = new Bundle();
        extras.putString(EXTRA_REGISTRATION_ID, id);
        deliver(context, ACTION_REGISTRATION_ID, extras);
    }

    /** The id made by init(), or "" before the first init(). */
    public static String getRegistrationID(Context context) {
        return context.getSharedPreferences(PREFS, 0).getString("registration_id", "");
    }

    public static void setDefaultPushNotificationBuilder(BasicPushNotificationBuilder builder) {
        defaultBuilder = builder;
    }

    public static void reportNotificationOpened(Context context, String msgId) {
        if (debugMode) Log.d("JPushInterface", "notification opened: " + msgId);
    }

    /**
     * Stand-in only (used by JCommonService and JPushMessageReceiver): sends a push broadcast to the
     * app's own receivers, ordered so that they may abort it.
     */
    public static void deliver(Context context, String action, Bundle extras) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        if (extras != null) intent.putExtras(extras);
        context.sendOrderedBroadcast(intent, null);
    }
}
