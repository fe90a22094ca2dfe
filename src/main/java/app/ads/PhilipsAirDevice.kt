/*
 * Resolves a device id through the DeviceManager singleton into an ApplianceControl, attaches it
 * to the base class and, only for a paired appliance, prepares a Notifier, a NotifyTopic and a
 * "Push"-tagged NotifyRequest for notify and subscribe messaging. notifyCallback receives the
 * results and events of that messaging, re-sending a notify on relation or value changes and
 * turning connect, disconnect and tag updates into onConnectionChanged calls. Port probes register
 * the shared PortReadyListener when a port has no properties yet, and the listener removes itself
 * and reports to stateListener once the port is populated. detach() unregisters the listener from
 * all three ports and clears every reference, after which most methods throw.
 */
package app.ads

import android.text.TextUtils
import app.cloud.CloudSession
import app.db.AirDatabase
import app.notify.NotifyRequest
import app.notify.NotifyTopic
import app.notify.Notifier
import app.philips.control.ApplianceControl
import app.philips.devicedisplay.DeviceDisplayHelper
import app.util2.ViewUtils
import appliance2.DeviceManager
import appliance2.NoOpApplianceListener
import com.galrilor.airindex.App
import com.philips.cdp.dicommclient.port.common.DevicePort
import com.philips.cdp.dicommclient.port.common.DevicePortProperties
import com.philips.cdp.dicommclient.request.Error
import io.bravotia.philips.port.AirPort
import io.bravotia.philips.port.SensorPort
import port.Command
import port.PortListener
import java.util.TimeZone

/**
 * Binds one cloud-managed ApplianceControl to notify and subscribe messaging, and reports port and
 * connection events to stateListener.
 */
class PhilipsAirDevice(deviceId: String, private var stateListener: AirDeviceBase.StateListener?) : AirDeviceBase() {
    private var cloudManager: DeviceManager? = DeviceManager.getInstance()
    private var airAppliance: ApplianceControl? = null
    private var notifier: Notifier? = null
    private var notifyTopic: NotifyTopic? = null
    private var notifyRequest: NotifyRequest? = null
    /**
     * Tag list passed with every notify; the same "Push" literal is what onTagsUpdated looks for.
     */
    private val notifyTags = arrayOf("Push")
    private val portListener = PortReadyListener()
    /**
     * One object serves as both callbacks of send and as the subscribe and unsubscribe callback,
     * so every messaging result and event lands here.
     */
    private val notifyCallback: NoOpApplianceListener = object : NoOpApplianceListener() {
        override fun onRelationChanged(relation: String) {
            sendNotify()
        }

        override fun onValueChanged(value: Int) {
            sendNotify()
        }

        override fun onDisconnected() {
            // stateListener is nulled by detach(), so each report checks it first and a late event
            // is simply dropped.
            if (null != stateListener) {
                stateListener!!.onConnectionChanged(false)
            }
        }

        override fun onConnected() {
            if (null != stateListener) {
                stateListener!!.onConnectionChanged(true)
            }
        }

        override fun onTagsUpdated(tags: Collection<String>?) {
            // The connection counts as up only when the tags contain "Push", compared ignoring
            // case; e.g. ["alerts", "push"] reports true, while null or ["alerts"] reports false.
            if (tags != null) {
                for (tag in tags) {
                    if ("Push".equals(tag, ignoreCase = true)) {
                        if (null != stateListener) {
                            stateListener!!.onConnectionChanged(true)
                        }
                        return
                    }
                }
            }
            if (null != stateListener) {
                stateListener!!.onConnectionChanged(false)
            }
        }
    }

    init {
        // The cast throws if the id does not resolve to a ApplianceControl.
        airAppliance = cloudManager!!.getDeviceById(deviceId) as ApplianceControl
        attachAppliance(airAppliance)
        // updateDeviceType reads the base appliance, so it has to follow attachAppliance.
        updateDeviceType()
        // Unpaired appliances leave notifier, notifyTopic and notifyRequest null, which turns
        // sendNotify, subscribe and unsubscribe into no-ops for them.
        if ((airAppliance)!!.isPaired) {
            notifier = cloudManager!!.controller.getNotifier()
            val eui64 = appliance!!.eui64
            // The topic is keyed by the appliance's eui64 and location under the fixed "cpp"
            // prefix.
            notifyTopic = NotifyTopic("cpp", eui64, appliance!!.location, null)
            notifyRequest = NotifyRequest(null, notifyTopic, "notify")
            notifyRequest!!.addTag("Push")
        }
    }

