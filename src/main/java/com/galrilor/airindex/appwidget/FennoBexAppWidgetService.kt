/*
 * Runs a foreground service that keeps a home-screen widget and a stored FennoBex device in step,
 * choosing its work by the action of each start intent. A widget refresh rebuilds the layout with
 * its two click intents. A connect request loads the saved device and asks the manager for a
 * connection. A speed request changes the live device's speed. The connection path runs through
 * BluetoothListener, which stores the ready Fennobex in the shared field, attaches ConnectCallback
 * and starts sync once connected, while onDestroy detaches the callback and stops sync.
 */
package com.galrilor.airindex.appwidget

import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.widget.RemoteViews
import com.galrilor.airindex.App
import com.galrilor.airindex.AppBroadcastReceiver
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.DeviceBean
import com.galrilor.airindex.bean.DeviceMetaBean
import fennobex.FennoBexCallback
import fennobex.FennoBexManager
import device.Fennobex
import util.JsonHelper
import util.Logger
import helper.NotificationHelper
import database.DeviceDatabase

class FennoBexAppWidgetService : Service() {

    /**
     * These fields are shared between successive start commands of one service instance and the
     * inner listener classes, which read and write them.
     */
    private var app: App? = null
    private var fennobexManager: FennoBexManager? = null
    private var fennobex: Fennobex? = null
    private var connectCallback: FennoBexCallback? = null
    private var bluetoothListener: BluetoothListener? = null
    private var device: DeviceBean? = null

    override fun attachBaseContext(newBase: Context) {
        Logger.log(TAG, "FennoBex - attachBaseContext()")
        app = App.getInstance()
        // Wraps the base context with the app's locale so resources resolved through this service
        // follow it; app is fetched here because this runs before onCreate.
        val context = JsonHelper.wrapContext(newBase, app!!.getLocale())
        super.attachBaseContext(context)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        Logger.log(TAG, "FennoBex - onCreate()")
        super.onCreate()
    }

    override fun onDestroy() {
        Logger.log(TAG, "FennoBex - onDestroy()")
        // Detaching the callback first keeps device events from reaching a service that is going
        // away, then sync on the device is stopped.
        fennobex?.setCallback(null)
        fennobex?.stopSync()
        app = null
        stopForeground(true)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.log(TAG, "FennoBex - onStartCommand()")
        // From API 29, the first level above P, the overload that declares the connected-device
        // service type is used, and older versions take the two-argument form; in both branches
        // startId doubles as the notification id.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            val contentText = "App widget data updating ......"
            val notification = NotificationHelper.buildNotification(applicationContext, contentText)
            startForeground(startId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            val contentText = "App widget data updating ......"
            val notification = NotificationHelper.buildNotification(applicationContext, contentText)
            startForeground(startId, notification)
        }
        if (app == null) {
            app = App.getInstance()
        }
        doInBackground(intent)
        return super.onStartCommand(intent, flags, startId)
    }

    private fun doInBackground(intent: Intent?) {
        if (intent == null) {
            return
        }
        val action = intent.action
        intent.getStringExtra("ID")
        Logger.log(TAG, "FennoBex - onHandleIntent()$action")
        // 0 stands for a missing id, and startWidgetService never sends 0.
        val appWidgetId = intent.getIntExtra("appWidgetId", 0)
        if ("FennoBexAppWidget" == action) {
            updateWidget(appWidgetId)
        } else if ("FennoBexConnect" == action) {
            initConnection()
            // If initConnection found a cached Fennobex, onFennoBexReady has already attached this
            // same callback instance, so this attaches it a second time.
            registerConnectCallback()
        } else if ("FennoBexSpeed" == action) {
            val fennobexNull = fennobex == null
            Logger.log(TAG, "FennoBex - onHandleIntent(fennobex = $fennobexNull)")
            if (fennobex != null) {
                // Toggles between speed levels 4 and 5
                var speed = fennobex!!.speed
                // Only an exact 5 drops to 4; every other reported value, for example 3, is set to
                // 5.
                speed = if (speed == 5) 4 else 5
                fennobex!!.setSpeed(speed)
            }
        }
    }

    /**
     * Does nothing when no FennoBex device is stored. The callback and listener are created once and
     * reused, so repeated connect intents do not stack new instances.
     */
    private fun initConnection() {
        device = DeviceDatabase.getInstance(app).getFennoBexDevice()
        if (device == null) {
            return
        }
        if (connectCallback == null) {
            connectCallback = ConnectCallback()
        }
        if (bluetoothListener == null) {
            bluetoothListener = BluetoothListener()
        }
        if (fennobexManager == null) {
            fennobexManager = FennoBexManager.getInstance(app)
        }
        fennobex = fennobexManager!!.getFennoBex()
        // With no cached Fennobex the manager must connect first and report back through
        // onFennoBexReady. A cached one goes straight to onFennoBexReady with a null id.
        if (fennobex == null) {
            fennobexManager!!.connect(device!!.deviceId, device!!.address, bluetoothListener)
        } else {
            bluetoothListener!!.onFennoBexReady(fennobex!!, null)
        }
    }

    /**
     * Only effective when a Fennobex is already known; otherwise onFennoBexReady attaches the callback
     * later.
     */
    private fun registerConnectCallback() {
        if (fennobex == null) {
            return
        }
        if (connectCallback == null) {
            connectCallback = ConnectCallback()
        }
        fennobex!!.setCallback(connectCallback)
    }

