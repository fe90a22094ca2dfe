/*
 * Runs background account, push and data work, chosen by the intent action, on the IntentService
 * worker thread. Companion starters put an action constant on an explicit intent. onStartCommand
 * then fetches the database, preferences and API client singletons before super queues the intent,
 * which is why onHandleIntent can use them with !!. The refresh result is sent back as a broadcast
 * restricted to this package. onDestroy clears the database and client, and the next start fetches
 * them again.
 */
package com.galrilor.airindex

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import app.api.BravoTiaApiClient
import app.db.AirDatabase
import app.db.Preferences
import cn.jpush.android.api.JPushInterface
import com.galrilor.airindex.bean.AccountBean
import com.galrilor.airindex.bean.PlaceBean
import com.galrilor.airindex.bean.PlaceSubscription
import com.galrilor.airindex.data.DeviceRepository
import java.util.ArrayList

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
class FIService : IntentService("FIService") {
    /**
     * These fields are set in onStartCommand on the main thread and read later on the worker
     * thread; they stay null until a start command arrives.
     */
    private var database: AirDatabase? = null
    private var settings: Preferences? = null
    private var apiClient: BravoTiaApiClient? = null

    override fun onDestroy() {
        database = null
        apiClient = null
        super.onDestroy()
    }


    /**
     * Actions other than the four constants are ignored.
     */
    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) return
        val action = intent.action
        if (SaveAccountInfo == action) {
            saveAccount(App.getInstance().indexConfig)
        } else if (RegNotification == action) {
            registerDevice()
        } else if (RefreshLatest == action) {
            // the older screens' latest readings: the city list with each city's and station's readings
            val loaded = DeviceRepository.getInstance(applicationContext).requestCities().isSuccess
            // setPackage limits delivery of the success or failure broadcast to this app's own
            // receivers.
            sendBroadcast(Intent(if (loaded) "com.galrilor.airindex.LATEST_UPDATE" else "com.galrilor.airindex.LATEST_FAIL")
                    .setPackage(packageName))
        }else if(SavePhilipsAccountInfo == action){
            // The secondary config is uploaded first; only afterwards, if the database holds no
            // Philips account, is the in-memory secondary config cleared.
            saveAccount(App.getInstance().secondaryConfig)
            // 如果还没有登录到philips账号
            if(database!!.getAccountP() == null){
                App.getInstance().secondaryConfig = null
            }
        }
    }


    /**
     * Builds the push subscription list from the stored subscribed places, then prepends the
     * default place and the current place when each is set and enabled. Because both are inserted
     * at index 0, stored [A, B] with default D and current C becomes [C, D, A, B]. Duplicates are
     * not removed. Nothing is registered while the push SDK has no registration id.
     */
    private fun registerDevice() {
        // get registration id
        val regId = JPushInterface.getRegistrationID(applicationContext)
        if (TextUtils.isEmpty(regId)) return
        val app = App.getInstance()
        // 获取设置 sp
        val pref: Preferences = Preferences.getInstance()
        // get subscribed place and push locations
        val beans: ArrayList<PlaceSubscription> = database!!.getSubscribedPlaces()
        // default place subscribed
        if (app.defaultPlace != null && pref.isDefaultPlaceEnabled()) {
            val place = PlaceSubscription()
            place.subscribed = true
            place.id = app.defaultPlace!!.placeId
            beans.add(0, place)
        }
        // check current place
        if (app.currentPlace != null && pref.isAutoLocateEnabled()) {
            val place = PlaceSubscription()
            place.subscribed = true
            place.id = app.currentPlace!!.placeId
            beans.add(0, place)
        }
        // register, with the alerts switched on in the notification settings
        apiClient!!.registerPush(regId, pref.isPollutionAlertEnabled(), pref.isAllergyAlertEnabled(), beans, null)
    }


    /**
     * Runs before super queues the intent, so the singletons exist by the time onHandleIntent uses
     * them.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (database == null) database = AirDatabase.getInstance(applicationContext)
        if (settings == null) settings = Preferences.getInstance()
        if (apiClient == null) apiClient = BravoTiaApiClient.getInstance(applicationContext)
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * A null account is skipped, so no upload is attempted.
     */
    private fun saveAccount(account: AccountBean?) {
        if (account == null) return
        apiClient!!.uploadConfig(account)
    }



    companion object {
        private const val SaveAccountInfo = "SaveAccountInfo"

        private const val SavePhilipsAccountInfo = "SavePhilipsAccountInfo"

        private const val RegNotification = "RegNotification"

        private const val RefreshLatest = "RefreshLatest"

        /**
         * Loads the older screens' latest readings; LATEST_UPDATE or LATEST_FAIL tells when done.
         */
        @JvmStatic
        fun refreshLatest(context: Context) {
            // @JvmStatic lets Java callers call FIService.refreshLatest directly.
            context.startService(Intent(context, FIService::class.java).setAction(RefreshLatest))
        }

        /**
         * 保存账户的设置数据
         */
        fun startSaveAccountService(context: Context?) {
            // No service starts without a context or an index config; the config is checked here
            // and again in saveAccount.
            if (context == null || App.getInstance().indexConfig == null) return
            val intent = Intent(context, FIService::class.java)
            intent.action = SaveAccountInfo
            context!!.startService(intent)
        }

        /**
         * 保存philips账户的设置数据
         */
        fun startSavePhilipsAccountService(context: Context?) {
            if (context == null || App.getInstance().secondaryConfig == null) return
            val intent = Intent(context, FIService::class.java)
            intent.action = SavePhilipsAccountInfo
            context!!.startService(intent)
        }

        /**
         * 开启JPush SDK-Registration
         */
        fun startRegistrationService(context: Context?) {
            if (context == null) return
            // Any exception thrown while starting the service is printed and swallowed, so
            // registration is skipped with no retry.
            try {
                val intent = Intent(context, FIService::class.java)
                intent.action = RegNotification
                context.startService(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