    override fun checkPortReady(): Boolean {
        // Returns true only when the status port already has properties. If the port exists but is
        // still empty, the listener is registered so PortReadyListener reports later, and false is
        // returned; a missing status port gives false with no listener.
        val airPort = (airAppliance)!!.statusPort
        return if (null == airPort) {
            false
        } else if (null != airPort.getPortProperties()) {
            true
        } else {
            airPort.addPortListener(portListener)
            false
        }
    }

    override fun sendNotify() {
        if (null != notifier) {
            notifier!!.send("NOTIFY", notifyTags, notifyTopic, notifyCallback, notifyCallback)
        }
    }

    override fun detach() {
        // The base appliance is cleared first, but airAppliance is still set here, so the three
        // removePortListener calls can run before it is nulled.
        super.detach()
        (airAppliance)!!.getAirPort().removePortListener(portListener)
        (airAppliance)!!.getDevicePort().removePortListener(portListener)
        (airAppliance)!!.statusPort?.removePortListener(portListener)
        airAppliance = null
        cloudManager = null
        notifier = null
        notifyTopic = null
        notifyRequest = null
        stateListener = null
    }

    override fun renameDevice(name: String) {
        val port = (airAppliance)!!.getDevicePort()
        // The listener is attached before setName so that a later DevicePort update carrying
        // properties reaches applyDeviceProperties, which stores the name and re-adds the device.
        port.addPortListener(portListener)
        port.setName(name)
    }

    override fun subscribe() {
        if (null != notifier) {
            // notifyRequest is non-null whenever notifier is, since init sets both together for
            // paired appliances.
            notifier!!.subscribe(notifyRequest!!, notifyCallback)
        }
    }

    override fun unsubscribe() {
        if (null != notifier) {
            notifier!!.unsubscribe(notifyRequest!!, notifyCallback)
        }
    }

    override fun getApplianceId(): String? {
        return (airAppliance)!!.macAddress
    }

    override fun buildFeedback(): String {
        // Builds a plain-text report of app, backend and appliance details with a trailing prompt
        // for the user's text. Null values such as a missing user are appended as the literal text
        // "null", and the location line is left out when no last location is known.
        val app: App = App.instance
        val location = app.lastLocation
        val user = app.secondaryConfig
        val baseUrl = app.backendUrl
        var regionCode = app.getRegionCode()
        // A "UK" region is reported as "ROW", so a backend URL B gives the line "Backend: B-ROW".
        if ("UK" == regionCode) {
            regionCode = "ROW"
        }
        val sb = StringBuilder("App: \n")
            .append("Name: Breeze Monitor \n")
            .append("App Version: 4.7.4 \n")
            .append("Mobile Platform: ").append(ViewUtils.platformName()).append(" \n")
        if (null != location) {
            sb.append("Location: ").append(location.latitude).append(", ").append(location.longitude).append(" \n")
        }
        sb.append("Time Zone: ").append(TimeZone.getDefault().id).append(" \n")
            .append("Region: ").append(app.deviceUuid).append(" \n")
            .append("Backend: ").append(baseUrl).append("-").append(regionCode).append(" \n")
            .append("D = ").append(app.apiToken).append(" \n")
            .append("U = ").append(if (user == null) null else user.userId).append(" \n")
            .append("App EUI64: ").append(DeviceManager.getInstance().controllerId).append(" \n\n")
        // After detach() airAppliance is null, so only the app section is written and no exception
        // is thrown.
        if (null != airAppliance) {
            sb.append("Appliance: \n")
                .append("Appliance Name: ").append(airAppliance!!.name).append(" \n")
                .append("EUI64: ").append(airAppliance!!.eui64).append(" \n")
                .append("Paired: ").append(airAppliance!!.isPaired).append(" \n")
                .append("Firmware Version: ").append(airAppliance!!.firmwareVersion).append(" \n")
                .append("Device Version: ").append(airAppliance!!.swVersion).append(" \n")
                .append("Model: ").append(airAppliance!!.modelNumber).append(" - ").append(airAppliance!!.deviceType).append(" - ").append(airAppliance!!.modelId).append(" \n")
        }
        sb.append("############################\n")
            .append("Enter your feedback here")
        return sb.toString()
    }

