/*
 * Manages the devices a user follows, on behalf of a view. Following a device by id runs a
 * background task that calls the API and, on success, fetches the device's info, applies brand
 * data, saves it to the local database and reports back to the view. The removal paths delete
 * local records, push the new lists into the app's stored configs, start the account-save services
 * and notify the cloud session. When no devices of the listed types remain, the Philips account is
 * cleared and the cloud session is logged out, logged back in and told to unbind every device it
 * lists. release() nulls the database, context and listener, so most other methods would throw if
 * called afterwards.
 */
package app.ads

import ads.AppEvents
import android.content.Context
import android.os.AsyncTask
import android.os.Build
import app.api.BravoTiaApiClient
import app.api.BaseResponse
import app.cloud.ApplianceManager
import app.cloud.CloudCallback
import app.cloud.CloudDevice
import app.cloud.CloudSession
import app.db.AirDatabase
import app.util2.ViewUtils
import appliance.AbstractDevice
import appliance2.DeviceManager
import com.galrilor.airindex.App
import com.galrilor.airindex.FIService
import com.galrilor.airindex.bean.BrandBean
import com.galrilor.airindex.bean.DeviceBean
import com.galrilor.airindex.philips.PhilipsServiceManager
import com.galrilor.airindex.widget.ToastHelper
import io.bravotia.philips.model.PhilipsUser
import io.bravotia.philips.ur.PhilipsUrClient

