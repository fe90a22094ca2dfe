/*
 * Builds the FennoBex home-screen widget and keeps a Bluetooth link to the stored device so widget
 * intents can act on it. A widget refresh rebuilds the RemoteViews with two click PendingIntents
 * aimed at FIBroadcastReceiver. A connect request loads the stored device bean, then either asks
 * the manager to connect by model or passes an existing handler straight to the callback's
 * onDeviceReady. From there the listener starts polling on connect and stops it on disconnect. The
 * fields bean, philipsManager, fennobex, listener and callback hold this state between commands,
 * so a speed request only changes anything after a connect has produced a device.
 */
package com.galrilor.airindex

import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.widget.RemoteViews
import ads.NotificationHelper
import app.db.AirDatabase
import app.fennobex.BaseFennoBexDevice
import app.util2.Log2
import app.util2.ViewUtils
import com.galrilor.airindex.bean.DeviceBean
import com.galrilor.airindex.bean.DeviceMetaBean
import com.galrilor.airindex.philips.FennoBexManager
import com.galrilor.airindex.philips.PhilipsListenerAdapter

/**
 * Foreground service that draws the FennoBex widget and drives the device. It handles three actions:
 * "FennoBexAppWidget" redraws the widget, "FennoBexConnect" connects the device, and "FennoBexSpeed"
 * changes the fan speed.
 */
class FennoBexAppWidgetService : Service() {
    /**
     * Set in attachBaseContext, cleared in onDestroy, and fetched again in onStartCommand if it is
     * null.
     */
    private var app: App? = null
    private var philipsManager: FennoBexManager? = null
    /**
     * Null until connect() finds a handler or onDeviceReady delivers one; handleIntent and
     * registerListener both skip their work while it is null.
     */
    private var fennobex: BaseFennoBexDevice? = null

    /**
     * Both are created lazily in connect(); the listener may also be created in registerListener.
     */
    private var listener: FennoBexListener? = null
    private var callback: FennoBexCallback? = null

    /**
     * Holds the model number and id that every reconnect in FennoBexCallback reuses.
     */
    private var bean: DeviceBean? = null

    /**
     * An unpair is routed into the callback's onConnectFailed, which either retries the connection
     * or asks for Bluetooth to be enabled.
     */
    private inner class FennoBexListener : PhilipsListenerAdapter() {

        override fun onMetaLoaded(meta: DeviceMetaBean) {}

        /**
         * Only logs; device property changes do not redraw the widget here.
         */
        override fun onCommand(properties: BaseFennoBexDevice, action: Int, extra: Int) {
            Log2.logWarning("FennoBexAppWidget", "FennoBex - onPropertiesUpdate(action = $action)")
        }

        override fun onUnpaired() {
            Log2.logWarning("FennoBexAppWidget", "FennoBex - onUnpairedFennoBex()")
            callback?.run {
                onConnectFailed()
            }
        }

        override fun onConnected() {
            Log2.logWarning("FennoBexAppWidget", "FennoBex - onConnectSuccess()")
            // The fennobex field is assigned in onDeviceReady or connect() before this listener is
            // attached to the device, so it is set whenever these callbacks arrive.
            fennobex!!.startPolling()
        }

        override fun onDisconnected() {
            Log2.logWarning("FennoBexAppWidget", "FennoBex - onDisconnected()")
            // 读取状态
            fennobex!!.stopPolling()
        }
    }

    private inner class FennoBexCallback : FennoBexManager.ManagerListener {
        override fun onStateChanged(bluetoothOn: Boolean) {
            Log2.logWarning("FennoBexAppWidget", String.format("FennoBex - onBluetoothStatus(status = %s)", bluetoothOn))
            // 如果蓝牙被打开，则开始进行设备的连接
            if(bluetoothOn && philipsManager != null && bean != null) {
                // The bean is loaded by connect(), so a Bluetooth change before any
                // "FennoBexConnect" intent does nothing.
                philipsManager!!.connect(bean!!.modelNumber,
                        bean!!.modelId,
                        callback
                )
            }
        }

        /**
         * Stores the device on the service, attaches the listener, then either triggers
         * onConnected at once or starts a connect whose result comes back through the listener.
         */
        override fun onDeviceReady(fennobex: BaseFennoBexDevice,
                                   firmwareOrMac: String?) {
            this@FennoBexAppWidgetService.fennobex = fennobex
            // set ListenerAdapter
            fennobex.setListener(listener)
            // 连接成功
            if(fennobex.isConnected) listener!!.onConnected()
            // 未连接，发起连接
            else fennobex.connect()
        }

        /**
         * When Bluetooth is off, enableBluetooth is requested; once it turns on, onStateChanged
         * reconnects with the stored bean.
         */
        override fun onConnectFailed() {
            if(philipsManager!!.isBluetoothEnabled) {
                if(philipsManager != null && bean != null) {
                    philipsManager!!.connect(
                            bean!!.modelNumber,
                            bean!!.modelId,
                            callback
                    )
                }
            } else {
                philipsManager!!.enableBluetooth(app)
            }
        }
    }

