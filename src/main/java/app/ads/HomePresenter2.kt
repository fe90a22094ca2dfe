/*
 * Presents a home screen list built from local storage, backend responses and connected
 * appliances, and reports it to a HomeView. Construction registers a broadcast receiver and a
 * handler on the constructing thread's looper, sets up the appliance managers, loads the cached
 * dashboard on a worker thread and starts the sync and location work. Each background job is an
 * AsyncTask kept in a field, and a new one starts only when the previous one is no longer active.
 * The device, nearby and promo sections are rebuilt under the object lock by synchronized methods,
 * and getListItems joins them into one reused list that task results and handler posts pass to the
 * view. The host calls pause and resume with its lifecycle and destroy at the end; destroy sets
 * the destroyed flag that background work checks and then nulls most fields.
 */
package app.ads

import android.app.Activity
import android.app.KeyguardManager
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Message
import android.os.PowerManager
import android.text.TextUtils

import app.api.BravoTiaApiClient
import app.api.BaseResponse
import app.api.HomeResponse
import app.api.PlacesResponse
import appliance.AbstractDevice
import appliance.BaseAppliance
import appliance.Device
import app.cloud.ApplianceManager
import app.cloud.CloudCallback
import app.cloud.CloudDevice
import app.cloud.CloudSession
import appliance2.DeviceManager
import app.discovery.ApplianceDiscoveryListener
import com.philips.cdp.dicommclient.appliance.DICommAppliance
import com.philips.cdp.dicommclient.port.common.DevicePort
import com.philips.cdp.dicommclient.port.common.PairingCallback
import app.fennobex.BaseFennoBexDevice
import app.appliance.DeviceDetail
import app.appliance.DeviceRegistry
import auth.AuthCallback
import port.Command
import ads.AdManager
import ads.LocationHelper
import app.service.Log2Events
import app.db.AirDatabase
import app.db.Preferences
import app.db.ReminderPrefs
import app.util2.Log2
import app.util2.ViewUtils

import cn.jpush.android.api.JPushInterface

import com.galrilor.airindex.App
import com.galrilor.airindex.FIService
import com.galrilor.airindex.FennoBexFilterReceiver
import com.galrilor.airindex.bean.AppConfig
import com.galrilor.airindex.bean.BannerItem
import com.galrilor.airindex.bean.DashboardBean
import com.galrilor.airindex.bean.ChartRequestBean
import com.galrilor.airindex.bean.DeviceBean
import com.galrilor.airindex.bean.DeviceItemBean
import com.galrilor.airindex.bean.DeviceMetaBean
import com.galrilor.airindex.bean.HomeConfig
import com.galrilor.airindex.bean.ItemBean
import com.galrilor.airindex.bean.LatestBean
import com.galrilor.airindex.bean.LocationPromptBean
import com.galrilor.airindex.billing.IabHelper
import com.galrilor.airindex.billing.IabResult
import com.galrilor.airindex.billing.Inventory
import com.galrilor.airindex.philips.PhilipsListenerAdapter
import com.galrilor.airindex.philips.FennoBexManager
import com.galrilor.airindex.philips.FennoBexUtils
import com.galrilor.airindex.philips.PhilipsServiceManager
import com.galrilor.airindex.scheduler.NotificationScheduler
import com.philips.cdp.dicommclient.networknode.NetworkNode

import io.bravotia.philips.model.PhilipsUser
import io.bravotia.philips.port.AirPort
import io.bravotia.philips.port.SensorPort
import io.bravotia.philips.port.UserInfoPort
import io.bravotia.philips.ur.PhilipsUrClient

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.Date

import org.json.JSONException

/**
 * The constructor arguments are copied into the view and activity fields by init; the activity is
 * also passed directly to the storage and API client initializers below.
 */