    private fun bindConnectButton(context: Context, remoteViews: RemoteViews, appWidgetId: Int) {
        val intent = Intent(context, AppBroadcastReceiver::class.java)
        intent.action = "com.galrilor.airindex.APPWIDGET_OPEN"
        intent.addCategory("com.galrilor.airindex")
        intent.setPackage("com.galrilor.airindex")
        intent.putExtra("appWidgetId", appWidgetId)
        // The widget id is the request code, so each widget instance gets its own PendingIntent;
        // the two buttons still get distinct ones because their actions differ.
        val pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE)
        remoteViews.setOnClickPendingIntent(R.id.appwidget_fennobex_connect, pendingIntent)
    }

    private fun bindSpeedButton(context: Context, remoteViews: RemoteViews, appWidgetId: Int, speed: Int) {
        val intent = Intent(context, AppBroadcastReceiver::class.java)
        intent.action = "com.galrilor.airindex.FENNOBEX_SPEED"
        intent.addCategory("com.galrilor.airindex")
        intent.setPackage("com.galrilor.airindex")
        intent.putExtra("appWidgetId", appWidgetId)
        intent.putExtra("ACTION", speed)
        val pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE)
        remoteViews.setOnClickPendingIntent(R.id.appwidget_fennobex_speed, pendingIntent)
    }

    /**
     * Builds a fresh RemoteViews on each call and passes it to updateAppWidget, so the widget
     * shows only these two click bindings; no device state is read, and the speed extra is always
     * 5.
     */
    private fun updateWidget(appWidgetId: Int) {
        val context = applicationContext
        val speed = 5
        val packageName = "com.galrilor.airindex"
        val layout = R.layout.a_test_appwidget_fennobex
        val remoteViews = RemoteViews(packageName, layout)
        bindConnectButton(context, remoteViews, appWidgetId)
        bindSpeedButton(context, remoteViews, appWidgetId, speed)

        val appWidgetManager = AppWidgetManager.getInstance(context)
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
    }

    /**
     * Relies on initConnection having set device and fennobexManager, since every connect call
     * here uses the stored device's id and address.
     */
    private inner class BluetoothListener : FennoBexManager.Listener {
        override fun onBluetoothStatus(status: Boolean) {
            Logger.log(TAG, "FennoBex - onBluetoothStatus(status = $status)")
            // When Bluetooth comes back on, the connection is retried; the null checks skip this
            // if no device was ever loaded.
            if (status && fennobexManager != null && device != null) {
                fennobexManager!!.connect(device!!.deviceId, device!!.address, bluetoothListener)
            }
        }

        override fun onFennoBexReady(fennobex: Fennobex, fennobexId: String?) {
            this@FennoBexAppWidgetService.fennobex = fennobex
            this@FennoBexAppWidgetService.fennobex!!.setCallback(connectCallback)
            // An already connected device raises no new connect event, so onConnectSuccess is
            // called directly to start sync; otherwise the device connects and reports through the
            // callback just attached.
            if (this@FennoBexAppWidgetService.fennobex!!.isConnected()) {
                connectCallback!!.onConnectSuccess()
            } else {
                this@FennoBexAppWidgetService.fennobex!!.connect()
            }
        }

        override fun onReconnect() {
            // Reconnects when Bluetooth is on; when it is off the manager is asked to enable it,
            // and onBluetoothStatus retries once it reports true.
            if (fennobexManager!!.isBluetoothEnabled()) {
                if (fennobexManager != null && device != null) {
                    fennobexManager!!.connect(device!!.deviceId, device!!.address, bluetoothListener)
                }
            } else {
                fennobexManager!!.enableBluetooth(app)
            }
        }
    }

    private inner class ConnectCallback : FennoBexCallback() {
        override fun onUnpairedFennoBex() {
            Logger.log(TAG, "FennoBex - onUnpairedFennoBex()")
            // An unpaired device takes the listener's reconnect path, which either reconnects or
            // turns Bluetooth on.
            bluetoothListener?.onReconnect()
        }

        override fun onConnectSuccess() {
            Logger.log(TAG, "FennoBex - onConnectSuccess()")
            // Sync runs from a successful connect until a disconnect or onDestroy.
            fennobex!!.startSync()
        }

        override fun onDisconnected() {
            Logger.log(TAG, "FennoBex - onDisconnected()")
            fennobex!!.stopSync()
        }

        override fun onPropertiesUpdate(fennobex: Fennobex, type: Int, propertyId: Int) {
            Logger.log(TAG, "FennoBex - onPropertiesUpdate(action = $type)")
        }

        override fun onDeviceMeta(meta: DeviceMetaBean) {
        }
    }

    companion object {

        private const val TAG = "FennoBexAppWidget"

        /**
         * A null context or widget id 0 is ignored; startForegroundService obliges the service to
         * call startForeground promptly, which onStartCommand does before anything else.
         */
        fun startWidgetService(context: Context?, appWidgetId: Int) {
            if (context == null || appWidgetId == 0) {
                return
            }
            val intent = Intent(context, FennoBexAppWidgetService::class.java)
            intent.action = "FennoBexAppWidget"
            intent.putExtra("appWidgetId", appWidgetId)
            context.startForegroundService(intent)
        }
    }
}
