/*
 * Wraps a nullable ControlContract appliance and exposes its state and setters through fixed
 * accessors, while port probing, notify messaging, subscription and renaming are left to
 * subclasses as abstract members. A subclass must call attachAppliance first and then
 * updateDeviceType, because most accessors and the type update dereference appliance with !! and
 * throw while it is null, including after detach(). The support email and phone accessors read the
 * app-wide registered "philips" BrandBean instead of the appliance, so they keep working after
 * detach(). The device kind is cached as one of three private codes and read through isTypeAirVibe
 * and isTypeFallback.
 */
package app.ads

import android.text.TextUtils
import app.philips.control.ControlContract
import app.philips.devicedisplay.DeviceDisplayHelper
import com.galrilor.airindex.App
import com.galrilor.airindex.bean.BrandBean

abstract class AirDeviceBase {

    protected var appliance: ControlContract? = null
    /**
     * Starts at 0, which matches none of the three codes, so both isType checks return false until
     * updateDeviceType has run.
     */
    private var deviceType = 0
    private val typeOther = 1
    private val typeFallback = 2
    private val typeAirVibe = 3

    fun isOnline(): Boolean = appliance!!.isDdpState3

    fun isLocked(): Boolean = appliance!!.isPm25Type

    fun isPowerOn(): Boolean {
        return appliance!!.isDdpState2
    }

    fun isAutoMode(): Boolean {
        return !appliance!!.isManualMode
    }

    open fun detach() {
        appliance = null
    }

    protected fun attachAppliance(appliance: ControlContract?) {
        this.appliance = appliance
    }

    fun setName(name: String?) {
        appliance!!.setLanguage(name)
    }

    fun setDescription(description: String?) {
        appliance!!.setRoutingMode(description)
    }

    /**
     * Only the two exact, case-sensitive strings are matched; any other command, including an
     * unknown one, goes to setFanSpeedLevel with the same value, e.g. applyCommand("speed", 2)
     * sets fan speed level 2.
     */
    fun applyCommand(command: String, value: Int) {
        if ("pm25lvl" == command) {
            appliance!!.setPm25Level(value)
        } else if ("co2lvl" == command) {
            appliance!!.setCo2Level(value)
        } else {
            appliance!!.setFanSpeedLevel(value)
        }
    }

    fun getSpeed(): Int {
        return appliance!!.fanSpeedLevel
    }

    fun getDeviceName(): String? {
        return appliance!!.name
    }

    fun getProductName(): String? {
        val applianceName = appliance!!.manualUrl
        // Prefers the appliance's manual page. Otherwise it uses the registered philips brand's
        // support page, or null when no such brand exists.
        if (null != applianceName) {
            return applianceName
        }
        val brand: BrandBean? = App.instance.getBrand("philips")
        return if (null != brand) brand.supportUrl else null
    }

    fun getChildLock(): Int {
        return appliance!!.co2Level
    }

    fun getVersion(): String? {
        return appliance!!.swVersion
    }

    fun getTimerMinutes(): Int {
        return appliance!!.pm25Level
    }

    fun getFilterHours(): Int {
        return appliance!!.preferredMenuRes
    }

    fun getSupportEmail(): String? {
        // Returns null when no "philips" brand is registered; the same lookup and null rule apply
        // to getSupportPhone.
        val brand: BrandBean? = App.instance.getBrand("philips")
        return if (brand != null) brand.privacyPolicyUrl else null
    }

    fun getSupportPhone(): String? {
        val brand: BrandBean? = App.instance.getBrand("philips")
        return if (brand != null) brand.termsUrl else null
    }

    fun getWifiSsid(): String? {
        return appliance!!.firmwareVersion
    }

    fun getFirmwareLevel(): Int {
        // The result is whatever Int DeviceDisplayHelper.getLanguageNameRes maps this language
        // string to, so a null language is passed on unchanged.
        val language: String? = appliance!!.language
        return DeviceDisplayHelper.getLanguageNameRes(language)
    }

    fun isTypeAirVibe(): Boolean = typeAirVibe == deviceType

    fun isTypeFallback(): Boolean = typeFallback == deviceType

    // AirVibe location wins; an empty or AC4373 model falls back.
    protected fun updateDeviceType() {
        val air = appliance
        // This local holds the appliance's model string and shadows the Int field, which is why
        // the assignment below goes through this.deviceType. Example: location "Home" with an
        // empty model gives typeFallback, while location "AirVibe" gives typeAirVibe whatever the
        // model is.
        val deviceType = air!!.deviceType
        this.deviceType = if ("AirVibe" == air.location) {
            typeAirVibe
        } else if (TextUtils.isEmpty(deviceType) || "AC4373" == deviceType) {
            typeFallback
        } else {
            typeOther
        }
    }

    fun connectIfNeeded() {
        // Unpaired appliances return without any notify; paired ones delegate to the subclass's
        // sendNotify.
        if (!appliance!!.isPaired) {
            return
        }
        sendNotify()
    }

    fun isReachable(): Boolean {
        return appliance!!.isCloudConnected
    }

    fun isReady(): Boolean {
        return appliance!!.isPaired
    }

    fun isLocked2(): Boolean {
        return appliance!!.isChildLockOn
    }

    abstract fun getApplianceId(): String?
    abstract fun getDiagnosticsTitle(): String
    abstract fun checkPortReady(): Boolean
    /**
     * The optional capabilities default to false and are enabled only where a subclass overrides
     * them.
     */
    open fun supportsDiagnostics(): Boolean {
        return false
    }

    open fun supportsFeedback(): Boolean {
        return false
    }

    abstract fun buildFeedback(): String
    abstract fun sendNotify()
    abstract fun hasCommandPort(): Boolean
    abstract fun subscribe()
    abstract fun unsubscribe()
    abstract fun renameDevice(name: String)
    abstract fun isSupportedModel(): Boolean
    /**
     * Callback set through which subclasses report port and connection events; every method takes
     * a flag or nothing, so callers learn no more than the event itself.
     */
    interface StateListener {
        fun onDeviceOffline(offline: Boolean)
        fun onConnectionChanged(connected: Boolean)
        fun onPortReady()
        fun onPortError()
    }
}
