/*
 * Routes incoming JPush broadcasts and the app's own open actions either to notifications or to
 * detail screens. onReceive switches on the intent action. Push message and notification actions
 * are turned into bundles for NotificationHelper. Notification taps and place, widget and FennoBex
 * actions go to handlers that read ids from the extras. Each open path checks whether the main
 * activity is alive, then either starts the target screen itself or passes the target to
 * MainActivity.
 */
package com.galrilor.airindex

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import cn.jpush.android.api.JPushInterface
import com.galrilor.airindex.activity.FIPlaceDetailActivity
import com.galrilor.airindex.activity.FennoBexDetailsActivity
import com.galrilor.airindex.activity.MonitorDetailsActivity
import com.galrilor.airindex.activity.PhilipsControlActivity
import app.ads.AirWidgetSettings
import org.json.JSONException
import org.json.JSONObject
import app.util2.Log2
import ads.AppEvents
import ads.NotificationHelper

class AppBroadcastReceiver : BroadcastReceiver() {
    private val tag = "AppBroadcast"
    private val idTypeKey = "id_type"
    private val idKey = "id"
    private val nameKey = "name"
    private val cppIdKey = "cppId"

    /**
     * Rebuilds a proxied push into the TITLE, MESSAGE, EXTRA and MSG_ID keys that the
     * NOTIFICATION_RECEIVED branch also fills before showing. The 'message' extra must be JSON
     * holding an m_content object, whose n_title, n_content and n_extras supply the values. An
     * empty title falls back to the app name. Returns null when the JSON does not parse.
     */
    private fun buildPushBundle(context: Context, bundle: Bundle): Bundle? {
        try {
            var msg = bundle.getString("message")
            val msgId = bundle.getString("msg_id")
            val extra = JSONObject(msg)
            val mContent = extra.getJSONObject("m_content")
            val n_extras = mContent.optString("n_extras")//跳转数据
            val nContent = mContent.optString("n_content")//内容
            msg = nContent
            val nTitle = mContent.optString("n_title")//标题
            val title = if (TextUtils.isEmpty(nTitle))
                context.getString(R.string.app_name)!!
            else
                nTitle
            val newBundle = Bundle()
            newBundle.putString("cn.jpush.android.TITLE", title)
            newBundle.putString("cn.jpush.android.MESSAGE", msg)
            // n_extras stays a JSON string, and the same EXTRA key is what
            // handleNotificationOpened parses for id_type, id, name or cppId.
            newBundle.putString("cn.jpush.android.EXTRA", n_extras)
            newBundle.putString("cn.jpush.android.MSG_ID", msgId)
            return newBundle
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }

    }

