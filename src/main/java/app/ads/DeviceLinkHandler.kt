/*
 * Turns incoming deep links into added devices along two paths. Monitor and appliance paths take
 * the last segment as a code, which DeviceLookupTask follows and resolves through the API client
 * off the main thread, then saves to the database and announces with a DEVICES_CHANGED broadcast.
 * Share links carry code and device_id query parameters; the cloud session logs in if needed,
 * binds the shared device, and saveDevice registers it with the appliance manager and broadcasts.
 * Results go to LinkListener, and release cancels the lookup and drops context, listener and
 * session.
 */
package app.ads

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import app.api.BravoTiaApiClient
import app.cloud.CloudCallback
import app.cloud.CloudDevice
import app.cloud.CloudSession
import app.db.AirDatabase
import ads.AppEvents
import com.galrilor.airindex.App
import com.galrilor.airindex.bean.DeviceBean
import com.galrilor.airindex.philips.PhilipsServiceManager
import io.bravotia.philips.model.PhilipsUser

class DeviceLinkHandler(private var context: Context?, private var listener: LinkListener?) {
    private var cloudManager: CloudSession? = null
    private var task: DeviceLookupTask? = null
    /**
     * Share parameters are kept between handlePhilipsShare and the bind callback, which clears
     * both on success or failure.
     */
    private var userCode: String? = null
    private var deviceId: String? = null
    interface LinkListener {
        fun onInvalidLink()
        fun onAdded()
        fun onError()
    }

    /**
     * Relies on cloudManager having been set by handlePhilipsShare.
     */
    private fun addPhilipsDevice() {
        val app = App.getInstance()

        cloudManager!!.bindShareDevice(deviceId,
                userCode,
                app.getPlatform(),
                app.getPushRegistrationId(),
                object : CloudCallback<CloudDevice>() {
            override fun onFailure(msg: String) {
                deviceId = null
                userCode = null
                listener?.onError()
            }

            override fun onSuccess(info: CloudDevice) {
                deviceId = null
                userCode = null
                saveDevice(info)
            }
        })
    }

    private fun cancelTask() {
        val task = task
        // Nothing is cancelled when no task exists, it is already cancelled, or it has finished;
        // onPostExecute already clears the field on finish.
        if (task == null || task.isCancelled
                || task.status == AsyncTask.Status.FINISHED) {
            return
        }
        // After cancel, AsyncTask does not call onPostExecute, so no listener callback or
        // broadcast follows release.
        task.cancel(true)
        this.task = null
    }

    fun release() {
        cancelTask()
        cloudManager = null
        listener = null
        context = null
    }

    private inner class DeviceLookupTask(private val code: String?) : AsyncTask<Void?, Void?, DeviceBean?>() {
        protected override fun doInBackground(vararg params: Void?): DeviceBean? {
            val apiManager = BravoTiaApiClient.getInstance(context)
            val response = apiManager.followDevice(code, "qrcode")
            // A null or unsuccessful follow response yields null, which onPostExecute reports as
            // an error; otherwise the appliance info is fetched for a bean whose deviceId is the
            // code.
            return if (response == null || !response.isSuccess()) {
                null
            } else {
                val bean = DeviceBean()
                bean.deviceId = code
                apiManager.fetchApplianceInfo(bean)
            }
        }

        override fun onPostExecute(device: DeviceBean?) {
            task = null
            if (device == null) {
                listener?.onError()
                return
            }
            device.channel = "share"
            AirDatabase.getInstance(context)
                    .saveDevice(device)
            AppEvents.trackMonitorSetupDone(device.brandKey)
            context!!.sendBroadcast(Intent("com.galrilor.airindex.DEVICES_CHANGED"))
            listener?.onAdded()
        }

    }

    private fun saveDevice(device: CloudDevice) {
        val ctx = App.getInstance()
        PhilipsServiceManager.getInstance().getApplianceManager(ctx).addDevice(device)
        AppEvents.trackPhilipsConnect(device.type)
        val intent = Intent("com.galrilor.airindex.BELDERIX_ADDED")
        intent.putExtra("deviceId", device.deviceId)
        ctx.sendBroadcast(intent)
        listener?.onAdded()
    }

    fun handleDeepLink(link: String?) {
        // For "/appliance/abc123" the code becomes "abc123"; a trailing slash gives an empty code.
        // A link without a path returns without notifying the listener.
        val uri = Uri.parse(link)
        val path = uri.path
        if (path == null) {
            return
        } else if (path.startsWith("/detail/monitor/") || path.startsWith("/appliance/")) {
            // the device code is the last path segment
            val start = path.lastIndexOf("/") + 1
            val code = path.substring(start, path.length)
            //start to lookup
            startLookup(code)
        } else if (path.startsWith("/philips-share")) {
            handlePhilipsShare(uri)
        } else {
            listener?.onInvalidLink()
        }
    }

    fun startLookup(code: String?) {
        // Only the latest task is tracked, so a new lookup replaces the reference cancelTask would
        // cancel.
        task = DeviceLookupTask(code)
        task!!.execute()
    }

    fun handlePhilipsShare(uri: Uri) {
        // Missing query parameters stay null and are passed to the bind call as they are.
        userCode = uri.getQueryParameter("code")
        deviceId = uri.getQueryParameter("device_id")
        cloudManager = PhilipsServiceManager.getInstance().getCloudSession(App.getInstance())
        if (cloudManager!!.isLoggedIn) {
            addPhilipsDevice()
        } else {
            cloudManager!!.login(object : CloudCallback<PhilipsUser>() {
                override fun onSuccess(phUser: PhilipsUser) {
                    // Skipped once release() has run.
                    if (cloudManager != null) {
                        addPhilipsDevice()
                    }
                }
            })
        }
    }

}