    /**
     * Returns null, so the service can only be started, never bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun attachBaseContext(newBase: Context) {
        Log2.logWarning("FennoBexAppWidget", "FennoBex - attachBaseContext()")
        app = App.getInstance()
        // The app instance is fetched here because this runs before onCreate, and its locale is
        // needed to wrap the base context.
        super.attachBaseContext(ViewUtils.wrapContext(newBase, app!!.appLocale))
    }

    override fun onCreate() {
        Log2.logWarning("FennoBexAppWidget", "FennoBex - onCreate()")
        super.onCreate()
    }

    override fun onDestroy() {
        Log2.logWarning("FennoBexAppWidget", "FennoBex - onDestroy()")
        // Detaches the listener so device callbacks no longer reach this destroyed instance.
        fennobex?.removeListener(listener)
        app = null

        // Mirrors onStartCommand, which only enters the foreground on SDK levels above N_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) stopForeground(true)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log2.logWarning("FennoBexAppWidget", "FennoBex - onStartCommand()")
        // On SDK levels above N_MR1, start() uses startForegroundService, which requires
        // startForeground to be called promptly. The three-argument form used above P passes 0 as
        // the service type. startId is used as the notification id.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            val started = applicationContext
            startForeground(startId, NotificationHelper.buildNotification(started, "App widget data updating ......"), 0)
        }
        else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            val started = applicationContext
            startForeground(startId, NotificationHelper.buildNotification(started, "App widget data updating ......"))
        }
        // 确保app被缓存了
        if(app == null) app = App.getInstance()

        handleIntent(intent)
        return super.onStartCommand(intent, flags, startId)
    }

    private fun handleIntent(intent: Intent?) {
        if(intent == null) return
        val action = intent.action
        intent.getStringExtra("id")
        Log2.logWarning("FennoBexAppWidget", "FennoBex - onHandleIntent()$action")
        // Defaults to 0 when the extra is missing; start() never sends 0.
        val widgetId: Int = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
        when (action) {
            "FennoBexAppWidget" -> {
                updateWidget(widgetId)
            }
            "FennoBexConnect" -> {
                // connect
                connect()
                // register listener
                registerListener()
            }
            "FennoBexSpeed" -> {
                // 改、风速
                val msg = String.format("FennoBex - onHandleIntent(fennobex = %s)", fennobex == null)
                Log2.logWarning("FennoBexAppWidget", msg)
                fennobex?.run {
                    // Toggles between two levels: 5 becomes 4, and any other level (for example 3)
                    // becomes 5.
                    setFanSpeed(if (fennobex!!.speedLevel == 5) 4 else 5)
                }
            }
        }
    }

    /**
     * 注册设备的监听器
     */
    private fun registerListener() {
        // Returns with no device yet; attachment then happens later in onDeviceReady.
        if(fennobex == null) return
        if(listener == null) listener = FennoBexListener()
        fennobex!!.setListener(listener)
    }

    /**
     * connect
     */
    private fun connect() {
        //获取设备
        bean = AirDatabase.getInstance(app).type3Device
        // With no stored device nothing is connected, and later "FennoBexSpeed" intents find fennobex
        // null and are ignored.
        if (bean == null) return

        if (listener == null) listener = FennoBexListener()
        if (callback == null) callback = FennoBexCallback()
        if (philipsManager == null) philipsManager = FennoBexManager.getInstance(app)

        // Reuses a handler the manager already holds instead of connecting again.
        fennobex = philipsManager!!.getProductHandler()
        // 尚未获取到设备，发起连接
        if (fennobex == null) {
            philipsManager!!.connect(
                    bean!!.modelNumber,
                    bean!!.modelId,
                    callback
            )
        }
        // 已获取到设备，直接进行后续操作
        else {
            // Passes null for firmwareOrMac because onDeviceReady does not read it.
            callback!!.onDeviceReady(fennobex!!, null)
        }
    }

    /**
     * 设置按钮的点击监听，连接按钮打开App
     */
    private fun bindConnectClick(views: RemoteViews, widgetId: Int, context: Context) {
        // Using widgetId as the request code gives each widget its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extra on an existing one.
        val cIntent = Intent(context, FIBroadcastReceiver::class.java)
        cIntent.action = "com.galrilor.airindex.APPWIDGET_OPEN"
        cIntent.addCategory("com.galrilor.airindex")
        cIntent.setPackage("com.galrilor.airindex")
        cIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        val pCIntent = PendingIntent.getBroadcast(context, widgetId, cIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        views.setOnClickPendingIntent(R.id.appwidget_fennobex_connect, pCIntent)
    }

    /**
     * 设置风速按钮的点击监听
     */
    private fun bindSpeedClick(views: RemoteViews, widgetId: Int, context: Context) {
        val sIntent = Intent(context, FIBroadcastReceiver::class.java)
        // The action differs from the connect button's, so the two PendingIntents stay distinct
        // even though they share the same request code.
        sIntent.action = "cn.jpush.android.intent.NOTIFICATION_OPENED"
        sIntent.addCategory("com.galrilor.airindex")
        sIntent.setPackage("com.galrilor.airindex")
        sIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        val pSIntent = PendingIntent.getBroadcast(context, widgetId, sIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        views.setOnClickPendingIntent(R.id.appwidget_fennobex_speed, pSIntent)
    }

    private fun updateWidget(widgetId: Int) {
        val context: Context = applicationContext

        // 设置widget的点击事件
        val views = RemoteViews("com.galrilor.airindex", R.layout.a_test_appwidget_fennobex)
        bindConnectClick(views, widgetId, context)
        bindSpeedClick(views, widgetId, context)

        // 刷新widget
        val updateManager = AppWidgetManager.getInstance(context)
        updateManager.updateAppWidget(widgetId, views)
    }

    companion object {
        fun start(context: Context?, widgetId: Int) {
            // 0 is AppWidgetManager.INVALID_APPWIDGET_ID, so invalid ids never start the service.
            if(context == null || widgetId == 0) return
            val iSer = Intent(context, FennoBexAppWidgetService::class.java)
            iSer.action = "FennoBexAppWidget"
            iSer.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            // startForegroundService obliges the service to call startForeground, which
            // onStartCommand does for the same SDK range.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) context.startForegroundService(iSer)
            else context.startService(iSer)
        }
    }
}
