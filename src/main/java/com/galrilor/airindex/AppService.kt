/*
 * Runs push registration and account uploads as a foreground IntentService. onStartCommand runs on
 * the main thread: it lazily fills the database, preferences and API client fields and promotes
 * the service to the foreground. onHandleIntent then runs the action on the worker thread and
 * relies on those fields being set. The LAUNCHER companion builds the action intents and starts
 * the service. onDestroy removes the notification and clears the fields.
 */
package com.galrilor.airindex

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.text.TextUtils
import cn.jpush.android.api.JPushInterface
import com.galrilor.airindex.bean.AccountBean
import com.galrilor.airindex.bean.PlaceSubscription
import ads.NotificationHelper
import app.db.Preferences
import app.db.AirDatabase
import app.api.BravoTiaApiClient

/**
 * Service that runs in the background
 */
class AppService : IntentService("AppService") {
    /**
     * These are set in onStartCommand and dereferenced with !! by the handlers, so the handlers
     * must not run before it.
     */
    private var accountStore: AirDatabase? = null
    private var config: Preferences? = null
    private var pushClient: BravoTiaApiClient? = null

    /**
     * 保存AccountInfo
     */
    private fun saveAccountInfo(account: AccountBean?) {
        // A null account uploads nothing.
        if (account == null) return
        pushClient!!.uploadConfig(account)
    }

    /**
     * Prefers the stored FCM token as push id and keeps the JPush registration id alongside it.
     * Without a token, the registration id becomes the push id. If that is empty too, nothing is
     * registered.
     */
    private fun registerNotification() {
        // 尝试使用 fcm作为pushId
        // 如果有fcm token可用，则使用
        // 否则使用极光id作为pushId
        var pushType: String
        var pushId: String? = Preferences.getInstance().fcmToken
        var extraPushId: String? = null
        val registrationID = JPushInterface.getRegistrationID(applicationContext)
        if (pushId == null || pushId.isEmpty()) {
            pushType = "jpush"
            pushId = registrationID
        } else {
            pushType = "fcm"
            extraPushId = registrationID
        }

        if (TextUtils.isEmpty(pushId)) {
            return
        }

        val app = App.getInstance()
        val config = Preferences.getInstance()
        val store = accountStore!!

        val storeIds = store.getSubscribedPlaces()
        if (app.currentPlace != null && config.isCurrentCitySubscribed()) {
            val entry = PlaceSubscription()
            entry.subscribed = true
            entry.id = app.currentPlace!!.placeId
            // Both inserts go to index 0, so the default place ends up first: stored [A, B] with
            // current C and default D gives [D, C, A, B].
            storeIds.add(0, entry)
        }

        if (app.defaultPlace != null && config.isNearbySubscribed()) {
            val entry = PlaceSubscription()
            entry.subscribed = true
            val placeBean = app.defaultPlace
            entry.id = placeBean!!.placeId
            storeIds.add(0, entry)
        }

        // 注册设备与站点, with the alerts switched on in the notification settings
        pushClient!!.registerPush(pushId, config.isPollutionAlertEnabled(), config.isAllergyAlertEnabled(), storeIds, null)
    }

    override fun onDestroy() {
        stopForeground(true)
        accountStore = null
        pushClient = null
        super.onDestroy()
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) return
        val action = intent.action
        if ("SaveAccountInfo" == action) {
            saveAccountInfo(App.getInstance().indexConfig)
        } else if ("RegisterNotification" == action) {
            registerNotification()
        } else if ("SavePhilipsAccountInfo" == action) {
            val app = App.getInstance()
            saveAccountInfo(app.secondaryConfig)
            // The secondary config is uploaded, then dropped from memory if the database holds no
            // getAccountP record.
            if (accountStore!!.getAccountP() == null) {
                app.secondaryConfig = null
            }
        }
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (accountStore == null) {
            accountStore = AirDatabase.getInstance(applicationContext)
        }
        if (config == null) {
            config = Preferences.getInstance()
        }
        if (pushClient == null) {
            pushClient = BravoTiaApiClient.getInstance(applicationContext)
        }
        // API 29 and up gets the data sync foreground type, and startId doubles as the
        // notification id. This runs before super, so the service is in the foreground as
        // startForegroundService requires.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            startForeground(startId, NotificationHelper.buildNotification(applicationContext, null), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(startId, NotificationHelper.buildNotification(applicationContext, null))
        }
        return super.onStartCommand(intent, flags, startId)
    }

    companion object LAUNCHER {
        fun startRegistrationService(context: Context?) {
            if (context == null) return
            val service = Intent(context, AppService::class.java)
            service.action = "RegisterNotification"
            // Every launcher swallows start failures and returns early when the context, or the
            // config it would upload, is null.
            try {
                context.startForegroundService(service)
            } catch (e: Exception) {
            }
        }

        fun startSaveAccountService(context: Context?) {
            if (context == null || App.getInstance().indexConfig == null) return
            val service = Intent(context, AppService::class.java)
            service.action = "SaveAccountInfo"
            try {
                context!!.startForegroundService(service)
            } catch (e: Exception) {
            }
        }

        fun startSavePhilipsService(context: Context?)  {
            if (context == null || App.getInstance().secondaryConfig == null) return
            val service = Intent(context, AppService::class.java)
            service.action = "SavePhilipsAccountInfo"
            try {
                context!!.startForegroundService(service)
            } catch (e: Exception) {
            }
        }
    }
}