class DevicePresenter(
    private var context: Context?,
    private var listener: DeviceView?
) {
    interface DeviceView {
        fun onFollowResult(status: Boolean, device: DeviceBean?)
        fun showLoadingDialog()
        fun dismissLoadingDialog()
    }

    /**
     * Tasks started by startFollowTask. The list is created on first use, and each task removes
     * itself when it finishes.
     */
    private var pendingTasks: ArrayList<DeviceFollowTask?>? = null
    private var database: AirDatabase? = AirDatabase.getInstance(context)
    /**
     * Guards pendingTasks in cancelPendingTasks and removeFollowTask. Those two are reached from
     * release() and from each task's onPostExecute.
     */
    private val lock: Any = Any()

    /**
     * Cancels each task that is neither cancelled nor finished; passing true lets its background
     * thread be interrupted. It then drops every reference, finished ones included.
     */
    private fun cancelPendingTasks() {
        synchronized(lock) {
            if (!ViewUtils.isEmpty(pendingTasks)) {
                val iterator = pendingTasks!!.iterator()
                while (iterator.hasNext()) {
                    val task: DeviceFollowTask? = iterator.next()
                    if (task != null && !task.isCancelled && task.status != AsyncTask.Status.FINISHED) {
                        task.cancel(true)
                    }
                }
                pendingTasks!!.clear()
            }
        }
    }

    fun followDevice(deviceId: String) {
        // The fixed source tag travels as the second task parameter and is sent to the API with
        // the id.
        startFollowTask(deviceId, "qrcode")
    }

    private fun startFollowTask(deviceId: String, source: String) {
        if (pendingTasks == null) {
            pendingTasks = ArrayList<DeviceFollowTask?>()
        }
        val task = DeviceFollowTask()
        // params[0] is the device id and params[1] the source, matching the indexing in
        // doInBackground.
        task.execute(deviceId, source)
        pendingTasks!!.add(task)
        // The dialog shown here is dismissed in the task's onPostExecute.
        listener!!.showLoadingDialog()
    }

    fun removeFollowTask(task: DeviceFollowTask?) {
        synchronized(lock) {
            if (!ViewUtils.isEmpty(pendingTasks)) {
                pendingTasks!!.remove(task)
            }
        }
    }

    fun getDevices(): ArrayList<DeviceBean> = database!!.devices

    inner class DeviceFollowTask : AsyncTask<String, Void, BaseResponse>() {
        /**
         * On a successful follow, the result is whatever fetchApplianceInfo returns for a bean
         * carrying only the id. onPostExecute casts that result to DeviceBean whenever it reports
         * success.
         */
        override fun doInBackground(vararg params: String): BaseResponse {
            val api = BravoTiaApiClient.getInstance(context)
            val parser = api.followDevice(params[0], params[1])
            if (parser != null && parser.isSuccess) {
                // 订阅成功，更新设备信息
                val deviceBean = DeviceBean()
                deviceBean.deviceId = params[0]
                return api.fetchApplianceInfo(deviceBean)
            }
            return parser
        }

        override fun onPostExecute(parser: BaseResponse) {
            // Runs on the main thread, so the list removal and the listener calls happen there.
            removeFollowTask(this)
            listener!!.dismissLoadingDialog()
            var status: Boolean = parser.isSuccess
            var device: DeviceBean? = null
            if (status) {
                device = parser as DeviceBean
                // The brand is applied before saving, so the stored record carries the brand
                // fields.
                val brand: BrandBean? = App.getInstance().getBrand(device.brandKey)
                if (brand != null) {
                    device.applyBrand(brand)
                }
                database!!.saveDevice(device)
            }
            listener!!.onFollowResult(status, device)
        }
    }

    /**
     * Deletes the local record, then refreshDevices copies the remaining list into indexConfig and
     * starts the save service.
     */
    fun removeDevice(device: DeviceBean?) {
        if (device == null) return
        database!!.deleteDevice(device.deviceId)
        refreshDevices()
    }

    private fun refreshDevices() {
        // Nothing is synced without an indexConfig. Exceptions from the copy or the service start
        // are printed, not rethrown.
        val config = App.getInstance().indexConfig ?: return
        try {
            config.devices = database!!.devices
            FIService.startSaveAccountService(context)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    // 刷新 第二账户的魔方列表并 通知
    private fun finishAddDevice(appliance: AbstractDevice?, device: DeviceBean?) {
        // Runs only when a secondary config exists. The appliance's device type is set from that
        // config's user id before the cloud is notified.
        val config = App.getInstance().secondaryConfig ?: return
        if (appliance != null) {   // 更新设备类型
            appliance.setDeviceType(config.userId)
        }

        removeDeviceFromCloud(appliance, device)
        try {
            val devices = database!!.type2Or4Devices
            config.devices = devices
            // Disconnects Philips only when the database holds no type2Or4 device and no type6Or7
            // device.
            if (ViewUtils.isEmpty(devices) && !database!!.hasType6Or7Device()) {
                disconnectPhilips()
            }
            FIService.startSavePhilipsAccountService(context)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }
    private fun removeDeviceFromCloud(appliance: AbstractDevice?, device: DeviceBean?) {
        // Prefers the appliance's EUI-64 over the record's id, so device must be non-null whenever
        // appliance is null.
        var deviceId: String? =
            if (appliance == null) device!!.deviceId else appliance.getEui64()
        val cloudSession: CloudSession? = CloudSession.getInstance()
        cloudSession?.updateAlexaStatus(deviceId, "REMOVE")
    }
    private fun disconnectPhilips() {
        database!!.clearPhilipsAccount()
        // Below API 23 only the local Philips account is cleared.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val philipsService: PhilipsServiceManager = PhilipsServiceManager.getInstance()
        val userRegistration: PhilipsUrClient? = philipsService.getUserRegistration(context)
        if (userRegistration!!.isLoggedIn) {
            userRegistration!!.logout()
        }

        // 断开与云端的连接
        val cloudSession: CloudSession? = CloudSession.getInstance()
        if (cloudSession != null) {
            cloudSession!!.logout()
            // After logging out, subscribeToCloud logs in again and unbinds every device the cloud
            // lists.
            subscribeToCloud()
        }
    }

    private fun subscribeToCloud() {
        val cloudSession = CloudSession.getInstance()
        // 登录cloud
        cloudSession!!.login(object : CloudCallback<PhilipsUser>() {
            override fun onSuccess(user: PhilipsUser) {
                cloudSession!!.listDevices(object : CloudCallback<ArrayList<CloudDevice>>() {
                    override fun onSuccess(cloudList: ArrayList<CloudDevice>) {
                        for (applianceInfo in cloudList) {
                            unfollowDevice(applianceInfo.deviceId)
                        }
                    }
                })
            }
        })

    }

    /**
     * Only failures are shown, as a toast with the cloud's message; success is silent.
     */
    private fun unfollowDevice(deviceId: String) {
        CloudSession.getInstance().unbindDevice(deviceId, object : CloudCallback<String>() {
            override fun onFailure(msg: String) {
                ToastHelper.toaster.show(msg, 1)
            }
        })
    }

    /**
     * Unlike unbindDevice, this leaves the database record in place. The secondary config is
     * cleared and Philips disconnected only if that config was set and no type2Or4 or type6Or7
     * device remains.
     */
    fun deleteDevice(device: DeviceBean) {
        unfollowDevice(device.deviceId)
        ApplianceManager.getExistingInstance().removeDevice(device.deviceId)
        if (!database!!.hasType2Or4Device() && !database!!.hasType6Or7Device()) {
            val app = App.getInstance()
            if (app.secondaryConfig != null) {
                app.secondaryConfig = null
                disconnectPhilips()
            }
        }
    }
    /**
     * The appliance is unsubscribed and dropped from DeviceManager, then the database row is
     * deleted. finishAddDevice then rebuilds the secondary list from the database, so the removed
     * device no longer appears in it. The event records the appliance's type when it was found,
     * otherwise the model number.
     */
    fun unbindDevice(item: DeviceBean) {
        val deviceManager = DeviceManager.getInstance() ?: return
        var appliance: AbstractDevice? = deviceManager.getDeviceById(item.deviceId)
        var deviceType: String? = null
        if (appliance != null) {
            deviceType = appliance.getDeviceType()
            appliance!!.unsubscribe()
            deviceManager!!.removeDevice(appliance)
        }
        database!!.deleteDevice(item.deviceId)
        finishAddDevice(appliance, item)
        AppEvents.trackPhilipsDisconnect(if (deviceType == null) item.modelNumber else deviceType)
    }
    /**
     * After the swap, each element's orderIndex is rewritten to its position. For example, [A,B,C]
     * swapped at 0 and 2 becomes [C,B,A] with indices 0, 1 and 2, which is then saved. An
     * out-of-range index throws from Collections.swap.
     */
    fun swapDevices(list: ArrayList<DeviceBean>, fromIndex: Int, toIndex: Int) {
        if (ViewUtils.isEmpty(list)) {
            return
        }
        java.util.Collections.swap(list, fromIndex, toIndex)
        var i = 0
        val iterator: MutableIterator<DeviceBean> = list.iterator()
        while (iterator.hasNext()) {
            val device: DeviceBean = iterator.next()
            device.orderIndex = i++
        }
        database!!.updateDeviceOrders(list)
    }

    fun release() {
        cancelPendingTasks()
        context = null
        database = null
        listener = null
    }

}
