/*
 * Wraps the appliance control found for deviceId and serves it through the AirDeviceBase contract:
 * renaming, turning push on and off or checking it through the cloud session, feedback text, and
 * model-support checks. Each cloud push call reports back through RemoteBooleanCallback, which
 * forwards a success result to the state listener's onConnectionChanged. A rename registers
 * ApplianceStateListener just before the name is set; on the change callback it unregisters
 * itself, saves the name and notifies the listener and cloud. detach clears every reference, so
 * the other methods must not be called after it.
 */
package app.ads

import android.text.TextUtils
import app.cloud.ApplianceManager
import app.cloud.CloudCallback
import app.cloud.CloudSession
import app.philips.control.BaseControl
import app.philips.devicedisplay.DeviceDisplayHelper
import app.util2.ViewUtils
import appliance.BaseAppliance
import com.galrilor.airindex.App
import com.galrilor.airindex.philips.PhilipsServiceManager
import java.util.TimeZone

class ApplianceDiagnostics(deviceId: String, private var listener: AirDeviceBase.StateListener?) : AirDeviceBase() {
    private val applianceListener = ApplianceStateListener()
    private var app: App? = App.getInstance()
    /**
     * The existing manager instance is preferred; only when none exists is one obtained from the
     * service manager using the app.
     */
    private var deviceManager: ApplianceManager? = ApplianceManager.getExistingInstance()
            ?: PhilipsServiceManager.getInstance().getApplianceManager(app)
    /**
     * The cast requires that a device exists for deviceId and is a BaseControl; otherwise
     * construction throws here.
     */
    private var control: BaseControl? = deviceManager!!.getDevice(deviceId) as BaseControl

    init {
        // Property initializers and init blocks run in declaration order, so cloudManager is still
        // unassigned while these two calls run.
        attachAppliance(control)
        updateDeviceType()
    }

    private var cloudManager: CloudSession? = CloudSession.getInstance()
            ?: PhilipsServiceManager.getInstance().getCloudSession(app)

    override fun renameDevice(name: String) {
        // The listener is added immediately before the name is set so this rename's onNameChanged
        // is caught; the listener removes itself there, so each rename registers it once.
        control!!.addListener(applianceListener)
        control!!.name=name
    }

    override fun subscribe() {
        cloudManager!!.turnPushOn(control!!.applianceId,
                app!!.getPushRegistrationId(),
                RemoteBooleanCallback())
    }

    override fun detach() {
        super.detach()
        control!!.removeListener(applianceListener)
        control = null
        deviceManager = null
        cloudManager = null
        app = null
        listener = null
    }

    override fun unsubscribe() {
        cloudManager!!.turnPushOff(control!!.applianceId,
                app!!.getPushRegistrationId(),
                RemoteBooleanCallback())
    }

    override fun getApplianceId(): String? {
        return control!!.applianceId
    }

    override fun hasCommandPort(): Boolean {
        return control!!.isAvailable
    }

    override fun buildFeedback(): String {
        val app = app!!
        val location = app.lastLocation
        val account = app.secondaryConfig
        val backend = app.backendUrl
        var region = app.getRegionCode()
        // The "UK" region code is reported as "ROW", so a backend value B with region "UK" prints
        // as "Backend: B-ROW".
        if ("UK" == region) {
            region = "ROW"
        }
        val sb = StringBuilder("App: \nName: Sky Gauge \n")
        sb.append("App Version: 4.7.4 \n")
        sb.append("Mobile Platform: " + ViewUtils.getMobilePlatform() + " \n")
        if (location != null) {
            sb.append("Location: " + location.latitude + ", " + location.longitude + " \n")
        }
        val timeZone = TimeZone.getDefault().id
        sb.append("Time Zone: $timeZone \n")
        sb.append("Region: " + app.deviceUuid + " \n")
        sb.append("Backend: " + backend + "-" + region + " \n")
        sb.append("ID = " + cloudManager!!.appId + " \n")
        // The secondary config may be null, in which case the line reads "U = null".
        sb.append("U = " + account?.userId + " \n\n")
        // The appliance section is appended only while control is still set.
        if (control != null) {
            sb.append("Appliance: \n")
            sb.append("Appliance Name: " + control!!.name + " \n")
            sb.append("ID: " + control!!.applianceId + " \n")
            sb.append("Paired: " + control!!.isPaired + " \n")
            sb.append("Firmware Version: " + control!!.rawWifiVersion + " \n")
            sb.append("Device Version: " + control!!.swVersion + " \n")
            val device = control!!
            sb.append("Model: " + device.modelName + " (" + device.modelType + "-" + device.modelId + "). \n")
            sb.append("Local Connected: " + control!!.isBusy + ". \n")
            sb.append("Remote Connected: " + control!!.isReconnecting + ". \n")
            sb.append("Status: " + control!!.connectType + ". \n")
        }
        sb.append("############################\nEnter your feedback here")
        return sb.toString()
    }

    override fun supportsFeedback(): Boolean {
        return true
    }

    override fun supportsDiagnostics(): Boolean {
        // Diagnostics require both an MS4 model type and a modelId ending in "/00"; a null modelId
        // or a type that fails the MS4 check gives false.
        val model = control!!.modelId
        if (model == null) {
            return false
        } else {
            return DeviceDisplayHelper.isMs4Model(control!!.modelType) && model.endsWith("/00")
        }
    }

    override fun getDiagnosticsTitle(): String {
        // A null or empty modelId falls back to modelType, so modelId "X/00" yields "X/00
        // diagnostics" and a missing id with type "T" yields "T diagnostics".
        var model = control!!.modelId
        if (TextUtils.isEmpty(model)) {
            model = control!!.modelType
        }
        return String.format("%s diagnostics", model)
    }

    override fun isSupportedModel(): Boolean {
        // An empty or null model type is unsupported, as are types matched by the AC45 or AC12
        // checks.
        val modelType = control!!.modelType
        return !TextUtils.isEmpty(modelType)
                && !DeviceDisplayHelper.isAc45Model(modelType!!)
                && !DeviceDisplayHelper.isAc12Model(modelType!!)
    }

    override fun sendNotify() {
        cloudManager!!.checkDevicePush(control!!.applianceId,
                app!!.getPushRegistrationId(),
                RemoteBooleanCallback())
    }

    override fun checkPortReady(): Boolean {
        return false
    }

    private inner class ApplianceStateListener : BaseAppliance.Listener {
        override fun onDisconnected(appliance: BaseAppliance) {}
        override fun onNameChanged(appliance: BaseAppliance, newName: String) {
            // Unregistering first keeps later name updates from repeating the save and the
            // notifications.
            this@ApplianceDiagnostics.control!!.removeListener(this)
            deviceManager!!.saveDeviceName(this@ApplianceDiagnostics.control)
            listener!!.onDeviceOffline(true)
            cloudManager!!.updateAlexaStatus(appliance.applianceId, "UPDATE")
        }

        override fun onUpdated(appliance: BaseAppliance) {}
    }

    /**
     * Shared by subscribe, unsubscribe and sendNotify; only success is overridden, and the result
     * is dropped once detach has cleared the listener.
     */
    private inner class RemoteBooleanCallback: CloudCallback<Boolean>() {
        override fun onSuccess(result: Boolean) {
            onResult(result)
        }

        fun onResult(result: Boolean) {
            if(listener != null) listener!!.onConnectionChanged(result)
        }
    }
}