    override fun getDiagnosticsTitle(): String {
        val deviceType = (airAppliance)!!.deviceType
        val name: String
        // AC4373-family types get a fixed title; otherwise the model id is used, or the device
        // type when the model id is empty, e.g. an empty model id with type "X100" gives "X100
        // diagnostics".
        name = if (ViewUtils.isAc4373Model(deviceType)) {
            "AC4373/75 diagnostics"
        } else {
            String.format("%s diagnostics", if (TextUtils.isEmpty((airAppliance)!!.modelId)) deviceType else (airAppliance!!.modelId))
        }
        return name
    }

    override fun hasCommandPort(): Boolean {
        val port = (airAppliance)!!.getAirPort()
        // port!! throws when the appliance has no air port; an empty port gets the listener and
        // returns false, as in checkPortReady.
        return if (null != port!!.getPortProperties()) {
            true
        } else {
            port.addPortListener(portListener)
            false
        }
    }

    override fun isSupportedModel(): Boolean {
        val productName = (airAppliance)!!.deviceType
        // False for an empty type and for any type DeviceDisplayHelper treats as an AC4370 model.
        return !TextUtils.isEmpty(productName) && !DeviceDisplayHelper.isAc4370Model(productName)
    }

    /**
     * A single instance is shared by all port probes; each branch removes it only once its
     * condition holds, so it stays registered through empty updates.
     */
    private inner class PortReadyListener : PortListener<Command<*>> {
        override fun onPortUpdate(port: Command<*>) {
            if (port is AirPort) {
                // An AirPort update that carries properties unregisters the listener and is
                // reported through stateListener.onPortError.
                if (null != port.getPortProperties()) {
                    port.removePortListener(this)
                    if (null != stateListener) {
                        stateListener!!.onPortError()
                    }
                }
            } else if (port is SensorPort) {
                // A SensorPort counts as ready once the appliance reports at least one sensor;
                // with zero sensors the listener stays attached.
                if (airAppliance!!.sensorCount > 0) {
                    port.removePortListener(this)
                    if (null != stateListener) {
                        stateListener!!.onPortReady()
                    }
                }
            } else if (port is DevicePort) {
                val properties: DevicePortProperties? = port.getPortProperties()
                // An update without properties is ignored and the listener stays registered for
                // the next one.
                if (null == properties) {
                    return
                }
                port.removePortListener(this)
                applyDeviceProperties(properties)
            }
        }

        override fun onPortError(port: Command<*>, error: Error, errorMessage: String?) {
            // Only DevicePort errors are handled, reported as onDeviceOffline(false), while a
            // successful property update ends in onDeviceOffline(true).
            if (port is DevicePort) {
                port.removePortListener(this)
                if (null != stateListener) {
                    stateListener!!.onDeviceOffline(false)
                }
            }
        }

        private fun applyDeviceProperties(properties: DevicePortProperties) {
            // Order of steps: the database name is updated by eui64, then the network node name,
            // then the device is re-added to the manager and an update event is sent.
            val name = properties.name
            AirDatabase.getInstance(App.instance).updateDeviceName(name, airAppliance!!.eui64)
            airAppliance!!.networkNode.deviceName = name
            cloudManager!!.addDevice(airAppliance)
            sendUpdateEvent()
            if (null != stateListener) {
                stateListener!!.onDeviceOffline(true)
            }
        }
    }

    private fun sendUpdateEvent() {
        // With no CloudSession nothing is sent; airAppliance is read by safe call, so after
        // detach() a null eui64 is passed.
        val session: CloudSession? = CloudSession.getInstance()
        session?.updateAlexaStatus(airAppliance?.eui64, "UPDATE")
    }
}
