/*
 * Walks the user through putting a device on Wi-Fi and registering it, using a two-page
 * ViewFlipper. Page 0 takes the password (the SSID is prefilled). The first "next" action flips to
 * page 1 and starts an animation. The second "next" broadcasts the credentials through
 * SmartConfigHelper, whose result callback stores the MAC and starts RegisterTask. That task posts
 * the MAC to the API and passes the returned devices to the host activity. The `configuring` flag,
 * `mac`, `task` and `progressDialog` carry state between these steps, and the helper must exist
 * (onCreate) before onViewCreated starts it.
 */
package app.fragments

import android.app.ProgressDialog
import android.content.Context
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ViewFlipper
import app.api.BravoTiaApiClient
import app.api.DeviceListResponse
import app.flood.WifiSnapshot
import app.util2.Log2
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.activity.DevicesEditActivity
import com.galrilor.airindex.bean.DeviceBean
import com.galrilor.airindex.widget.ToastHelper
import com.velmevan.easy.joine.lib.ConfigUdpBroadcast
import com.velmevan.easy.joine.lib.SmartConfigManager
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class Air352ConnectFragment : BaseDeviceFragment() {
    /**
     * Set in onAttach and cleared in onDetach; the many `!!` uses assume the fragment is attached
     * when they run.
     */
    private var hostActivity: DevicesEditActivity? = null

    /**
     * Created in onCreate and nulled in onDestroy, so the lifecycle callbacks in between rely on
     * it being present.
     */
    private var smartConfig: SmartConfigHelper? = null
    /**
     * Holds the running registration so onDestroy can cancel it; it is cleared again in
     * onPostExecute.
     */
    private var task: RegisterTask? = null

    private var apiClient: BravoTiaApiClient? = null

    /**
     * Root view, kept across view re-creation and cleared only in onDetach, so a recreated view
     * keeps its current page and the typed text.
     */
    private var flipper: ViewFlipper? = null
    private var ssidInput: EditText? = null
    private var passwordInput: EditText? = null

    private var connectImage: ImageView? = null
    private var animation: AnimatedImageDrawable? = null

    private var progressDialog: ProgressDialog? = null

    /* Post params */
    private var mac: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host is any other activity type.
        hostActivity = activity as DevicesEditActivity?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
        // The helper's superclass constructor reads `hostActivity!!`, so it can only be built
        // after onAttach has run.
        smartConfig = SmartConfigHelper()
        Log2.logVerbose(TAG, "Air352ConnectFragment - |${" abab ".trim()}|")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates only once; later calls return the same flipper, and the animation is therefore
        // decoded once.
        if (flipper == null) {
            val view: ViewFlipper = inflater.inflate(
                R.layout.fragment_air352_wifi_connect,
                container,
                false
            ) as ViewFlipper
            flipper = view
            ssidInput = view.findViewById(R.id.air352_connect_ssid_id)
            passwordInput = flipper!!.findViewById(R.id.air352_connect_password_id)
            loadConnectAnimation()
        }

        return flipper
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Overwrites the SSID field with the host's current SSID every time the view is created.
        ssidInput!!.setText(hostActivity!!.getConnectedSsid())
        passwordInput!!.requestFocus()
        // Started here and stopped in onDestroy.
        smartConfig!!.onStart()
    }

    override fun onStart() {
        super.onStart()
        hostActivity!!.setTitle(getBrand()!!.name)
    }

    override fun onResume() {
        super.onResume()
        // The multicast lock is held only while the fragment is resumed, matching the release in
        // onPause.
        smartConfig!!.acquireMulticastLock()
        // The animation belongs to page 1, so it is restarted only when that page is showing.
        if (flipper!!.displayedChild == 1) {
            animation?.apply { if (!isRunning) { start() }}
        }
    }

    override fun onPause() {
        super.onPause()
        smartConfig!!.releaseMulticastLock()
    }

    override fun onDestroy() {
        super.onDestroy()
        cancelRegisterTask()
        smartConfig?.onStop()
        progressDialog?.dismiss()
        animation?.stop()
        connectImage?.setImageDrawable(null)
        smartConfig = null
        animation = null
        connectImage = null
        progressDialog = null
    }

    override fun onDetach() {
        super.onDetach()
        flipper = null
        hostActivity = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_next, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_next_id) {
            // Page 0 advances to the animation page; page 1 starts the actual configuration.
            when (flipper!!.displayedChild) {
                0 -> {
                    hideKeyboard(passwordInput!!)
                    flipper!!.showNext()
                    animation?.apply { if (!isRunning) { start() }}
                }
                1 -> {
                    // The dialog stays up until showConnectFailure or RegisterTask.onPostExecute
                    // dismisses it.
                    showProgressDialog()
                    sendWifiConfig()
                    animation?.stop()
                }
            }
            return true
        }
        return false
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            hostActivity!!.setTitle(getBrand()!!.name)
        }
    }

    /**
     * Returns true when it moved from page 1 back to page 0, and false on page 0 so the caller can
     * handle the step itself.
     */
    fun goBackToPreviousStep(): Boolean {
        if (flipper!!.displayedChild == 1) {
            flipper!!.showPrevious()
            animation?.stop()
            return true
        }
        return false
    }

    private fun sendWifiConfig() {
        val pass = passwordInput!!.text.toString().trim()

        val smartConfig = smartConfig!!
        // Repeated taps while a broadcast is in flight only log, so a second broadcast never
        // overlaps the first.
        if (!smartConfig.configuring) {
            // SSID
            val ssid = smartConfig.ssid.replace("\"", "")

            // WifiInfo
            val wifiSnap = WifiSnapshot(hostActivity!!.applicationContext)
            val netInfo = wifiSnap.wifiInfo

            val wifiOn = wifiSnap.wifiManager.isWifiEnabled
            val ssidChecked = ssid.isNotEmpty() && "0x" != ssid && "<none>" != netInfo.bssid
            if (!wifiOn || !ssidChecked) {
                showConnectFailure()
            } else {
                smartConfig.startConnect(ssid, pass)
                // onConfigResult ignores results while this is false and resets it on the first
                // result, so each attempt is handled once.
                smartConfig.configuring = true
            }

        } else {
            Log2.logVerbose(TAG, "正在配置...")
        }
    }

    private fun cancelRegisterTask() {
        val task = task
        // Cancels only a task that is still pending or running; a finished task's reference is
        // left for onPostExecute to clear.
        if (task != null && !task.isCancelled && task.status != AsyncTask.Status.FINISHED) {
            task.cancel(true)
            this.task = null
        }
    }

    private fun loadConnectAnimation() {
        try {
            // Below API 28 nothing is loaded, so `animation` stays null and every `animation?.`
            // call is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val width: Int = resources.displayMetrics.widthPixels
                // Keeps a 750:612 aspect ratio at full screen width; for example, a width of 1080
                // gives 1080 / 750 × 612 = 881.28, which rounds to 881.
                val height: Int = Math.round(width / 750f * 612)

                connectImage = flipper!!.findViewById<ImageView>(R.id.air352_connect_img)
                connectImage!!.layoutParams.height = height

                val source: ImageDecoder.Source = ImageDecoder.createSource(
                    resources, R.drawable.air352_connect
                )
                animation = ImageDecoder.decodeDrawable(source) as AnimatedImageDrawable
                connectImage!!.setImageDrawable(animation)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun showProgressDialog() {
        // The same dialog instance is reused across attempts.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(hostActivity)
        }

        progressDialog!!.apply {
            setCanceledOnTouchOutside(false)
            setCancelable(false)
            setMessage(getString(R.string.connecting))
            show()
        }
    }

    private fun showConnectFailure() {
        progressDialog?.dismiss()
        ToastHelper.Toaster.showText("Connect fail", 0)
    }

    private fun startRegistration() {
        if (apiClient == null) {
            apiClient = BravoTiaApiClient.getInstance(context)
        }

        // `mac` is set by onConfigResult immediately before this call; the API token must also be
        // non-null.
        val task = RegisterTask(mac!!, App.instance.apiToken!!)
        this.task = task
        task.execute()
    }

    override fun getScreenName(): String {
        return TAG
    }

    private inner class SmartConfigHelper : SmartConfigManager(
        hostActivity!!.applicationContext
    ) {
        /**
         * Synchronized so the check and clear of `configuring` happen together, and only the first
         * result of an attempt proceeds.
         */
        @Synchronized
        override fun onConfigResult(result: ConfigUdpBroadcast.ConfigRetObj) {
            if (!configuring) {
                return
            }
            configuring = false

            Log2.logVerbose(TAG, String.format("RESULT = %s", result.errcode))
            // An errcode of 0 means success; any other value shows the failure toast, and because
            // `configuring` is already false, the user can retry.
            if (result.errcode == 0) {
                mac = result.mac
                startRegistration()
            } else {
                showConnectFailure()
            }
        }
    }

    /**
     * `deviceId` receives the configured MAC, and `udid` receives the app's API token, which is
     * sent as "idfv".
     */
    private inner class RegisterTask(
        private val deviceId: String,
        private val udid: String
    ) : AsyncTask<Void?, Void?, DeviceListResponse?>() {

        /**
         * Builds {"brand", "vendor_params":{"mac_address"}, "user_info":{...}}, where lat and lon
         * are added only when a last location is known; it returns null if JSON building throws.
         */
        private fun buildRequestBody(): String? {
            try {
                val location = App.instance.lastLocation
                val vendorParams = JSONObject()
                vendorParams.put("mac_address", deviceId)
                val userInfo = JSONObject()
                if (location != null) {
                    userInfo.put("lat", location.latitude)
                    userInfo.put("lon", location.longitude)
                }
                userInfo.put("idfv", udid)
                userInfo.put("app_version", "4.7.4")
                userInfo.put("device_type", "Android")
                val deviceName = String.format("%s %s", Build.BRAND, Build.MODEL)
                userInfo.put("device_name", deviceName)
                userInfo.put("device_os", Build.VERSION.RELEASE)
                val jsonObject = JSONObject()
                jsonObject.put("brand", getBrand()!!.key)
                jsonObject.put("vendor_params", vendorParams)
                jsonObject.put("user_info", userInfo)
                return jsonObject.toString()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Runs off the main thread and stamps each returned device with the brand, idfv and type 1
         * before onPostExecute sees it.
         */
        override fun doInBackground(vararg voids: Void?): DeviceListResponse {
            val response = apiClient!!.fetchDevice(buildRequestBody())
            if (response.isSuccess) {
                val devices = response.devices
                for (device in devices) {
                    device.applyBrand(getBrand())
                    device.idfv = udid
                    device.type = 1
                }
            }
            return response
        }

        override fun onPostExecute(response: DeviceListResponse?) {
            // The dialog is dismissed and `task` is cleared before any early return, so the UI
            // never stays blocked.
            progressDialog?.dismiss()
            task = null
            if (isCancelled) {
                return
            }
            if (!response!!.isSuccess) {
                ToastHelper.Toaster.showTextRes(R.string.add_device_fail)
                return
            }

            val devices: ArrayList<DeviceBean> = response.devices
            // More than one device opens the list, exactly one opens its settings, and none is
            // treated as failure.
            if (devices.size > 1) {
                hostActivity!!.showMonitorList(devices)
            } else if (devices.size == 1) {
                hostActivity!!.openMonitorSetting(devices[0])
            } else {
                ToastHelper.Toaster.showTextRes(R.string.add_device_fail)
            }
            // Reached only after a successful response has been dispatched; the failure paths
            // return before this.
            response.reset()
        }
    }

    companion object {
        /**
         * Used both as the log tag and as the screen name.
         */
        private const val TAG = "Air352"
    }
}
