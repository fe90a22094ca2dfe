/*
 * Turns push-SDK broadcasts and the app's own widget broadcasts into shown notifications or opened
 * screens. onReceive branches on the intent action. Registration ids are only logged. Custom
 * messages and received notifications are shown again through NotificationHelper. The proxy
 * notification action is first rebuilt into a new bundle by parseNotificationBundle. Opened
 * notifications, widget taps and FennoBex taps go to handlers that read ids from the extras. Each
 * of those ends in a helper that starts a dedicated activity on large screens and MainActivity on
 * other screens.
 */
package com.galrilor.airindex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import app.ads.AirWidgetSettings
import app.util2.Log2
import app.util2.ViewUtils
import ads.AppEvents
import ads.NotificationHelper
import cn.jpush.android.api.JPushInterface
import com.galrilor.airindex.activity.FIPlaceDetailActivity
import com.galrilor.airindex.activity.FennoBexDetailsActivity
import com.galrilor.airindex.activity.MonitorDetailsActivity
import com.galrilor.airindex.activity.PhilipsControlActivity
import org.json.JSONException
import org.json.JSONObject

// 推送用的
class FIBroadcastReceiver : BroadcastReceiver() {


    /**
     * Keys looked up in the JSON carried in a push's extras by handleNotificationOpened; the
     * widget bundles are read with literal keys instead.
     */
    private val cppIdKey = "cppId"
    private val idTypeKey = "id_type"
    private val idKey = "id"
    private val nameKey = "name"


    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        val bundle = intent.extras
        // Branches compare either intent.action or the local action, which hold the same value;
        // any action not listed falls through and does nothing.
        if (JPushInterface.ACTION_REGISTRATION_ID == intent.action) {
            val regId = bundle!!.getString(JPushInterface.EXTRA_REGISTRATION_ID)
            Log2.logWarning("FI-BR", "[MyReceiver] 接收Registration Id : $regId")
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED == intent.action) {
            //接收到推送下来的自定义消息
            Log2.logWarning("FI-BR", "接受到推送下来的自定义消息")
            // Custom messages that arrive without extras are dropped without any log beyond the
            // line above.
            if (bundle == null) return
            NotificationHelper.showFromBundle(context, bundle)
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED_PROXY" == action) {
            // 接收到推送下来的通知的-PROXY
            Log2.logWarning("FI-BR", "接收到推送下来的通知的-PROXY")
            // The proxy bundle is dereferenced with !!, so a proxy broadcast with no extras throws
            // here.
            val fBundle = parseNotificationBundle(context, bundle!!)
            if (fBundle != null) {
                // The broadcast is aborted only after a bundle was rebuilt, so lower-priority
                // receivers of an ordered broadcast do not also handle it; on a parse failure it
                // passes on untouched.
                abortBroadcast()
                NotificationHelper.showFromBundle(context, fBundle)
            }
        }else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED == intent.action) {
            //接收到推送下来的通知的
            Log2.logWarning("FI-BR", "接收到推送下来的通知的")
            if (bundle == null) return
            // getInt gives 0 when the id is missing, so cancel and repost then work with 0 and -1.
            val notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID)
            //删除一个id次推送
            NotificationHelper.cancelNotification(context, notificationId)
            // Copies the notification's title and alert into the title and message keys, the same
            // keys parseNotificationBundle fills, before the bundle is reposted.
            bundle.putString(JPushInterface.EXTRA_TITLE, bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE))
            bundle.putString(JPushInterface.EXTRA_MESSAGE, bundle.getString(JPushInterface.EXTRA_ALERT))
            // The notification is reposted under notificationId - 1 rather than the cancelled id. For
            // example, 100 becomes 99.
            bundle.putInt(JPushInterface.EXTRA_NOTIFICATION_ID, notificationId -1)
            // 重新展示新的通知
            NotificationHelper.showFromBundle(context, bundle)
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED == intent.action) {
            // The open is reported only when a message id is present; the handler below still
            // runs, and a null bundle makes it throw.
            val id: String? = bundle?.getString(JPushInterface.EXTRA_MSG_ID, null)
            id?.also { JPushInterface.reportNotificationOpened(context, it) }
            handleNotificationOpened(context, bundle!!)
        } else if ("com.galrilor.airindex.APPWIDGET_OPEN" == action) {
            if (bundle == null) return
            handleAppWidgetOpen(context, bundle)
        } else if ("com.galrilor.airindex.FENNOBEX_OPEN" == action) {
            if (bundle == null) return
            handleFennoBexOpen(context, bundle)
        }
    }


    /**
     * Reads the raw "message" JSON string, takes its m_content object and copies n_title,
     * n_content and n_extras into a new bundle along with msg_id. For example,
     * {"m_content":{"n_title":"","n_content":"AQI 180"}} gives the app name as title and "AQI 180"
     * as message. Returns null if "message" is missing, the JSON is malformed or m_content is
     * absent; missing inner fields become empty strings.
     */
    private fun parseNotificationBundle(context: Context, oldBundle: Bundle): Bundle? {
        try {
            val n_json = oldBundle.getString("message")
            val n_id = oldBundle.getString("msg_id")
            // The elvis return inside the try makes a missing message string yield null without
            // any exception.
            val n_content = JSONObject(n_json ?: return null).getJSONObject("m_content")
            val n_extras = n_content.optString("n_extras")
            val n_description = n_content.optString("n_content")
            val n_title = n_content.optString("n_title")
            // An empty or missing title falls back to the app name, so the notification always has
            // a title.
            val pushTitle = if(n_title.isEmpty()) context.getString(R.string.app_name) else n_title
            val bundle = Bundle()
            bundle.putString(JPushInterface.EXTRA_TITLE, pushTitle)
            bundle.putString(JPushInterface.EXTRA_MESSAGE, n_description)
            bundle.putString(JPushInterface.EXTRA_EXTRA, n_extras)
            bundle.putString(JPushInterface.EXTRA_MSG_ID, n_id)
            return bundle
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * 从AppWidget中被点击而打开app
     */
    private fun handleAppWidgetOpen(context: Context, bundle: Bundle) {
        // 获取id类型，place_id or cpp device_id
        val fid_type = bundle.getString("type")
        // get nickname
        val place_name = bundle.getString("name")
        // get uid
        val fid = bundle.getString("id")
        // A type other than place_id or device_id, or a missing one, opens nothing and tracks no
        // event.
        if ("place_id" == fid_type) {
            openPlaceDetail(context, fid, place_name)
            // 根据 widget 类型记录打开事件
            val appWidgetId = bundle.getInt("appWidgetId")
            val widgetType = AirWidgetSettings.loadWidgetName(context, appWidgetId, "CurrentCity")
            // Only nearest-station and current-city widgets count as nearby wakes; every other
            // stored name counts as a saved-place wake.
            if("NearestStation" == widgetType || "CurrentCity" == widgetType)
                AppEvents.trackNearbyWidgetWake()
            else AppEvents.trackSavedWidgetWake()
        } else if ("device_id" == fid_type) {
            //  打开监测设备详情
            openMonitorDetails(context, fid)
            // 被 appliance widget 打开
            AppEvents.trackApplianceWidgetWake()
        }
    }

    /**
     * 从GoPureAppWidget中被点击而打开app
     */
    private fun handleFennoBexOpen(context: Context, bundle: Bundle) {
        // get uid
        val fid = bundle.getString("id")
        // Large screens open the detail activity directly; other screens open MainActivity tagged
        // "FennoBex".
        if (ViewUtils.isLargeScreen(context)) {
            FennoBexDetailsActivity.start(context, fid)
        } else {
            MainActivity.startWithDevice(context, fid, "FennoBex")
        }
    }

    /**
     * 通知栏推送被点击
     */
    private fun handleNotificationOpened(context: Context, bundle: Bundle) {
        // 点击通知栏之后的动作
        val extra_str = bundle.getString(JPushInterface.EXTRA_EXTRA)
        // With no extras the main app opens; in every path a notification wake is tracked after
        // the branch.
        if(TextUtils.isEmpty(extra_str)) MainActivity.startMainApp(context)
        else{
            // Any exception, malformed JSON included, is printed and swallowed, so no screen opens
            // but the wake is still tracked.
            try {
                val extras = JSONObject(extra_str!!)
                // 地点提醒的解析
                val fid_type = extras.optString(idTypeKey)
                // 区分打开 place detail 还是 cpp detail， 分别用type来区分
                if ("place_id" == fid_type) {
                    // 进行一些跳转操作
                    openPlaceDetail(context, extras.optString(idKey), extras.optString(nameKey))
                } else if ("device_id" == fid_type) {
                    openMonitorDetails(context, extras.optString(idKey))
                } else {
                    //  如果是 cpp 提醒
                    val cppId = extras.optString(cppIdKey)
                    // Every id_type other than place_id and device_id, including a missing one, is
                    // treated as a purifier; a missing cppId arrives as an empty string.
                    openPhilipsControl(context, cppId)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // 记录 从通知Wake-App
        AppEvents.trackNotificationWake()
    }

    /**
     * The three open helpers share one pattern; the tag passed to MainActivity.startWithDevice
     * ("device_id", "purifier", "FennoBex") is what separates device kinds there.
     */
    private fun openMonitorDetails(context: Context, deviceId: String?) {
        if (ViewUtils.isLargeScreen(context)) {
            /// 大屏开启 MonitorDetailsActivity
            MonitorDetailsActivity.startById(context, deviceId)
        } else {
            MainActivity.startWithDevice(context, deviceId, "device_id")
        }
    }

    private fun openPlaceDetail(context: Context, placeId: String?, placeName: String?) {
        if(ViewUtils.isLargeScreen(context)){
            //  打开 FIPlaceDetailActivity
            FIPlaceDetailActivity.startWithId(context, placeId, placeName)
        } else {
            MainActivity.startWithPlace(context, placeId, placeName)
        }
    }

    private fun openPhilipsControl(context: Context, cppId: String?){
        if(ViewUtils.isLargeScreen(context)) {
            // 打开 PhilipsControlActivity
            PhilipsControlActivity.start(context, cppId)
        } else{
            MainActivity.startWithDevice(context, cppId, "purifier")
        }
    }



}
