package com.galrilor.airindex

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.text.TextUtils
import cn.jpush.android.api.JPushInterface
import com.galrilor.airindex.bean.AccountInfo
import com.galrilor.airindex.bean.PlaceEntry
import helper.NotificationHelper
import data.AppConfig
import data.DeviceDatabase
import repository.AirRepository

/**
 * Service that runs in the background
 */
class AppService : IntentService("AppService") {
    /**
     * Set in onStartCommand, which runs before each intent reaches onHandleIntent. Cleared in
     * onDestroy.
     */
    private var accountStore: DeviceDatabase? = null
    private var config: AppConfig? = null
    private var pushClient: AirRepository? = null

    /**
     * 保存AccountInfo
     */
    private fun saveAccountInfo(account: AccountInfo?) {
        if (account == null) return
        pushClient!!.saveAccountInfo(account)
    }

    private fun registerNotification() {
        // 尝试使用 fcm作为pushId
        // 如果有fcm token可用，则使用
        // 否则使用极光id作为pushId
        var pushType: String
        // The FCM token is preferred. When it is used, the JPush registration id goes along as
        // extraPushId.
        var pushId: String? = AppConfig.getInstance().getFcmToken()
        var extraPushId: String? = null
        val registrationID = JPushInterface.getRegistrationID(applicationContext)
        if (pushId == null || pushId.isEmpty()) {
            pushType = "jpush"
            pushId = registrationID
        } else {
            pushType = "fcm"
            extraPushId = registrationID
        }

        // With neither id available, nothing is registered.
        if (TextUtils.isEmpty(pushId)) {
            return
        }

        val app = App.getInstance()
        val config = AppConfig.getInstance()
        val store = accountStore!!

        val storeIds = store.getPushEntries()
        if (app.getLocatedPlace() != null && config.isLocatedPlacePushEnabled()) {
            val entry = PlaceEntry()
            entry.isCurrent = true
            entry.id = app.getLocatedPlace()!!.id
            // Both insertions go to index 0, so the selected place ends up first. Stored [A, B],
            // located L, selected S gives [S, L, A, B].
            storeIds.add(0, entry)
        }

        if (app.getSelectedPlace() != null && config.isSelectedPlacePushEnabled()) {
            val entry = PlaceEntry()
            entry.isCurrent = true
            val placeBean = app.getSelectedPlace()
            entry.id = placeBean!!.id
            storeIds.add(0, entry)
        }

        // 注册设备与站点
        pushClient!!.registerPush(pushType, pushId, extraPushId, config.getPushMode(), config.getPushLevel(), storeIds, null)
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
            saveAccountInfo(App.getInstance().getAccountInfo())
        } else if ("RegisterNotification" == action) {
            registerNotification()
        } else if ("SavePhilipsAccountInfo" == action) {
            val app = App.getInstance()
            saveAccountInfo(app.getPhilipsAccountInfo())
            // If the store holds no Philips account after saving, the in-memory one is cleared to
            // match.
            if (accountStore!!.getPhilipsAccount() == null) {
                app.setPhilipsAccountInfo(null)
            }
        }
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (accountStore == null) {
            accountStore = DeviceDatabase.getInstance(applicationContext)
        }
        if (config == null) {
            config = AppConfig.getInstance()
        }
        if (pushClient == null) {
            pushClient = AirRepository.getInstance(applicationContext)
        }
        // Above P, the service is started with the data sync type.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            // The notification id is the startId, so each start posts under its own id.
            startForeground(startId, NotificationHelper.buildForegroundNotification(applicationContext), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(startId, NotificationHelper.buildForegroundNotification(applicationContext))
        }
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId)
    }

    companion object LAUNCHER {
        fun startRegistrationService(context: Context?) {
            if (context == null) return
            val service = Intent(context, AppService::class.java)
            service.action = "RegisterNotification"
            // A failed start is swallowed, and the action simply does not run.
            try {
                context.startForegroundService(service)
            } catch (e: Exception) {
            }
        }

        fun startSaveAccountService(context: Context?) {
            if (context == null && App.getInstance().getAccountInfo() == null) return
            val service = Intent(context, AppService::class.java)
            service.action = "SaveAccountInfo"
            try {
                context!!.startForegroundService(service)
            } catch (e: Exception) {
            }
        }

        fun startSavePhilipsService(context: Context?)  {
            if (context == null && App.getInstance().getPhilipsAccountInfo() == null) return
            val service = Intent(context, AppService::class.java)
            service.action = "SavePhilipsAccountInfo"
            try {
                context!!.startForegroundService(service)
            } catch (e: Exception) {
            }
        }
    }
}