class HomePresenter2(
    view: HomeView?,
    activity: Activity?
) {
    /**
     * Both are set from the constructor arguments in init and cleared by destroy.
     */
    private var view: HomeView? = null
    private var activity: Activity? = null

    private val tag = "HomePresenter"

    /**
     * Callback contract the presenter drives. getApplianceBean maps an appliance to its list bean;
     * several callers discard the returned bean and only make the call.
     */
    interface HomeView {
        fun onItemsLoaded(list: ArrayList<ItemBean>?)
        fun onDataRefreshing()
        fun onDashboardLoaded(config: AppConfig?, latest: LatestBean?)
        fun onDisplayUpdate()
        fun onFilterProgress(per: Int)
        fun onDeviceConnectionChanged(isBtOpen: Boolean, isReconnect: Boolean)
        fun onMonitorChanged(monitor: DeviceDetail)
        fun onAppliancesUpdated()
        fun getApplianceBean(appliance: Device): DeviceItemBean?
        fun onFennoBexStateChanged()
        fun onUnlocked()
        fun onSubscriptionFailed()
        fun onFilterAlert()
    }

    /**
     * Compared with app.version in resetUserSession; the account reset runs only when the running
     * app reports exactly this version string.
     */
    private val version = "4.2.0"
    /**
     * What codes for MessageHandler: status poll, appliance item refresh, stored reading prune and
     * appliance list update. The values only need to be distinct.
     */
    private val msgStatus = 1
    private val msgApplianceChanged = 2
    private val msgRefresh = 3
    private val msgViewUpdate = 4

    private val app: App? = App.getInstance()
    private val storage: AirDatabase? = AirDatabase.getInstance(activity)
    private var preferences: Preferences? = Preferences.getInstance()

    /**
     * Shared client used by the sync, dashboard, places, device sync and config tasks; it is
     * created once from the constructing activity.
     */
    private val apiClient: BravoTiaApiClient = BravoTiaApiClient.getInstance(activity)
    /**
     * Set first in destroy and read by background threads and callbacks so they stop before
     * touching cleared lists and fields; nothing here sets it back to false.
     */
    private var destroyed = false
    private var actionReceiver: ActionReceiver? = null
    private var currentLocation: DashboardBean? = null

    /**
     * getListItems clears and refills this same list, so the view receives one shared instance
     * whose contents change on every later call. The other three lists are the sections it is
     * built from, in this order.
     */
    private var listItems: ArrayList<ItemBean>? = null
    private var deviceItems: ArrayList<ItemBean>? = null
    private var nearbyItems: ArrayList<ItemBean>? = null
    private var promoItems: ArrayList<ItemBean>? = null

    // Philips DiComm and BELDERIX appliances
    private var applianceManager: DeviceManager? = null
    private var managerListener: ApplianceManagerListener? = null
    private var applianceListener: ApplianceListener? = null
    private var cloudUser: CloudSession? = null
    private var cloudDevices: ApplianceManager? = null
    /**
     * True when storage holds a device of type 2 or 4; set by setupPhilips and read by setupCloud,
     * trackPhilipsUser and checkPendingRegistration.
     */
    private var philipsEnabled = false

    private var handler: MessageHandler? = null
    private var deviceListener: DeviceStateListener? = null
    private var fennobexListener: FennoBexListener? = null

    private var philipsManager: FennoBexManager? = null
    private var fennobex: BaseFennoBexDevice? = null

    private var filterState: ReminderPrefs? = null
    /**
     * Makes updateFilterStatus report the filter reading at most once; destroy sets it back to
     * false.
     */
    private var filterSent = false

    private var monitorManager: DeviceRegistry? = null
    private var monitorListener: MonitorListener? = null

    /**
     * Set by updateDeviceList when a stored device type falls outside 2, 3, 4, 6 and 7;
     * registerMonitors and reconnectDevices do nothing while it is false. Nothing here sets it
     * back to false.
     */
    private var needsMonitor = false

    /**
     * paused stops registerAppliance from attaching appliance listeners between pause and resume.
     * suspended, set by markSuspended and cleared by resume, makes destroy leave the appliance
     * managers, location helper and device connection running.
     */
    private var paused = false
    private var suspended = false

    private var locationHelper: LocationHelper? = null

    /**
     * Current instance of each background task. A field is cleared in its task's onPostExecute or
     * by the matching cancel method, and isTaskActive on it decides whether a new start is
     * skipped.
     */
    private var dashboardTask: LoadDashboardTask? = null
    private var syncTask: SyncTask? = null
    private var syncDevicesTask: SyncDevicesTask? = null
    private var loadAppTask: LoadAppTask? = null
    private var placesTask: PlacesTask? = null

    /**
     * Makes onDashboardReady run its one-time startup work only after the first successful
     * SyncTask.
     */
    private var started = false

    /**
     * Stored device of type 3 used for every reconnect attempt; onDeviceReady overwrites its name
     * and model id with what the connected device reports.
     */
    private var selectedDevice: DeviceBean? = null

    /**
     * Kotlin runs property initializers and init blocks in textual order, so every field above
     * already holds its initial value here. The setup order matters: setupCloud reads
     * philipsEnabled from setupPhilips, and updateDeviceList on the dashboard thread needs the
     * appliance manager that setupPhilips creates when type 2 or 4 devices are stored.
     */
    init {
        this.view = view
        this.activity = activity

        initActionReceiver()
        handler = MessageHandler()
        // Starts the ten minute screen check loop that checkScreenState keeps re-arming.
        scheduleStatusCheck()

        initLists()

        setupPhilips()
        setupCloud()
        setupDeviceState()
        startDashboardThread()

        // Cloud login or device listing, the account device sync, the remote dashboard sync and
        // the place lookup start here and complete on background threads.
        refreshCloudAndDevices()
        startSyncTask()
        startLocationUpdates()

        // After 60 s the stored FennoBex readings older than two hours are pruned.
        handler!!.sendEmptyMessageDelayed(msgRefresh, 60000)
        // The controller starts last, after the listeners and the delayed prune message are in
        // place.
        applianceManager?.startController()
    }

    /**
     * Public entry for a remote dashboard refresh; requests made while a load is running, or after
     * destroy, are dropped rather than queued.
     */
    fun startDashboardLoad() {
        if (destroyed || isTaskActive(dashboardTask)) return
        dashboardTask = LoadDashboardTask()
        dashboardTask!!.execute()
    }

    /**
     * The hasMessages check keeps at most one pending status message. 10 * 60 * 1000 = 600000 ms,
     * so the check fires ten minutes later; checkScreenState calls back here, which makes it
     * repeat until destroy removes the message.
     */
    private fun scheduleStatusCheck() {
        if (handler!!.hasMessages(msgStatus)) return
        handler!!.sendEmptyMessageDelayed(msgStatus, 10 * 60 * 1000.toLong())
    }

    private fun initLists() {
        listItems = ArrayList()
        deviceItems = ArrayList()
        nearbyItems = ArrayList()
        promoItems = ArrayList()
    }

    /**
     * A task counts as active while it exists, has not been cancelled and is still PENDING or
     * RUNNING; a finished or cancelled task lets a new one be created.
     */
    private fun isTaskActive(task: AsyncTask<*, *, *>?): Boolean {
        return task != null && !task.isCancelled && task.status != AsyncTask.Status.FINISHED
    }

    /**
     * Passes the brand config and the latest reading of the current city place to the view, then
     * asks the ad manager for an ad of the configured type. With no current place latest is null,
     * and without a brand config no ad is loaded.
     */
    private fun updateLatestData() {
        val brandBean = app!!.brandRegistry
        val dashboard = currentLocation
        val latest = if (dashboard == null) null else dashboard.latest
        notifyView(brandBean, latest)
        if (brandBean != null) {
            AdManager.getInstance(activity).loadAd(brandBean.adType, latest)
        }
    }

    /**
     * Starts in-app billing setup. On success the subscription inventory is queried and
     * InventoryListener finishes the update; on failure updateLatestData is posted to the handler
     * instead, so the dashboard is still shown.
     */
    private fun setupBilling() {
        val publicKey = ViewUtils.decode("6Ibk5r6hwr1Sq5dQaKi3iK+5XgE4RCecFIeNnlxt38XZDjqxCqB9hIVYMUtMaLnkx4VTYwL3CRPcdw5exMjyRrwnsaj9xYspweYB4uB2gOGKf2RBhrvc/s/aUiAxikzpivcURQ25/v2xi2LZjGSrTTkSuy1r4L9egCI+9LwcubG42c1nWSUybHohG1/S7nMGQMCqCxDtRdrWG/RabhJ17pP4yC1HbmOBWKNd47LMRgZkOOCe8WZRIP0fzZfFoSAWUvL7vh6HTmtsD1jW10BCX27k7zowWB9qgxhsqhhZ75W7fDpp96FQKcOKtK3LLsrYRTXvhW8PZ+tsCvkf0OBo5cGINpY7fuSfvS1QLCsip6ck1UEd1cm9Hq1Dbo2GkpCFrtJ2jzRE7dEjbwf118trS+6P0A7PoTsCaQDh4iMtnP3mpZoxpHD28YRLKgl+IJtcxE96bZxSzCwtKb6h18ov/s9ByrWN7hUHyoOcG5r7qmPRxiWMrxvfq8SIz5MCMr6OgBI2yblKL5UFE+loRtP4Bw==")
        // The helper takes the application context and the key returned by ViewUtils.decode; debug
        // logging is switched off.
        val iabHelper = IabHelper(app, publicKey)
        iabHelper.enableDebugLogging(false)
        iabHelper.startSetup { result ->
            Log2.logVerbose(tag, "IabHelper - Setup finished. result = $result")
            if (result.isSuccess) {
                try {
                    // An anonymous ArrayList subclass whose init block adds a single subscription
                    // SKU, so the query asks for exactly one extra subscription.
                    val additionalSkuList = object : ArrayList<String>() {
                        init {
                            add("remove_ads_subscriptions")
                        }
                    }
                    // In this billing helper the flag asks for SKU details, the null means no
                    // extra in-app items and the list names the extra subscription SKUs. The
                    // result arrives asynchronously on InventoryListener.
                    iabHelper.queryInventoryAsync(
                            true, null, additionalSkuList,
                            InventoryListener())
                } catch (e: IabHelper.IabAsyncInProgressException) {
                    Log2.logErrorWithThrowable(tag,
                            "IabHelper - Error querying inventory. Another async operation in progress.", e)
                }
            } else {
                // The handler is null after destroy, in which case nothing is posted; otherwise
                // updateLatestData runs on the handler's thread.
                if (handler != null) {
                    handler!!.post { updateLatestData() }
                }
            }
        }
    }

    /**
     * Null or empty ids return false without a storage lookup; otherwise the result is whether
     * storage has a device with that id.
     */
    private fun isRegisteredId(id: String?): Boolean {
        return !TextUtils.isEmpty(id) && storage!!.hasDevice(id!!)
    }

    /*--------------------------------
	 * Philips - Get appliances data
	 * -------------------------------*/
    private fun pushDevices() {
        // Needs a cloud session and a live presenter. The current platform and push registration
        // id are sent before the device list is requested, and the returned list is then
        // reconciled with the locally stored device infos.
        if (cloudUser == null || destroyed) return
        cloudUser!!.updatePushId(app!!.getPlatform(), app!!.getPushRegistrationId(), null)
        cloudUser?.listDevices(object : CloudCallback<ArrayList<CloudDevice>>() {
            override fun onSuccess(cloudList: ArrayList<CloudDevice>) {
                if (destroyed) return
                // An empty or missing cloud list means no devices remain, so every device held by
                // the cloud manager is removed.
                if (ViewUtils.isEmpty(cloudList)) {
                    cloudDevices!!.removeAllDevices()
                } else {
                    val localList = storage!!.deviceInfos
                    // Devices known locally are updated in place, the rest are added or removed
                    var index = cloudList.size - 1
                    while (0 <= index) {
                        val info = cloudList[index]
                        if (localList.remove(info)) {
                            cloudList.removeAt(index)
                            val exist = cloudDevices!!.getDevice(info.deviceToken)
                            exist?.setPairStatus(info.pair)
                        }
                        index--
                    }
                    cloudDevices!!.addDevices(cloudList)
                    if (!localList.isEmpty()) {
                        cloudDevices!!.removeDevices(localList)
                    }
                }
                // Connection starts after the add and remove calls, on the reconciled set;
                // LoadAppTask then rebuilds the list.
                if (cloudDevices != null) cloudDevices!!.startConnect()
                startLoadAppTask()
            }
        })
    }

    /**
     * Used on resume: each DiComm appliance gets its view item refreshed and goes through
     * registerAppliance again, which re-attaches the listener, subscribes and retries pairing.
     */
    private fun refreshDeviceAndMonitor() {
        if (applianceManager == null) return
        for (appliance in applianceManager!!.deviceList) {
            view!!.getApplianceBean(appliance)
            registerAppliance(appliance)
        }
    }

    /**
     * Logs the cloud session in and lists the devices on success; a failed login reaches only the
     * callback's default handling, and ActionReceiver retries it on authentication failure
     * broadcasts.
     */
    private fun fetchCloudUser() {
        if (cloudUser == null || destroyed) return
        cloudUser?.login(object : CloudCallback<PhilipsUser>() {
            override fun onSuccess(user: PhilipsUser) {
                pushDevices()
            }
        })
    }

    /*----------------------
     * Setup from database
     * ----------------------*/
    private fun startDashboardThread() {
        // Builds the first list from the cache without network access. A cached dashboard response
        // supplies the promo section and also installs the brand config and home layout; with no
        // cache the promo section stays empty. A JSONException while parsing is only printed, and
        // then nothing is delivered to the view from this thread.
        Thread {
            try {
                val cache = storage!!.getRequestCache("dashboard")
                val dashboards: ArrayList<DashboardBean>?
                if (!TextUtils.isEmpty(cache)) {
                    val response = PlacesResponse()
                    response.parse(cache)
                    dashboards = response.savedPlaces
                    app!!.setBrandRegistry(AppConfig.getInstance())
                    val homeConfig = HomeConfig.getInstance()
                    app!!.setHomeLayout(homeConfig.layout)
                } else {
                    dashboards = null
                }
                // All three sections are refreshed under the object lock before the result is
                // posted; changeNearbyItems(null) leaves only location prompts, if any.
                updateDeviceList()
                changeNearbyItems(null)
                changePromoItems(dashboards)
                // The view update and monitor registration run on the handler's thread;
                // registerMonitors comes after updateDeviceList, so needsMonitor is already
                // decided.
                handler!!.post {
                    view?.onItemsLoaded(getListItems())
                    registerMonitors()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Creates the appliance manager when type 2 or 4 devices are stored or a secondary config
     * exists; otherwise applianceManager stays null and the DiComm paths return early.
     * ActionReceiver calls this again when such a device is added.
     */
    private fun setupPhilips() {
        philipsEnabled = storage!!.hasType2Or4Device()
        if (!philipsEnabled && app!!.secondaryConfig == null) return
        applianceManager = PhilipsServiceManager.getInstance().initHandler(app!!)
        registerManagerListener()
    }

    /**
     * Cloud objects are created only for stored type 6 or 7 devices or when philipsEnabled is set;
     * otherwise both stay null and the cloud paths return early.
     */
    private fun setupCloud() {
        if (storage!!.hasType6Or7Device() || philipsEnabled) {
            val serviceManager = PhilipsServiceManager.getInstance()
            cloudUser = serviceManager.getCloudSession(app!!)
            cloudDevices = serviceManager.getApplianceManager(app)
        }
    }

    /**
     * Runs only when storage has a type 3 device. The listeners, reminder prefs and manager are
     * created once and reused when ActionReceiver calls this again.
     */
    private fun setupDeviceState() {
        selectedDevice = storage!!.type3Device
        if (selectedDevice == null) return

        if (deviceListener == null) {
            deviceListener = DeviceStateListener()
        }
        if (fennobexListener == null) {
            fennobexListener = FennoBexListener()
        }
        if (filterState == null) {
            filterState = ReminderPrefs(app)
        }
        if (philipsManager == null) {
            philipsManager = FennoBexManager.getInstance(app)
        }
        // Connect to last device
        val fennobex = philipsManager?.productHandler
        // A device already held by the manager is reused through onDeviceReady instead of starting
        // a new connect.
        if (fennobex == null) {
            philipsManager!!.connect(selectedDevice!!.name, selectedDevice!!.modelId, deviceListener)
        } else {
            deviceListener!!.onDeviceReady(fennobex, null)
        }
    }

    /**
     * Runs once, after the first successful SyncTask: marks the view as refreshing, starts the
     * background manager init, logs usage, starts the registration service, schedules
     * notifications at the stored time, refreshes widgets, preloads ads, checks a stored order
     * number and starts the connectivity probe.
     */
    private fun onDashboardReady() {
        if (started) return
        started = true
        view?.onDataRefreshing()
        startPhilipsThread()
        trackPhilipsUser()
        FIService.startRegistrationService(activity)
        val notificationTime = preferences!!.notificationTime
        NotificationScheduler.schedule(activity, notificationTime)
        updateWidgets()
        AdLoader.preload()
        val orderNo = preferences!!.orderNo
        if (orderNo != null) {
            CheckSubscriptionTask().execute(orderNo)
        }
        ConnectivityThread().start()
    }

    /**
     * A start is skipped while a previous LoadAppTask is pending or running, so device broadcasts
     * that arrive during a reload collapse into it.
     */
    private fun startLoadAppTask() {
        if (isTaskActive(loadAppTask)) return
        loadAppTask = LoadAppTask()
        loadAppTask?.execute()
    }

    private fun startSyncTask() {
        if (isTaskActive(syncTask)) return
        syncTask = SyncTask()
        syncTask?.execute()
    }

    private fun startPlacesTask() {
        if (destroyed || isTaskActive(placesTask)) return
        placesTask = PlacesTask()
        placesTask!!.execute()
    }

    /*-------------------
     * Start Device
     * ------------------*/
    private fun registerManagerListener() {
        if (applianceManager == null) return
        if (managerListener == null) {
            managerListener = ApplianceManagerListener()
        }
        applianceManager!!.setListener(managerListener)
        applianceManager!!.stopService()
    }

    /**
     * The same ApplianceManagerListener instance serves the DiComm manager and the cloud
     * discovery, since it implements both listener interfaces; discovery restarts on each resume.
     */
    private fun startCloudListening() {
        if (cloudDevices == null) return
        if (managerListener == null)
            managerListener = ApplianceManagerListener()
        cloudDevices?.addDiscoveryListener(managerListener)
        cloudDevices?.startDiscovery()
    }

    /**
     * Pairs an available appliance that is not yet paired. The node is set to PAIRING before the
     * async call, so a second call while the request is pending does nothing. On success the
     * appliance is marked PAIRED and registered again, which now skips pairing, then the push id
     * is sent, the stored name updated, the manager told and the cloud status set. On failure it
     * returns to NOT_PAIRED, so a later registration retries.
     */
    private fun pairAppliance(appliance: AbstractDevice) {
        val node = appliance.networkNode
        val state = node.pairingState
        if (applianceManager != null && appliance.isAvailable && state != NetworkNode.PairingState.PAIRED) {
            val pairing = NetworkNode.PairingState.PAIRING
            if (state != pairing) {
                node.pairingState = pairing
                applianceManager!!.fetchDeviceInfo(appliance, object : PairingCallback<AbstractDevice> {
                    override fun onFailure(appliance: AbstractDevice) {
                        appliance.networkNode.pairingState = NetworkNode.PairingState.NOT_PAIRED
                    }

                    override fun onSuccess(appliance: AbstractDevice) {
                        appliance.networkNode.pairingState = NetworkNode.PairingState.PAIRED
                        registerAppliance(appliance)
                        sendRegistrationId()
                        storage?.updateDeviceName(appliance.name, appliance.eui64)
                        if (applianceManager != null) {
                            applianceManager!!.addDevice(appliance)
                            applianceManager!!.sendPushNotification(appliance)
                        }
                        if (cloudUser != null) {
                            cloudUser!!.updateAlexaStatus(appliance.eui64, "ADD")
                        }
                    }
                })
            }
        }
    }

    /**
     * Handles appliances flagged with forcePair. The flag is cleared first so repeated updates do
     * not start overlapping checks. An unpaired appliance only gets its stored pair value written
     * as 0. A paired one is fetched: on failure the flag is set again so the next update retries,
     * on success it is added to the manager.
     */
    private fun verifyPairing(appliance: AbstractDevice) {
        if (applianceManager != null && appliance.forcePair && appliance.isAvailable) {
            val state = appliance.networkNode.pairingState
            appliance.forcePair = false
            if (state != NetworkNode.PairingState.PAIRED) {
                storage?.updateDevicePair(appliance.eui64, 0)
                return
            }
            applianceManager!!.fetchDeviceInfo(appliance, object : PairingCallback<AbstractDevice> {
                override fun onFailure(appliance: AbstractDevice) {
                    appliance.forcePair = true
                    appliance.networkNode.pairingState = NetworkNode.PairingState.PAIRED
                }

                override fun onSuccess(appliance: AbstractDevice) {
                    appliance.networkNode.pairingState = NetworkNode.PairingState.PAIRED
                    storage?.updateDevicePair(appliance.eui64, 0)
                    if (applianceManager != null) {
                        applianceManager!!.addDevice(appliance)
                    }
                }
            })
        }
    }

    /**
     * An appliance the manager has not added is accepted only when storage knows its id; unknown
     * ones are ignored. The listener is attached only while not paused, but subscribe and
     * pairAppliance run either way.
     */
    private fun registerAppliance(appliance: AbstractDevice) {
        if (!appliance.added) {
            val id = appliance.eui64
            if (!isRegisteredId(id)) return
        }
        if (!appliance.added) {
            applianceManager!!.addDevice(appliance)
        }
        if (applianceListener == null) {
            applianceListener = ApplianceListener()
        }
        if (!paused) {
            appliance.addListener(applianceListener)
        }
        appliance.subscribe()
        pairAppliance(appliance)
    }

    /*-------------------------
     * Device Listeners
     * ------------------------*/
    private fun unregisterManagerListener() {
        val manager = applianceManager ?: return
        manager.removeListener(managerListener)
        manager.pause()
    }

    private fun unregisterCloudListener() {
        val manager = cloudDevices ?: return
        manager.removeDiscoveryListener(managerListener)
        manager.stopDiscovery()
    }

    /**
     * Removes the appliance listener from the cloud devices that are connected at this moment.
     */
    private fun unbindApplianceListeners() {
        Log2.logVerbose(tag, "DEBUG---Philips - BELDERIX- unregister appliances")
        if (cloudDevices != null && applianceListener != null) {
            for (dev in cloudDevices!!.connectedDevices) dev.removeListener(applianceListener)
        }
    }

    private fun unbindDiCommListeners() {
        if (applianceManager == null) return
        for (appliance in applianceManager!!.deviceList) {
            appliance.removeListener(applianceListener)
        }
    }

    /**
     * Counterpart of unbindApplianceListeners for resume; the listener is created on first use, so
     * resume works even if no appliance has been registered yet.
     */
    private fun registerAppliances() {
        Log2.logVerbose(tag, "DEBUG---Philips - BELDERIX- register appliances")
        if (cloudDevices == null) return
        if (applianceListener == null) {
            applianceListener = ApplianceListener()
        }
        for (dev in cloudDevices!!.connectedDevices) dev.addListener(applianceListener)
    }

    /* FennoBex listener */
    private fun bindFennobexListener() {
        if (fennobexListener == null) {
            fennobexListener = FennoBexListener()
        }
        fennobex!!.setListener(fennobexListener)
    }

    private fun unregisterFennobexListener() {
        fennobex?.removeListener(fennobexListener)
    }

    /**
     * The device is read again from the manager on every resume, then the listener is rebound and
     * the one-time filter report retried.
     */
    private fun resumeFennobex() {
        val manager = philipsManager ?: return
        fennobex = manager.productHandler
        if (fennobex == null) return
        bindFennobexListener()
        updateFilterStatus()
    }

    /**
     * Example: aqi 35 with hours -1 logs nothing; a later call with hours 120 logs (35, 120) and
     * sets filterSent, so every later call returns at once. Requires fennobex to be set.
     */
    private fun updateFilterStatus() {
        if (filterSent) return

        // Report once both values have been read
        if (fennobex!!.aqiValue > -1 && fennobex!!.filterUsageHours > -1) {
            filterSent = true
            Log2Events.logFennoBexFilter(fennobex!!.aqiValue, fennobex!!.filterUsageHours)
        }
    }

    /**
     * The firmware version is requested before disconnect and release. deviceListener goes with
     * the manager because it belongs to it.
     */
    private fun releasePhilips() {
        if (fennobex != null) {
            fennobex!!.requestVersion()
            fennobex!!.disconnect()
            fennobex!!.release()
            fennobex = null
        }
        if (philipsManager != null) {
            philipsManager!!.release()
            philipsManager = null
            deviceListener = null
        }
        // Cleared even when no device was held, so setupDeviceState builds a fresh listener next
        // time.
        fennobexListener = null
    }

    /**
     * Only when a device needs monitoring: attaches the shared listener to every monitor in the
     * registry, so each loaded monitor reaches the view through onMonitorChanged.
     */
    private fun registerMonitors() {
        if (!needsMonitor) return
        if (monitorListener == null) {
            monitorListener = MonitorListener()
        }
        monitorManager = DeviceRegistry.getInstance(activity)
        monitorManager!!.addListenerToAll(monitorListener)
    }

    private fun trackPhilipsUser() {
        if (philipsEnabled) {
            Log2Events.logPhilipsUser()
        }
    }

    /**
     * The dashboard callback is skipped when either app flag checked here is set; callers still go
     * on with their ad loading.
     */
    private fun notifyView(brandBean: AppConfig?, latest: LatestBean?) {
        if (app!!.notifyEnabled || app!!.isHuaweiSupported(app)) return
        view?.onDashboardLoaded(brandBean, latest)
    }

    /**
     * Chooses the push token for the manager login: with the manager ready, or without the FCM
     * flag, the JPush registration id is sent with the jpush label; otherwise the stored GCM token
     * with its label. Nothing happens without a manager or brand config, and discovery starts
     * after the login whatever its outcome.
     */
    private fun sendRegistrationId() {
        if (applianceManager != null) {
            val brandBean = app!!.brandRegistry
            if (brandBean != null) {
                val listener = PushRegistrationListener()
                if (applianceManager!!.isReady()) {
                    applianceManager!!.loginUser(JPushInterface.getRegistrationID(activity), "jpush", listener)
                } else if (brandBean.isFcmPush()) {
                    applianceManager!!.loginUser(preferences!!.gcmToken, "GCMA", listener)
                } else {
                    applianceManager!!.loginUser(JPushInterface.getRegistrationID(activity), "jpush", listener)
                }
            }
        }
    }

    /**
     * Sends the type 2 and 4 devices to the secondary account through the service; any exception
     * is printed and the upload skipped.
     */
    private fun uploadPhilipsDevices() {
        val account = app!!.secondaryConfig ?: return
        try {
            account.setDevices(storage!!.type2Or4Devices)
            FIService.startSavePhilipsAccountService(activity)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /*---------------------------
     * Device Location Service
     * ---------------------------*/
    fun startLocationUpdates() {
        if (ViewUtils.isLocationGranted(app) && ViewUtils.isLocationEnabled(app!!)) {
            if (app!!.isLocationStale) {
                locationHelper = LocationHelper.getInstance()
                locationHelper?.addCallback(object : LocationHelper.LocationCallback {
                    override fun onLocation(location: Location?) {
                        locationHelper?.removeCallback(this)
                        location?.also { app!!.lastLocation = it }
                        startPlacesTask()
                    }
                })
                locationHelper?.requestLocation(app)
            } else startPlacesTask()
        }
    }

    /**
     * With the preference on, a remote refresh runs only when the screen is interactive and not
     * locked; isScreenOn is used below API 20, where isInteractive does not exist. The next check
     * is scheduled in every case.
     */
    private fun checkScreenState() {
        if (preferences!!.isScreenCheckEnabled()) {
            // screen state
            val powerManager = activity!!.getSystemService(Context.POWER_SERVICE) as PowerManager
            val isScreenOn = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) powerManager.isScreenOn else powerManager.isInteractive

            // keyguard state
            val keyguardManager = activity!!.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            val isKeyguardOn = keyguardManager.inKeyguardRestrictedInputMode()
            if (isScreenOn && !isKeyguardOn) startDashboardLoad()
        }

        //reset check
        scheduleStatusCheck()
    }

    /**
     * Synchronized because the init thread, LoadAppTask and SyncDevicesTask call it from
     * background threads while getListItems reads the sections. Types 2 and 4 take the live
     * appliance name when the manager knows the device and need applianceManager to exist; types
     * 6, 7 and 3 only get branding; any other type turns on monitor registration. Banner cards are
     * re-added at the end, also for an empty store.
     */
    @Synchronized
    private fun updateDeviceList() {
        if (destroyed) return

        deviceItems!!.clear()
        val devices = storage!!.devices
        if (ViewUtils.isEmpty(devices)) {
            categorizeItems()
            return
        }

        for (device in devices) {
            when (device.type) {
                2, 4 -> {
                    device.applyBrand(app!!.getBrand("philips"))
                    val appliance = applianceManager!!.getDeviceById(device.deviceId)
                    if (appliance != null) {
                        device.name = appliance.name
                    }
                    deviceItems!!.add(DeviceItemBean(device))
                }
                6, 7, 3 -> {
                    device.applyBrand(app!!.getBrand("philips"))
                    deviceItems!!.add(DeviceItemBean(device))
                }
                else -> {
                    needsMonitor = true
                    deviceItems!!.add(DeviceItemBean(device))
                }
            }
        }
        categorizeItems()
    }

    /**
     * Places the brand's home items into the device, nearby or promo section by position. The
     * items an earlier run placed are first taken out of every section, so each stands once.
     */
    @Synchronized
    private fun categorizeItems() {
        for (section in listOf(deviceItems, nearbyItems, promoItems)) section?.removeAll { it is BannerItem }
        val brandBean = app!!.brandRegistry ?: return
        val items = brandBean.promoteCards ?: return
        for (item in items) {
            if (!item.enabled) continue
            // Order ranges choose the place: below 100 at the front of the device section, 100 to
            // 199 at its end, 200 to 299 in nearby, 300 to 399 in promo, 400 and above nowhere.
            // Front inserts reverse the order: cards 10 then 20 end up as [20, 10, devices...].
            if (item.order < 100) {
                deviceItems!!.add(0, item)
                continue
            }
            if (item.order < 200) {
                deviceItems!!.add(item)
                continue
            }
            if (item.order < 300) {
                nearbyItems!!.add(item)
                continue
            }
            if (item.order < 400) {
                promoItems?.add(item)
            }
        }
    }

    /**
     * Rebuilds the shared list as device items, then nearby, then promo, and returns that same
     * instance. After destroy the sections are empty, so the list comes back empty.
     */
    @Synchronized
    private fun getListItems(): ArrayList<ItemBean>? {
        if (listItems == null) return null
        listItems!!.clear()
        listItems!!.addAll(deviceItems!!)
        listItems!!.addAll(nearbyItems!!)
        listItems!!.addAll(promoItems!!)
        return listItems
    }

    /*------------------
     * Action Handler
     * ------------------*/
    fun setFirmwareFile(dataFile: File?) {
        fennobex!!.startFirmwareUpdate(dataFile)
    }

    /**
     * Returns the downloaded data file only when a version tag is stored and the file text
     * contains it, ignoring case; for example tag v2 matches text containing V2. A missing file,
     * unreadable data or no tag gives null. filterState exists only after setupDeviceState found a
     * type 3 device.
     */
    fun findFirmwareFile(): File? {
        val filterState = filterState!!
        val lastVersion = filterState.getVersionTag()
        val dataFile = FennoBexUtils.getDataFile()
        if (lastVersion != null && dataFile.exists()) {
            val data = ViewUtils.readFile(dataFile)
            return if (data != null && data.contains(lastVersion, true)) dataFile else null
        }
        return null
    }

    /**
     * Only hides the promote entry stored for this model id.
     */
    fun saveSelectedDevice(modelId: String?) {
        storage!!.updatePromoteVisible(modelId, false)
    }

    /**
     * Turns off the device display preference and empties the device section under the lock, then
     * rebuilds the shared list; the view is not called here.
     */
    @Synchronized
    fun cancelPendingFennoBex() {
        preferences!!.setShowDevices(false)
        if (!ViewUtils.isEmpty(deviceItems)) {
            deviceItems!!.clear()
        }
        getListItems()
    }

    /**
     * Each cancel method stops its task with interruption and clears the field only while the task
     * is active; a finished task is left to its own onPostExecute.
     */
    private fun cancelSyncTask() {
        if (isTaskActive(syncTask)) {
            syncTask!!.cancel(true)
            syncTask = null
        }
    }

    private fun cancelLoadAppTask() {
        if (isTaskActive(loadAppTask)) {
            loadAppTask!!.cancel(true)
            loadAppTask = null
        }
    }

    private fun cancelDashboardTask() {
        if (isTaskActive(dashboardTask)) {
            dashboardTask!!.cancel(true)
            dashboardTask = null
        }
    }

    private fun cancelPlacesTask() {
        if (isTaskActive(placesTask)) {
            placesTask!!.cancel(true)
            placesTask = null
        }
    }

    private fun cancelSyncDevicesTask() {
        if (isTaskActive(syncDevicesTask)) {
            syncDevicesTask!!.cancel(true)
            syncDevicesTask = null
        }
    }

    /**
     * Returns true only on API 23 and later when the reset flag is set, the app version equals the
     * version field and a secondary config exists; then the session is logged out and the account
     * cleared. The flag is cleared whenever it was set, so the reset is attempted at most once per
     * flag.
     */
    fun resetUserSession(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        val needsReset = preferences!!.needsPhilipsReset()
        if (needsReset) {
            preferences!!.setPhilipsReset(false)
            if (version == app!!.version && app!!.secondaryConfig != null) {
                val client = PhilipsUrClient.getInstance()
                client?.logout()
                app!!.secondaryConfig = null
                storage!!.clearPhilipsAccount()
                return true
            }
        }
        return false
    }

    private fun startPhilipsThread() {
        Thread(Runnable {
            // initialize appliance Manager
            // initHandler is called only on API 23 (M) and higher; the view update is sent either
            // way.
            if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) PhilipsServiceManager.getInstance().initHandler(app)
            handler?.sendEmptyMessage(msgViewUpdate)
        }).start()
    }

    /**
     * One-shot like resetUserSession: on API 23 and later the cloud reset flag is cleared on read,
     * and true is returned only when philipsEnabled is set and an index config exists.
     */
    fun checkPendingRegistration(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        val needsReset = preferences!!.needsCloudReset()
        if (needsReset) {
            preferences!!.setCloudReset(false)
            if (philipsEnabled && app!!.indexConfig != null) {
                return true
            }
        }
        return false
    }

    /**
     * Public refresh: a logged-in session lists devices, otherwise a login runs first and lists
     * them on success. The secondary account device sync starts only when a config exists and no
     * sync is running.
     */
    fun refreshCloudAndDevices() {
        val user = cloudUser
        if (user != null) {
            if (user.isLoggedIn()) {
                pushDevices()
            } else {
                fetchCloudUser()
            }
        }
        if (app!!.secondaryConfig != null && !isTaskActive(syncDevicesTask)) {
            syncDevicesTask = SyncDevicesTask()
            syncDevicesTask!!.execute()
        }
    }

    /**
     * Instantiate the inner class for action receiving
     */
    private fun initActionReceiver() {
        if (actionReceiver != null) return
        actionReceiver = ActionReceiver()
        val filter = IntentFilter()
        filter.priority = 999
        filter.addAction("com.galrilor.airindex.UNLOCK")
        filter.addAction("com.galrilor.airindex.Nearby")
        filter.addAction("com.galrilor.airindex.REFRESH_DASHBOARDS")
        filter.addAction("com.galrilor.airindex.DISPLAY")
        filter.addAction("com.galrilor.airindex.PLACES_CHANGED")
        filter.addAction("com.galrilor.airindex.DEVICES_CHANGED")
        filter.addAction("com.galrilor.airindex.DEVICE_DELETED")
        filter.addAction("com.galrilor.airindex.DICOMM_ADDED")
        filter.addAction("com.galrilor.airindex.FENNOBEX_ADDED")
        filter.addAction("com.galrilor.airindex.FENNOBEX_DELETE")
        filter.addAction("com.galrilor.airindex.BELDERIX_ADDED")
        filter.addAction("com.user.authentication.failure.br")

        // Register receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity!!.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity!!.registerReceiver(actionReceiver, filter)
        }
    }

    /**
     * Sets paused first so registrations arriving during pause skip listener attachment, then
     * stops discovery and detaches the cloud, DiComm and device listeners.
     */
    fun pause() {
        paused = true
        unregisterCloudListener()
        unregisterManagerListener()
        unbindApplianceListeners()
        unbindDiCommListeners()
        unregisterFennobexListener()
    }

    /**
     * Clears both flags, re-attaches listeners, re-registers appliances, rebinds the device and
     * restarts cloud discovery and monitors.
     */
    fun resume() {
        paused = false
        suspended = false

        registerAppliances()
        refreshDeviceAndMonitor()
        resumeFennobex()
        startCloudListening()
        registerMonitors()
    }

    /**
     * Makes destroy keep appliance connections and managers alive; resume clears it again.
     */
    fun markSuspended() {
        suspended = true
    }

    /**
     * Connects again when no device is held or the held one is disconnected, then refreshes
     * monitors through the registry when any are needed.
     */
    fun reconnectDevices() {
        if (philipsManager != null) {
            val fennobex = philipsManager!!.productHandler
            // && binds tighter than ||, so this reads as "no device, or (not connected and a
            // device is selected)".
            if (fennobex == null || !fennobex.isConnected && selectedDevice != null) {
                philipsManager!!.connect(selectedDevice!!.name, selectedDevice!!.modelId, deviceListener)
            }
        }
        if (!needsMonitor) return
        if (monitorListener == null) {
            monitorListener = MonitorListener()
        }
        monitorManager = DeviceRegistry.getInstance(activity)
        monitorManager!!.addListenerAndRefresh(monitorListener)
    }

    /**
     * destroyed is set first so background tasks and callbacks that check it stop early. Device
     * connections and managers are released only when not suspended. Running tasks are cancelled
     * and the status and appliance messages removed before the fields are nulled.
     */
    fun destroy() {
        destroyed = true
        listItems?.clear()
        deviceItems?.clear()
        nearbyItems?.clear()
        promoItems?.clear()
        if (actionReceiver != null) activity!!.unregisterReceiver(actionReceiver)
        monitorManager?.removeListenerFromAll(monitorListener)
        if (!suspended) {
            if (applianceManager != null) {
                applianceManager!!.disconnectAll()
                applianceManager!!.stopController()
            }
            cloudDevices?.release()
            locationHelper?.destroy()
            releasePhilips()
        }
        cancelDashboardTask()
        cancelSyncTask()
        cancelSyncDevicesTask()
        cancelLoadAppTask()
        cancelPlacesTask()
        handler!!.removeMessages(msgStatus)
        handler!!.removeMessages(msgApplianceChanged)
        filterSent = false

        // Release all members
        filterState = null
        handler = null
        preferences = null
        locationHelper = null
        view = null
        activity = null
        actionReceiver = null
        applianceManager = null
        cloudUser = null
        cloudDevices = null
        managerListener = null
        applianceListener = null
    }

    /**
     * Sends an explicit APPWIDGET_UPDATE broadcast to one provider with its widget ids, which
     * makes that provider run its update for those widgets.
     */
    private fun notifyWidget(name: ComponentName, ids: IntArray) {
        val intent = Intent("android.appwidget.action.APPWIDGET_UPDATE")
        intent.component = name
        intent.putExtra("appWidgetIds", ids)
        app!!.sendBroadcast(intent)
    }

    /**
     * Each of the five widget sizes is updated only when at least one instance of it is placed.
     */
    private fun updateWidgets() {
        val widgetManager = AppWidgetManager.getInstance(app)
        val comp1x1 = ComponentName("com.galrilor.airindex", "com.galrilor.airindex.AirQualityWidget1x1")
        val comp2x1 = ComponentName("com.galrilor.airindex", "com.galrilor.airindex.AirQualityWidget2x1")
        val comp2x2 = ComponentName("com.galrilor.airindex", "com.galrilor.airindex.AirQualityWidget2x2")
        val comp4x1 = ComponentName("com.galrilor.airindex", "com.galrilor.airindex.AirQualityWidget4x1")
        val comp4x2 = ComponentName("com.galrilor.airindex", "com.galrilor.airindex.AirQualityWidget4x2")
        var ids: IntArray

        ids = widgetManager.getAppWidgetIds(comp1x1)
        if (!ViewUtils.isEmptyArray(ids)) notifyWidget(comp1x1, ids)

        ids = widgetManager.getAppWidgetIds(comp2x1)
        if (!ViewUtils.isEmptyArray(ids)) notifyWidget(comp2x1, ids)

        ids = widgetManager.getAppWidgetIds(comp2x2)
        if (!ViewUtils.isEmptyArray(ids)) notifyWidget(comp2x2, ids)

        ids = widgetManager.getAppWidgetIds(comp4x1)
        if (!ViewUtils.isEmptyArray(ids)) notifyWidget(comp4x1, ids)

        ids = widgetManager.getAppWidgetIds(comp4x2)
        if (!ViewUtils.isEmptyArray(ids)) notifyWidget(comp4x2, ids)
    }

    /**
     * With nearby display off the section stays empty. With it on and no places, a permission
     * prompt and a location-disabled prompt are added as needed, so both can appear; otherwise the
     * places are copied. Banner cards are re-applied at the end.
     */
    @Synchronized
    private fun changeNearbyItems(items: ArrayList<DashboardBean>?) {
        if (destroyed) return
        nearbyItems!!.clear()
        if (preferences!!.isDisplayNearby) {
            if (ViewUtils.isEmpty(items)) {
                if (!ViewUtils.isLocationGranted(app)) nearbyItems!!.add(LocationPromptBean.createLocationPermissionButton())
                if (!ViewUtils.isLocationEnabled(app!!)) nearbyItems!!.add(LocationPromptBean.createLocationDisabled())
            } else {
                nearbyItems!!.addAll(items!!)
            }
        }
        categorizeItems()
    }

    /**
     * Replaces the promo section with the given places, or leaves it empty for null or empty
     * input, then re-applies banner cards.
     */
    @Synchronized
    private fun changePromoItems(items: ArrayList<DashboardBean>?) {
        promoItems!!.clear()
        if (!ViewUtils.isEmpty(items)) promoItems!!.addAll(items!!)
        categorizeItems()
    }

    /**
     * Scans the places in order: each locality-level place becomes the current location, so the
     * last one wins, and each sublocality sets the default place. Example: [city A, district B,
     * city C] gives current C and default B. Entries without a place are skipped; null input
     * changes nothing.
     */
    private fun updatePlaces(places: ArrayList<DashboardBean>?) {
        if (places == null) return
        var item: DashboardBean
        for (i in places.indices) {
            item = places[i]
            val place = item.place
            if (place == null) continue
            if (place.isLocalityLevel) { // City Place
                currentLocation = item
                app!!.currentPlace = item.place
            } else if ("sublocality" == item.place!!.type) {
                app!!.defaultPlace = item.place
            }
        }
    }

    /**
     * Handles the subscription query. No purchase disables the notify flag unless an index config
     * exists and is expired; a purchase enables it, tells the view once and uploads the purchase
     * time when an index config exists. Example: flag on, config present and not expired, no
     * purchase: the flag turns off. updateLatestData runs afterwards unless a JSONException is
     * thrown.
     */
    private inner class InventoryListener : IabHelper.QueryInventoryFinishedListener {
        override fun onQueryInventoryFinished(result: IabResult, inventory: Inventory?) {
            try {
                Log2.logVerbose(tag, "IabHelper - Query inventory finished. result = $result")
                val purchase = if (result.isSuccess && inventory != null) inventory.getPurchase("remove_ads_subscriptions")
                              else null

                val indexConfig = app!!.indexConfig

                // No subscription
                if (purchase == null) {
                    if (app!!.notifyEnabled && (indexConfig == null || !indexConfig.isExpired)) app!!.setNotifyEnabled(false)
                } else { // Has subscription
                    Log2.logVerbose(tag, "IabHelper - Purchase = $purchase")

                    if (!app!!.notifyEnabled) {
                        app!!.setNotifyEnabled(true)
                        view?.onUnlocked()
                    }

                    // Save on server
                    if (indexConfig != null) PlayStoreCheckTask(purchase.purchaseTime).execute()
                }
                updateLatestData()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the presenter, so
     * every message and post runs there. msgApplianceChanged carries the appliance as obj.
     */
    private inner class MessageHandler : Handler() {
        override fun handleMessage(msg: Message) {
            when {
                msgStatus == msg.what -> checkScreenState()
                msgApplianceChanged == msg.what -> view?.getApplianceBean(msg.obj as Device)
                msgRefresh == msg.what -> storage?.deleteOldAqi()
                msgViewUpdate == msg.what -> view?.onAppliancesUpdated()
            }
        }
    }

    /**
     * Reconnect logic for the type 3 device. A failed connect is retried with the selected device
     * while Bluetooth is on, and an online state change also triggers a connect.
     */
    private inner class DeviceStateListener : FennoBexManager.ManagerListener {
        override fun onConnectFailed() {
            if (!philipsManager!!.isBluetoothEnabled() || philipsManager == null || selectedDevice == null) return
            philipsManager!!.connect(selectedDevice!!.name, selectedDevice!!.modelId, deviceListener)
        }

        override fun onDeviceReady(fennobex: BaseFennoBexDevice, mac: String?) {
            // A level-two device is treated as connected and goes straight to onConnected;
            // others call connect. The model family and id are then saved.
            this@HomePresenter2.fennobex = fennobex
            fennobex.setListener(fennobexListener)
            if (fennobex.isConnected) fennobexListener!!.onConnected()
            else fennobex.connect()

            // Save device to Database
            selectedDevice!!.name = fennobex.modelFamily
            selectedDevice!!.modelId = fennobex.modelId.toString()
            storage!!.updateType3DeviceModel(fennobex.modelFamily, fennobex.modelDisplayName)
        }

        override fun onStateChanged(isOnline: Boolean) {
            view?.onFennoBexStateChanged()
            if (isOnline && philipsManager != null && selectedDevice != null) {
                philipsManager!!.connect(selectedDevice!!.name, selectedDevice!!.modelId, deviceListener)
            }
        }
    }

    /**
     * Reacts to device events: filter readings, firmware update progress and result, and
     * connection changes. Disconnects and unpairing go back through onConnectFailed, which
     * reconnects.
     */
    private inner class FennoBexListener : PhilipsListenerAdapter() {
        override fun onModeChanged(fennobex: BaseFennoBexDevice, callType: Int) {
            // Only call type 0 is handled; it retries the filter report and stores the model id.
            if (callType != 0) return
            updateFilterStatus()
            storage?.setType3DeviceModelId(fennobex.modelId)
        }

        /**
         * After a firmware update the version is requested, the view gets the result with the
         * pending-update flag as reconnect, and the data file is deleted, so findFirmwareFile
         * returns null afterwards.
         */
        override fun onOtaFinished() {
            fennobex!!.requestVersion()
            view!!.onDeviceConnectionChanged(isBtOpen = true, isReconnect = filterState!!.hasPendingUpdate())

            FennoBexUtils.getDataFile().delete()
        }

        override fun onUnpaired() {
            deviceListener?.onConnectFailed()
        }

        override fun onCommand(fennobex: BaseFennoBexDevice, state: Int, reason: Int) {
            // State 6 carries the filter reading. A usage value lower than the stored count is
            // logged as a filter change, e.g. stored 900 and reported 10; the count is then saved.
            // An expired filter whose reminder is due posts the alarm and returns; any other case
            // cancels the alarms. Other states refresh the view and raise a filter alert in auto
            // mode.
            if (6 == state) {
                updateFilterStatus()

                if (filterState!!.getFilterCount() > fennobex.filterUsageHours) Log2Events.filterChanged()
                filterState!!.setFilterCount(fennobex.filterUsageHours)

                if (fennobex.isFilterExpired()) {
                    if (filterState!!.shouldNotify()) {
                        val activity = activity ?: return
                        FennoBexFilterReceiver.postFilterAlarm(activity)
                        return
                    }
                }
                val activity = activity ?: return
                FennoBexFilterReceiver.cancelAlarms(activity)
            } else {
                if (view == null) return
                if (fennobex.isAutoMode()) view!!.onFilterAlert()
                view!!.onFennoBexStateChanged()
            }
        }

        override fun onOtaProgress(per: Int) {
            view!!.onFilterProgress(per)
        }

        override fun onMetaLoaded(meta: DeviceMetaBean) {
        }

        /**
         * A failed update reports Bluetooth off and no reconnect to the view.
         */
        override fun onOtaFailed() {
            view!!.onDeviceConnectionChanged(false, false)
        }

        override fun onDisconnected() {
            fennobex!!.requestVersion()
            view?.onFennoBexStateChanged()

            if (deviceListener != null) deviceListener!!.onConnectFailed()
        }

        /**
         * Asks for the firmware version, starts polling the status and asks for the filter.
         */
        override fun onConnected() {
            Log2.logVerbose(tag, "FennoBex - onConnected()")
            fennobex!!.requestVersion()
            fennobex!!.startPolling()
            fennobex!!.requestFilterStatus()

            val view = this@HomePresenter2.view
            view?.onFennoBexStateChanged()
        }

    }

    /**
     * Checks a stored order number on the server. doInBackground returns 0 when nothing is
     * confirmed, 2 on a parse failure or missing index config, and otherwise the start-of-day
     * value once the profile upload succeeded; onPostExecute unlocks for a Date result and reports
     * failure for 2.
     */
    private inner class CheckSubscriptionTask : AsyncTask<String, Void?, Any>() {

        override fun doInBackground(vararg params: String): Any {
            val orderNo = params[0]
            val client = BravoTiaApiClient.getInstance(app)

            // Check subscription on server
            if (client.checkPayment(app!!.apiToken).isPaid() && orderNo.length > 11) {
                val indexConfig = app!!.indexConfig ?: return 2
                try {
                    val expireTime = AppConfig.getInstance().now
                    val timestamp = ViewUtils.startOfDay(expireTime)
                    val startDate = ViewUtils.formatDate(timestamp, 0)
                    val expireDate = ViewUtils.formatDate(expireTime, 0)
                    indexConfig.updateProfile("alipay", expireDate, startDate)

                    // Upload profile data to server
                    if (client.uploadConfig(indexConfig).isSuccess) {
                        preferences!!.markSubscriptionChecked()
                        return timestamp
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    return 2
                }
            }
            return 0
        }

        override fun onPostExecute(result: Any) {
            if (isCancelled || view == null || destroyed) return

            // Validated
            if (result is Date) {
                if (!app!!.notifyEnabled) {
                    app!!.setNotifyEnabled(true)
                    view!!.onUnlocked()
                }
            }
            //Fail
            else if (result is Int && 2 == result) view!!.onSubscriptionFailed()
        }

    }

    /**
     * Receives discovery events from both the DiComm manager and the cloud device manager. Updates
     * and losses re-run registerAppliance, updates also run verifyPairing, and added cloud
     * appliances that are marked as added get the appliance listener and are connected.
     */
    private inner class ApplianceManagerListener : ApplianceDiscoveryListener, ApplianceManager.DiscoveryListener {
        override fun onDeviceFound(appliance: DICommAppliance) {
            // Found objects are cast to AbstractDevice; any other DICommAppliance type would throw
            // here.
            val device = appliance as AbstractDevice
            // Only unavailable appliances are handled: they are unsubscribed and their view item
            // refreshed. Available ones are left to onDeviceUpdated.
            if (!device.isAvailable) {
                device.unsubscribe()
                handler!!.sendMessage(handler!!.obtainMessage(msgApplianceChanged, device))
            }
        }

        override fun onDeviceUpdated(appliance: BaseAppliance) {}

        override fun onDeviceUpdated(appliance: DICommAppliance) {
            val device = appliance as AbstractDevice
            registerAppliance(device)
            verifyPairing(device)
        }

        override fun onDeviceAdded(appliance: BaseAppliance) {
            if (!appliance.added) return
            if (applianceListener == null) {
                applianceListener = ApplianceListener()
            }
            appliance.addListener(applianceListener)
            appliance.connect()
        }

        override fun onDeviceLost(appliance: DICommAppliance) {
            registerAppliance(appliance as AbstractDevice)
        }
    }

    /**
     * Update and disconnect events become handler messages, and the BaseAppliance name change a
     * handler post, so those view changes run on the handler's thread; after destroy the handler
     * is null and they are dropped. Port and AbstractDevice name changes run directly on the
     * calling thread.
     */
    private inner class ApplianceListener : AbstractDevice.DeviceListener, BaseAppliance.Listener {
        override fun onUpdated(appliance: BaseAppliance) {
            handler?.sendMessage(handler!!.obtainMessage(msgApplianceChanged, appliance))
        }

        override fun onNameChanged(appliance: BaseAppliance, newName: String) {
            handler?.post {
                view!!.getApplianceBean(appliance)?.note = newName
                storage!!.updateDeviceName(newName, appliance.applianceId)
            }
        }

        override fun onPortChanged(device: AbstractDevice, port: Command<*>) {
            if (port.portProperties == null || view == null) return
            // For a device port the model id reported by the device is stored only when the bean has
            // none yet, and the device list is then uploaded once.
            if (port is DevicePort) {
                val applianceBean = view!!.getApplianceBean(device) ?: return
                val bean = applianceBean.device
                val modelId = device.modelId

                if (bean != null && bean.modelId == null && modelId != null) {
                    bean.modelId = modelId
                    storage!!.updateDeviceModelId(modelId, device.eui64)
                    uploadPhilipsDevices()
                }
                return
            }
            if (port is AirPort) {
                view!!.getApplianceBean(device)
                return
            }
            if (port is SensorPort) {
                view!!.getApplianceBean(device)
                return
            }
            // A user info port sets the device location to the secondary account's user id;
            // without that account nothing happens.
            if (port is UserInfoPort) {
                val secondaryConfig = app!!.secondaryConfig ?: return
                device.setLocation(secondaryConfig.userId)
            }
        }

        override fun onNameChanged(device: AbstractDevice, newName: String) {
            // Update view
            val appliance = view!!.getApplianceBean(device)
            appliance?.note = newName

            applianceManager!!.addDevice(device)

            storage!!.updateDeviceName(newName, device.eui64)
        }

        override fun onDisconnected(appliance: BaseAppliance) {
            handler?.sendMessage(handler!!.obtainMessage(msgApplianceChanged, appliance))
        }

    }

    /**
     * Discovery on the manager starts after the push login whatever its outcome; only the log text
     * differs.
     */
    private inner class PushRegistrationListener : AuthCallback {
        override fun onSignOn(success: Boolean) = if (success) onSuccess() else onFailure()

        fun onSuccess() {
            if (applianceManager != null) {
                applianceManager!!.startDiscovery()
            }
            Log2.logInfo("Home", "Registration Notification  Success")
        }

        fun onFailure() {
            if (applianceManager != null) {
                applianceManager!!.startDiscovery()
            }
            Log2.logInfo("Home", "Registration Notification Failed")
        }
    }

    /**
     * Forwards each loaded monitor to the view; sync results are ignored.
     */
    private inner class MonitorListener : DeviceDetail.DeviceListener {
        override fun onLoaded(monitor: DeviceDetail) {
            view!!.onMonitorChanged(monitor)
        }

        override fun onSynced(monitor: DeviceDetail, field: ChartRequestBean) {
        }
    }

    /**
     * Handles the app's own broadcasts by running setup for newly added device kinds, reloading
     * lists and uploading account data.
     */
    private inner class ActionReceiver : BroadcastReceiver() {
        /**
         * Counts logins triggered by authentication failures; the post-increment lets values 0, 1
         * and 2 pass, so at most three retries happen per receiver.
         */
        private var authRetries = 0

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.galrilor.airindex.UNLOCK" -> if (app!!.notifyEnabled) view!!.onUnlocked()
                "com.galrilor.airindex.PLACES_CHANGED" -> {
                    startDashboardLoad()
                    uploadAccountPlaceIds()
                }
                "com.galrilor.airindex.DICOMM_ADDED" -> {
                    // The manager exists only when type 2 or 4 devices or a secondary config were
                    // present at setup, so the first such device creates it here.
                    if (applianceManager == null) {
                        setupPhilips()
                    }
                    startLoadAppTask()
                    uploadPhilipsDevices()
                }
                "com.galrilor.airindex.BELDERIX_ADDED" -> {
                    if (cloudDevices == null) {
                        setupCloud()
                    }
                    cloudDevices!!.startConnect()
                    cloudUser!!.updatePushId(app!!.getPlatform(), app!!.getPushRegistrationId(), null)
                    startLoadAppTask()
                }
                "com.galrilor.airindex.DEVICE_DELETED" -> startLoadAppTask()
                "com.galrilor.airindex.DEVICES_CHANGED" -> {
                    startLoadAppTask()
                    uploadAccountDevices()
                }
                "com.galrilor.airindex.FENNOBEX_ADDED" -> {
                    // A new type 3 device is set up only when none is held yet.
                    if (fennobex == null) setupDeviceState()
                    startLoadAppTask()
                    uploadAccountDevices()
                }
                "com.galrilor.airindex.FENNOBEX_DELETE" -> {
                    // The listener and the reference are dropped; the manager and its connection
                    // are not touched.
                    unregisterFennobexListener()
                    fennobex = null
                    startLoadAppTask()
                }
                "com.galrilor.airindex.REFRESH_DASHBOARDS" -> {
                    // Brings up whichever device paths are still missing before loading the
                    // dashboard.
                    if (applianceManager == null) setupPhilips()
                    if (cloudDevices == null) setupCloud()
                    if (fennobex == null) setupDeviceState()
                    startDashboardLoad()
                }
                "com.galrilor.airindex.DISPLAY" -> view!!.onDisplayUpdate()
                "com.galrilor.airindex.Nearby" -> startLocationUpdates()
                "com.user.authentication.failure.br" -> if (authRetries++ < 3) fetchCloudUser()
            }
        }

        /**
         * Copies stored devices or place ids into the index config and starts the account save
         * service; any exception is printed.
         */
        private fun uploadAccountDevices() {
            val account = app!!.indexConfig ?: return
            try {
                account.setDevices(storage!!.devices)
                FIService.startSaveAccountService(activity)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun uploadAccountPlaceIds() {
            val account = app!!.indexConfig ?: return
            try {
                account.setDeviceIds(storage!!.placeIds)
                FIService.startSaveAccountService(activity)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Reconciles stored type 2 and 4 devices with the secondary account. Example: account [A, B],
     * local [B, C]: C is deleted from storage and the manager, B is dropped from the account list
     * as already known, and A is saved. An empty account list deletes the shared devices when any
     * exist locally. The device list is rebuilt only on a change.
     */
    private inner class SyncDevicesTask : AsyncTask<Void?, Void?, Boolean>() {

        override fun doInBackground(vararg params: Void?): Boolean {
            val account = apiClient.getConfig(app!!.secondaryConfig)
            if (account != null && account.isSuccess) {
                val cloudList = account.devices
                val localList = storage!!.type2Or4Devices
                var changed = false
                if (ViewUtils.isEmpty(cloudList)) {
                    if (!ViewUtils.isEmpty(localList)) {
                        storage!!.deleteSharedDevices()
                        applianceManager!!.removeAllDevices()
                        changed = true
                    }
                } else {
                    // Local devices missing from the account are deleted, new ones are saved
                    for (device in localList) {
                        if (!cloudList.remove(device)) {
                            storage!!.deleteDevice(device.deviceId)
                            applianceManager!!.removeDeviceById(device.deviceId)
                            changed = true
                        }
                    }
                    if (!cloudList.isEmpty()) {
                        storage!!.updateDevices(cloudList)
                        changed = true
                    }
                }
                if (changed) {
                    updateDeviceList()
                }
                return changed
            }
            return false
        }

        /**
         * The field is cleared before the cancel check so a new sync can start; the view is
         * refreshed only when something changed.
         */
        override fun onPostExecute(result: Boolean) {
            syncDevicesTask = null
            if (isCancelled) return
            if (result && view != null) {
                view!!.onItemsLoaded(getListItems())
            }
        }
    }

    /**
     * Full sync: one-time setup data, account data, then the remote home dashboard, whose success
     * replaces the promo section, brand config, promotes and places. onPostExecute delivers the
     * list, starts billing when Google Play services are available or updates the dashboard
     * directly, and runs the one-time startup.
     */
    private inner class SyncTask : AsyncTask<Void?, Void?, PlacesResponse>() {

        override fun doInBackground(vararg params: Void?): PlacesResponse {
            syncDashboard()
            saveDashboardData()
            val homeResponse = apiClient.fetchDashboardByPlace("app")

            if (!destroyed && homeResponse.isSuccess) {
                changePromoItems(homeResponse.savedPlaces)

                val brandRegistry = AppConfig.getInstance()
                app!!.setBrandRegistry(brandRegistry)
                storage!!.insertPromotes(brandRegistry.promoteCards)
                if (!ViewUtils.isEmpty(homeResponse.allPlaces)) storage!!.updatePlaces(homeResponse.allPlaces)
            }
            return homeResponse
        }

        override fun onPostExecute(response: PlacesResponse) {
            syncTask = null
            if (isCancelled || !response.isSuccess || destroyed) return
            if (view != null) {
                view!!.onItemsLoaded(getListItems())
            }

            if (ViewUtils.isGooglePlayAvailable(app)) setupBilling()
            else updateLatestData()
            onDashboardReady()
        }

        private fun saveDashboardData() {
            val account = app!!.indexConfig ?: return

            // Retrieve devices from cloud
            apiClient.getConfig(account)
            if (account.isSuccess) {
                // The notify flag takes the account's expired value, and the account key becomes
                // the selected id.
                app!!.setNotifyEnabled(account.isExpired)
                app!!.setSelectedId(account.key)

                removeLocalIds(account.deviceIds)

                filterCloudDevices(account.devices)
            }
        }

        /**
         * Drops cloud devices already selected locally. When a local type 3 device exists, every
         * type 3 device is also dropped from the cloud list, walking backwards so removeAt keeps
         * unvisited indexes. Example: local [X (type 3)], cloud [X, Y (type 3), Z (type 2)] leaves
         * [Z]. The rest is saved.
         */
        private fun filterCloudDevices(devices: ArrayList<DeviceBean>?) {
            if (ViewUtils.isEmpty(devices)) return

            // Avoid repeat in local device
            var needsBeldeRix = false
            val items = storage!!.selectedDevices
            for (item in items) {
                devices!!.remove(item)
                if (item.type == 3) needsBeldeRix = true
            }

            if (needsBeldeRix) {
                var index = devices!!.size - 1
                while (0 <= index) {
                    if (devices[index].type == 3) devices.removeAt(index)
                    index--
                }
            }
            storage!!.updateDevices(devices)
        }

        /**
         * Saves only ids not yet stored: account [p1, p2] with stored [p2] inserts [p1]. An empty
         * or missing list does nothing.
         */
        private fun removeLocalIds(ids: ArrayList<String>?) {
            if (ViewUtils.isEmpty(ids)) return

            for (cache in storage!!.placeIds) ids!!.remove(cache)
            storage!!.insertPlaceIds(ids)
        }

        /**
         * Runs until its preference flag is set: sends the stored card entries, and on success
         * sets the flag, saves the default places and clears the sent cards.
         */
        private fun syncDashboard() {
            if (preferences!!.isSubscriptionChecked) return

            val cardEntries = storage!!.cardEntries

            val result = apiClient.fetchConf("app", cardEntries)
            if (result.isSuccess) {
                preferences!!.setSubscriptionChecked(true)

                storage!!.insertPlaces(result.defaultPlaces)

                if (!ViewUtils.isEmpty(cardEntries)) storage!!.clearCards()
            }
        }
    }

    /**
     * Rebuilds the device section, then fetches the brand config; the config is returned even on
     * failure, and onPostExecute refreshes the view, dashboard and monitors only for a successful
     * one.
     */
    private inner class LoadAppTask : AsyncTask<Void?, Void?, AppConfig?>() {
        override fun doInBackground(vararg params: Void?): AppConfig? {
            updateDeviceList()
            val config = apiClient.fetchConf("app", null)
            if (config.isSuccess) {
                app!!.setBrandRegistry(config)
                storage!!.insertPromotes(config.promoteCards)
            }
            return config
        }

        override fun onPostExecute(config: AppConfig?) {
            loadAppTask = null
            if (isCancelled || config == null || !config.isSuccess) return
            if (view != null) {
                view!!.onItemsLoaded(getListItems())
            }
            updateLatestData()
            registerMonitors()
        }

    }

    /**
     * Fetches the dashboard for the last location; on success it updates the current and default
     * place, the nearby and promo sections and the offline place store, all on the background
     * thread.
     */
    private inner class LoadDashboardTask : AsyncTask<Void?, Void?, PlacesResponse>() {

        override fun doInBackground(vararg params: Void?): PlacesResponse {
            val dashboard: PlacesResponse = apiClient.fetchDashboard(app!!.lastLocation, "app")
            if (dashboard.isSuccess) {
                val places = dashboard.nearbyPlaces
                updatePlaces(places)
                changeNearbyItems(places)
                changePromoItems(dashboard.savedPlaces)

                // Save places to database for offline
                if (storage != null && !ViewUtils.isEmpty(dashboard.allPlaces)) storage!!.updatePlaces(dashboard.allPlaces)
            }
            return dashboard
        }

        override fun onPostExecute(response: PlacesResponse) {
            dashboardTask = null
            if (isCancelled || !response.isSuccess || view == null) return
            view!!.onItemsLoaded(getListItems())
        }

    }

    /**
     * Like LoadDashboardTask but refreshes only places and the nearby section; onPostExecute also
     * runs updateLatestData, since updatePlaces may have replaced the current place.
     */
    private inner class PlacesTask : AsyncTask<Void?, Void?, HomeResponse>() {
        override fun doInBackground(vararg params: Void?): HomeResponse {
            val homeResponse = apiClient.fetchDashboardWithoutPlaces(app!!.lastLocation, "app")
            if (homeResponse.isSuccess) {
                val places = homeResponse.nearbyItems
                updatePlaces(places)
                changeNearbyItems(places)
            }
            return homeResponse
        }

        override fun onPostExecute(response: HomeResponse) {
            placesTask = null
            if (destroyed || !response.isSuccess) return
            if (view != null) {
                view!!.onItemsLoaded(getListItems())
            }
            updateLatestData()
        }
    }

    /**
     * Uploads a store purchase to the index config unless its expiry is still on or after the
     * start of the purchase day. Example: expiry yesterday and purchase today: the profile is
     * updated and uploaded. The response is not read, since there is no onPostExecute.
     */
    private inner class PlayStoreCheckTask(private val timestamp: Long) : AsyncTask<Void?, Void?, BaseResponse?>() {
        override fun doInBackground(vararg params: Void?): BaseResponse? {
            val config = app?.indexConfig ?: return null

            val today = Date(timestamp)
            val todayStart = ViewUtils.startOfDay(today)
            val expire = config.expireTime

            // Still valid
            if (expire != null && expire.time >= todayStart.time) return null

            val startDay = ViewUtils.formatDate(today, 0)
            val endDay = ViewUtils.formatDate(todayStart, 0)
            config.updateProfile("playstore", startDay, endDay)
            return apiClient.uploadConfig(config)
        }
    }

    /**
     * Probes connectivity on its own thread with an 8 second connect timeout. Any response code
     * from 200 to 600 sets pushEnabled; an IOException is logged and leaves the flag as it was,
     * and the connection is closed in every case.
     */
    private inner class ConnectivityThread : Thread() {
        override fun run() {
            var urlConnection: HttpURLConnection? = null
            try {
                val url = URL("https://www.google.com/generate_204")
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.connectTimeout = 8 * 1000
                urlConnection.doInput = false
                urlConnection.doOutput = false
                urlConnection.requestMethod = "GET"
                urlConnection.setRequestProperty("Connection", "close")
                urlConnection.connect()
                val respondCode = urlConnection.responseCode
                if (200 <= respondCode && respondCode <= 600) {
                    app?.let {
                        it.pushEnabled = true
                    }
                }
            } catch (e: IOException) {
                Log2.logWarningWithThrowable(tag, "Error in Google_generate_204 request", e)
            } finally {
                urlConnection?.disconnect()
            }
        }
    }
}
