/*
 * Sets up app-wide services for the main screen: construction copies two stored accounts from
 * AirDatabase into App, and start() brings up analytics, the HudConnector tracker, JPush and an
 * FCM token fetch. release() stops the tracker and drops every reference. Most members reach app
 * and settings through !!, so they must be called between construction and release(); after
 * release they throw. Small queries answer screen decisions from Preferences and App: whether to
 * show the update notice, whether permissions are settled, whether a client id exists and whether
 * a brand is selected.
 */
package app.ads

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.text.TextUtils
import ads.AppEvents
import ads.HudConnector
import androidx.core.app.NotificationManagerCompat
import app.db.AirDatabase
import app.db.Preferences
import app.util2.DeviceIdProvider
import app.util2.Log2
import app.util2.ViewUtils
import cn.jpush.android.api.BasicPushNotificationBuilder
import cn.jpush.android.api.JPushInterface
import com.galrilor.airindex.App
import com.galrilor.airindex.MainActivity
import com.galrilor.airindex.R
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

@Suppress("UNUSED")
class MainPresenter(
    private val view: MainView?,
    @Suppress("UNUSED_PARAMETER") activity: MainActivity?,
) {
    private val tag = "MainPresenter"
    private var app: App? = null
    private var store: AirDatabase? = null
    private var settings: Preferences? = null
    private var tracker: HudConnector? = null

    /**
     * Each stored account replaces the App value only when present, so a missing one leaves
     * whatever App already holds.
     */
    init {
        app = App.getInstance()
        settings = Preferences.getInstance()
        store = AirDatabase.getInstance(app!!)
        val account = store!!.accountA
        if (account != null) {
            app!!.indexConfig = account
        }
        val config = store!!.accountP
        if (config != null) {
            app!!.secondaryConfig = config
        }
    }

    /**
     * Asynchronous: on failure it logs and keeps the previously stored token; on success it stores
     * the new one, unless release() has already cleared settings.
     */
    private fun fetchFcmToken() {
        FirebaseApp.initializeApp(app!!)
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log2.logErrorWithThrowable(
                        tag, "Firebase getInstanceId failed", task.exception)
                    return@OnCompleteListener
                }
                val token = task.result
                settings?.let { it.fcmToken = token }
                Log2.logVerbose(tag, "Firebase FCM token = $token")
            })
    }

    private fun initJPush() {
        JPushInterface.setDebugMode(false)
        JPushInterface.init(app)
        setupPushNotifications()
    }

    /**
     * The isPushConfigured flag is written before the channel and builder are set up, so this body
     * runs at most once while the flag stays set; notificationDefaults of 0 turns off default
     * sound, vibration and lights.
     */
    private fun setupPushNotifications() {
        if (settings!!.isPushConfigured) {
            return
        }
        settings!!.isPushConfigured = true
        // Notification channels exist only from Android O, so older versions skip this step; the
        // channel is created at minimum importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = NotificationManagerCompat.from(app!!)
            manager.createNotificationChannel(NotificationChannel(
                "JPush", "Notification", NotificationManager.IMPORTANCE_MIN))
        }
        val builder = BasicPushNotificationBuilder(app)
        builder.notificationFlags = Notification.FLAG_AUTO_CANCEL
        builder.statusBarDrawable = R.drawable.jpush_notification_icon
        builder.notificationDefaults = 0
        JPushInterface.setDefaultPushNotificationBuilder(builder)
    }

    val pushToken: String?
        get() = settings!!.fcmToken

    fun start() {
        AppEvents.initAnalytics()
        tracker = HudConnector.createInstance()
        tracker!!.init(app)
        tracker!!.start(app)
        initJPush()
        fetchFcmToken()
    }

    /**
     * Generates a client id only when none is stored: an empty App version selects getDeviceId,
     * otherwise getStableId, and the result goes both to Preferences and to App as the API token.
     */
    fun ensureClientId() {
        val id = settings!!.clientId
        if (TextUtils.isEmpty(id)) {
            val provider = DeviceIdProvider()
            val clientId = if (TextUtils.isEmpty(app!!.version)) {
                provider.getDeviceId(app)
            } else {
                provider.getStableId(app)
            }
            settings!!.clientId = clientId
            app!!.apiToken = clientId
        }
    }

    val isSignedIn: Boolean
        get() = app!!.notifyEnabled

    val hasPermissions: Boolean
        get() {
            // Runtime permissions start at Android M, so earlier versions report true; once the
            // user has been prompted the answer is also true, whatever they chose, and otherwise
            // the location permission decides.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true
            }
            if (settings!!.isPermissionPrompted) {
                return true
            }
            return ViewUtils.hasLocationPermission(app)
        }

    /*
        * How to judge:
        * 1. check if has show update status, Y means already show it.
        * 2. if no status, check if 'version' of api is 4.7.4. if no, write status to Y, don't show.
        * 3. if yes, show update notification
      */
    fun shouldShowUpdate(): Boolean {
        // Traced cases: no status and a non-null version other than "4.7.4" stores "Y" and returns
        // false; no status with a null version or "4.7.4" returns true without storing anything;
        // status "Y" returns false; any other stored status returns true.
        val status = settings!!.getUpdateStatus()
        if (null == status) {
            val latestVersion = app!!.version
            if (null != latestVersion && "4.7.4" != latestVersion) {
                settings!!.setUpdateStatus("Y")
                return false
            }
        } else if ("Y" == status) {
            return false
        }
        return true
    }

    /**
     * True only when a brand registry exists and its solutionsUrl is non-empty.
     */
    fun hasSelectedDevice(): Boolean {
        val brand = app!!.brandRegistry
        return !(brand == null || TextUtils.isEmpty(brand.solutionsUrl))
    }

    /**
     * Stops the tracker before releasing it and resets App's location before dropping the
     * reference; settings becomes null, which fetchFcmToken's callback tolerates but the !!
     * members do not.
     */
    fun release() {
        if (tracker != null) {
            tracker!!.stop()
            tracker!!.release()
            tracker = null
        }
        if (app != null) {
            app!!.resetLocation()
            app = null
        }
        store = null
        settings = null
    }


    interface MainView
}