    /**
     * A place tap opens the detail and counts as a nearby wake when the widget's stored name is
     * NearestStation or CurrentCity, and as a saved wake otherwise. Because loadWidgetName
     * defaults to CurrentCity, a widget with no stored name counts as nearby. A missing widget id
     * reads as 0. Any TYPE other than place_id or device_id does nothing.
     */
    private fun handleAppWidgetOpen(context: Context, extras: Bundle) {
        val idType = extras.getString("TYPE")
        val name = extras.getString("NAME")
        val id = extras.getString("ID")
        if ("place_id" == idType) {
            openPlaceDetail(context, id, name)

            val appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)
            val type = AirWidgetSettings.loadWidgetName(context, appWidgetId, "CurrentCity")
            if ("NearestStation" == type || "CurrentCity" == type) {
                AppEvents.trackNearbyWidgetWake()
            } else {
                AppEvents.trackSavedWidgetWake()
            }
        } else if ("device_id" == idType) {
            openMonitorDetails(context, id)
            AppEvents.trackApplianceWidgetWake()
        }
    }

    /**
     * Opens the FennoBex details for ID directly if the main activity is alive, else through
     * MainActivity with the FennoBex tag; handleFennoBexSpeedOpen takes the same route.
     */
    private fun handleFennoBexOpen(context: Context, extras: Bundle) {
        val id = extras.getString("ID")
        if (App.getInstance().isMainActivityAlive()) {
            FennoBexDetailsActivity.start(context, id)
        } else {
            MainActivity.startWithDevice(context, id, "FennoBex")
        }
    }

    private fun handleFennoBexSpeedOpen(context: Context, extras: Bundle) {
        val id = extras.getString("ID")
        if (App.getInstance().isMainActivityAlive()) {
            FennoBexDetailsActivity.start(context, id)
        } else {
            MainActivity.startWithDevice(context, id, "FennoBex")
        }
    }

    /**
     * With no extras or no EXTRA key the app just starts. Otherwise place_id and device_id open
     * those screens. Any other id_type, including a missing one (optString gives an empty string),
     * goes to openPurifierControl with cppId. Parse failures are printed and swallowed, and the
     * notification wake is tracked in every case.
     */
    private fun handleNotificationOpened(context: Context, extras: Bundle?) {
        if (extras == null || !extras.containsKey("cn.jpush.android.EXTRA")) {
            MainActivity.startMainApp(context)
        } else {
            try {
                val json = extras.getString("cn.jpush.android.EXTRA")
                val jsonObject = JSONObject(json)
                val idType = jsonObject.optString(idTypeKey)
                if ("place_id" == idType) {
                    openPlaceDetail(
                        context,
                        jsonObject.optString(idKey),
                        jsonObject.optString(nameKey)
                    )
                } else if ("device_id" == idType) {
                    openMonitorDetails(context, jsonObject.optString(idKey))
                } else {
                    val id = jsonObject.optString(cppIdKey)
                    openPurifierControl(context, id)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        AppEvents.trackNotificationWake()
    }

    private fun handlePlaceOpen(context: Context, extras: Bundle) {
        val name = extras.getString("PLACE_NAME")
        val id = extras.getString("PLACE_ID")
        openPlaceDetail(context, id, name)
    }

    /**
     * When the main activity is not alive, MainActivity receives the id with a type tag (device_id
     * here, purifier in openPurifierControl).
     */
    private fun openMonitorDetails(context: Context, id: String?) {
        if (App.getInstance().isMainActivityAlive()) {
            MonitorDetailsActivity.startById(context, id)
        } else {
            MainActivity.startWithDevice(context, id, "device_id")
        }
    }

    private fun openPlaceDetail(context: Context, id: String?, name: String?) {
        if (App.getInstance().isMainActivityAlive()) {
            FIPlaceDetailActivity.startWithId(context, id, name)
        } else {
            MainActivity.startWithPlace(context, id, name)
        }
    }

    private fun openPurifierControl(context: Context, cppId: String) {
        if (App.getInstance().isMainActivityAlive()) {
            PhilipsControlActivity.start(context, cppId)
        } else {
            MainActivity.startWithDevice(context, cppId, "purifier")
        }
    }

    /**
     * Actions with no matching branch are ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        val bundle = intent.extras

        if ("cn.jpush.android.intent.REGISTRATION" == intent.action) {
            val regId = bundle!!.getString("cn.jpush.android.REGISTRATION_ID")
            Log2.logVerbose(tag,"Received Registration Id : $regId")

        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED" == intent.action) {
            Log2.logVerbose(tag,"接受到推送下来的自定义消息")
            if (bundle == null) return
            NotificationHelper.showFromBundle(context, bundle)

        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED_PROXY" == action) {
            Log2.logVerbose(tag,"接收到推送下来的通知的-PROXY")
            if (bundle == null) return
            // A null result returns before abortBroadcast, so on unparsable JSON the SDK's default
            // handling goes ahead.
            val newBundle = buildPushBundle(context, bundle) ?: return
            //阻止SDK默认处理
            abortBroadcast()
            NotificationHelper.showFromBundle(context, newBundle)

        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED" == intent.action) {
            Log2.logVerbose(tag,"接收到推送下来的通知的")
            if (bundle == null) return
            // The SDK's own notification is cancelled and the bundle is re-posted through
            // NotificationHelper, after the content title and alert are copied into TITLE and
            // MESSAGE.
            val notificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID")
            NotificationHelper.cancelNotification(context, notificationId)
            val title = bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE")
            bundle.putString("cn.jpush.android.TITLE", title)
            val message = bundle.getString("cn.jpush.android.ALERT")
            bundle.putString("cn.jpush.android.MESSAGE", message)
            // Re-posted under an id one lower; for example, 7 becomes 6.
            bundle.putInt("cn.jpush.android.NOTIFICATION_ID", notificationId - 1)
            NotificationHelper.showFromBundle(context, bundle)

        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED" == intent.action) {
            // The open is reported only when a message id is present; routing runs either way.
            val msgId = bundle?.getString("cn.jpush.android.MSG_ID", null)
            if (msgId != null) {
                JPushInterface.reportNotificationOpened(context, msgId)
            }

            handleNotificationOpened(context, bundle)

        } else if ("com.galrilor.airindex.PLACE_OPEN" == action) {
            // Custom actions without extras are dropped, since their handlers read ids from the
            // bundle.
            if (bundle == null) return
            handlePlaceOpen(context, bundle)

        } else if ("com.galrilor.airindex.APPWIDGET_OPEN" == action) {
            if (bundle == null) return
            handleAppWidgetOpen(context, bundle)

        } else if ("com.galrilor.airindex.FENNOBEX_OPEN" == action) {
            if (bundle == null) return
            handleFennoBexOpen(context, bundle)

        } else if ("com.galrilor.airindex.FENNOBEX_SPEED" == action) {
            if (bundle == null) return
            handleFennoBexSpeedOpen(context, bundle)
        }
    }
}
