/*
 * Walks the user through turning on Bluetooth, location and app permissions, then connects to a
 * device through FennoBexManager and stores it as a new DeviceBean. onAttach gets the manager and
 * database and registers a receiver for Bluetooth and location changes. onStart and those
 * broadcasts call updateVisibility, which shows the guide buttons and enables Next. Next flips the
 * ViewFlipper to its connecting page and starts the connection.
 * DeviceConnectListener.onDeviceReady then saves the device, broadcasts its id and finishes the
 * host activity. The brand and model come from setDeviceInfo or the saved state, and most methods
 * dereference them with !!.
 */
package app.fragments

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.ViewCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.activity.DevicesEditActivity
import com.galrilor.airindex.bean.BrandBean
import com.galrilor.airindex.bean.DeviceBean
import com.galrilor.airindex.bean.DeviceModelBean
import com.galrilor.airindex.philips.FennoBexManager

import app.db.AirDatabase
import app.fennobex.BaseFennoBexDevice
import app.util2.ViewUtils
import ads.AppEvents

class FennoBexConnectFragment : BaseFragment(), View.OnClickListener {
    private var brand: BrandBean? = null
    private var deviceModel: DeviceModelBean? = null
    private var activity: DevicesEditActivity? = null
    private var deviceStore: AirDatabase? = null
    private var philipsManager: FennoBexManager? = null
    private var connectListener: DeviceConnectListener? = null
    private var flipper: ViewFlipper? = null
    private var iconView: ImageView? = null
    private var hintView: TextView? = null
    private var bluetoothButton: View? = null
    private var locationButton: View? = null
    private var permissionsButton: View? = null
    private var nextButton: AppCompatButton? = null
    private var slideInRight: Animation? = null
    private var slideOutLeft: Animation? = null
    private var slideInLeft: Animation? = null
    private var slideOutRight: Animation? = null
    private var stateReceiver: LocationStateReceiver? = null

    /**
     * Builds the record from the current brand and model plus the ids reported by the connection,
     * with type fixed at 3 and idfv taken from the app's API token. After saving, it records the
     * setup event, broadcasts the new device id and finishes the host. deviceModel and activity
     * must still be set.
     */
    private fun addDevice(deviceId: String, modelId: String) {
        val device = DeviceBean()
        device.applyBrand(brand)
        device.deviceId = deviceId
        device.name = deviceModel!!.name
        device.type = 3
        device.modelNumber = deviceModel!!.model
        device.modelId = modelId
        device.idfv = App.getInstance().apiToken
        // Copied from brandName only after applyBrand has been called on this device.
        device.displayBrandModel = device.brandName
        deviceStore!!.saveDevice(device)
        // record event
        AppEvents.trackFennobexSetupDone()
        // new device is added
        val intent = Intent("com.galrilor.airindex.FENNOBEX_ADDED")
        intent.putExtra("deviceId", device.deviceId)
        requireContext().sendBroadcast(intent)
        // Finishing the host ends this flow, and the fragment will then be detached.
        activity!!.finish()
    }

    /**
     * Below API 23, and for the "FennoBex" model, this returns true without checking Bluetooth,
     * location or permissions.
     */
    private fun canContinue(): Boolean {
        // "FennoBex" doesn't need permissions
        // only API 23 and higher needs permissions
        if ("FennoBex" == deviceModel!!.model
            || Build.VERSION.SDK_INT < Build.VERSION_CODES.M
        ) return true
        // Otherwise all three checks must pass. Note that updateVisibility disables Next whenever
        // Bluetooth is off, even for the exempt model.
        return philipsManager!!.isBluetoothEnabled
                && isLocationEnabled && ViewUtils.hasRequiredPermissions(context)
    }

    /**
     * Loads the four slide animations used by showNextPage and showPreviousPage. It runs from
     * onViewCreated, so page flips before then would use no animation.
     */
    private fun initAnimations() {
        slideInRight =
            AnimationUtils.loadAnimation(activity!!.applicationContext, R.anim.slide_in_right)
        slideOutLeft =
            AnimationUtils.loadAnimation(activity!!.applicationContext, R.anim.slide_out_left)
        slideInLeft =
            AnimationUtils.loadAnimation(activity!!.applicationContext, R.anim.slide_in_left)
        slideOutRight =
            AnimationUtils.loadAnimation(activity!!.applicationContext, R.anim.slide_out_right)
    }

    /**
     * Reads the secure "location_mode" setting, and any non-zero value counts as enabled. If the
     * setting is not found, the result stays false.
     */
    private val isLocationEnabled: Boolean
        get() {
            var enabled = false

            try {
                enabled =
                    Settings.Secure.getInt(requireActivity().contentResolver, "location_mode") != 0
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
            }

            return enabled
        }

    /**
     * Dispatches the four guide and Next buttons. The guide buttons only open system screens. The
     * result is picked up later by onStart or by the state receiver, not returned here.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.fennobex_connect_guide_bluetooth_btn -> {
                // Started with startActivity, not for a result, so the Bluetooth state broadcast
                // is what refreshes the buttons.
                val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                activity!!.startActivity(intent)
            }
            R.id.fennobex_connect_guide_location_btn -> openSettingsAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            R.id.fennobex_connect_guide_permissions_btn -> openAppSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // Next flips to the connecting page before connecting, so goBack sees child index 1
            // while a connection is in progress.
            R.id.fennobex_connect_next_btn -> if (canContinue()) {
                showNextPage()
                startConnecting()
            }
        }
    }

    /**
     * Targets this app's own details page through a "package" URI built from the application id.
     */
    private fun openAppSettings(action: String) {
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = action
        val uri = Uri.fromParts("package", "com.galrilor.airindex", null)
        intent.data = uri
        startActivity(intent)
    }

    /**
     * Starts the settings screen only if some activity can handle the action; otherwise the click
     * does nothing.
     */
    private fun openSettingsAction(action: String) {
        val intent = Intent(action)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (intent.resolveActivity(requireActivity().packageManager) != null) startActivity(intent)
    }

    /**
     * Returns early if a receiver is already registered, so repeated attaches do not register
     * twice. unregisterStateReceiver removes it in onDetach.
     */
    private fun registerStateReceiver(context: Context?) {
        if (stateReceiver != null) return
        stateReceiver = LocationStateReceiver()
        val filter = IntentFilter()
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        requireContext().registerReceiver(stateReceiver, filter)
    }

    override fun getScreenName() =
        "FennoBexConnectFragment"

    /**
     * Creates the listener and gets the manager before any connect call can use them. The host
     * must be a DevicesEditActivity, or the cast throws.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        connectListener = DeviceConnectListener()
        philipsManager = FennoBexManager.getInstance(App.getInstance())
        activity = getActivity() as DevicesEditActivity?
        deviceStore =
            AirDatabase.getInstance(context.applicationContext)
        registerStateReceiver(context)
    }

    /**
     * On recreation, brand and model are restored under the same keys that onSaveInstanceState
     * writes. On a first creation they must come from setDeviceInfo.
     */
    override fun onCreate(savedIS: Bundle?) {
        super.onCreate(savedIS)
        if (savedIS != null) {
            brand = savedIS.getParcelable("object")
            deviceModel = savedIS.getParcelable("model")
        }
    }

    /**
     * The flipper is inflated and its child views looked up only once. The cached view is returned
     * on later calls until onDetach clears it.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedIS: Bundle?
    ): View? {
        if (flipper == null) {
            flipper = inflater.inflate(R.layout.fragment_fennobex_connect, container, false) as ViewFlipper
            hintView = flipper!!.findViewById<View>(R.id.fennobex_connect_hint_id) as TextView
            iconView = flipper!!.findViewById<View>(R.id.fennobex_connect_icon_id) as ImageView
            bluetoothButton = flipper!!.findViewById(R.id.fennobex_connect_guide_bluetooth_btn)
            locationButton = flipper!!.findViewById(R.id.fennobex_connect_guide_location_btn)
            permissionsButton = flipper!!.findViewById(R.id.fennobex_connect_guide_permissions_btn)
            nextButton = flipper!!.findViewById<View>(R.id.fennobex_connect_next_btn) as AppCompatButton
            // set button state selector
            val csl = resources.getColorStateList(R.color.btn_blue_selector)
            ViewCompat.setBackgroundTintList(nextButton!!, csl)
        }
        return flipper
    }

    /**
     * Unregisters the receiver and stops the manager before clearing the references. A late
     * onDeviceReady then finds philipsManager null and returns.
     */
    override fun onDetach() {
        super.onDetach()
        unregisterStateReceiver(context)
        philipsManager!!.stop()
        bluetoothButton!!.setOnClickListener(null)
        locationButton!!.setOnClickListener(null)
        nextButton!!.setOnClickListener(null)
        activity = null
        deviceStore = null
        philipsManager = null
        connectListener = null
        flipper = null
        iconView = null
        hintView = null
    }

    /**
     * Restores the screen title when a hidden fragment is shown again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) activity!!.setTitle(R.string.connect_device)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("object", brand)
        outState.putParcelable("model", deviceModel)
    }

    /**
     * Refreshes the buttons on every start, including on return from the settings screens that the
     * guide buttons open.
     */
    override fun onStart() {
        super.onStart()
        activity!!.setTitle(R.string.connect_device)
        updateVisibility()
    }

    /**
     * Wires all four buttons to onClick and loads the page animations once the cached view exists.
     */
    override fun onViewCreated(view: View, savedIS: Bundle?) {
        bluetoothButton!!.setOnClickListener(this)
        locationButton!!.setOnClickListener(this)
        nextButton!!.setOnClickListener(this)
        permissionsButton!!.setOnClickListener(this)
        initAnimations()
    }

    /**
     * Must be called before the fragment reaches canContinue, startConnecting or addDevice,
     * because they dereference deviceModel with !!.
     */
    fun setDeviceInfo(brand: BrandBean?, deviceModel: DeviceModelBean?) {
        this.brand = brand
        this.deviceModel = deviceModel
    }

    /**
     * Slides forward from the guide page (child 0) to the connecting page (child 1).
     */
    private fun showNextPage() {
        flipper!!.inAnimation = slideInRight
        flipper!!.outAnimation = slideOutLeft
        flipper!!.showNext()
    }

    /**
     * Slides back to the guide page with the mirrored animations.
     */
    private fun showPreviousPage() {
        flipper!!.inAnimation = slideInLeft
        flipper!!.outAnimation = slideOutRight
        flipper!!.showPrevious()
    }

    /**
     * Switches the icon and hint to the searching state, then asks the manager to connect by model
     * string. The listener receives the callbacks.
     */
    private fun startConnecting() {
        // show icon and text
        iconView!!.setImageDrawable(
            VectorDrawableCompat.create(
                resources,
                R.drawable.bluetooth_searching,
                activity!!.theme
            )
        )
        hintView!!.setText(R.string.FennoBex_AddStatusConnecting)
        philipsManager!!.connect(deviceModel!!.model, null, connectListener)
    }


    private fun unregisterStateReceiver(context: Context?) {
        if (stateReceiver == null) return
        requireContext().unregisterReceiver(stateReceiver)
        stateReceiver = null
    }

    /**
     * Example: on API 26 with Bluetooth on, location off and permissions granted, a model other
     * than "FennoBex" shows the location button and disables Next. The "FennoBex" model shows the
     * same button but keeps Next enabled. Bluetooth off disables Next for every model.
     */
    private fun updateVisibility() {
        var enable = true
        // bluetooth & location
        if (philipsManager!!.isBluetoothEnabled) {
            bluetoothButton!!.visibility = View.GONE
        } else {
            enable = false
            bluetoothButton!!.visibility = View.VISIBLE
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLocationEnabled) {
            if ("FennoBex" != deviceModel?.model) enable = false
            locationButton!!.visibility = View.VISIBLE
        } else {
            locationButton!!.visibility = View.GONE
        }
        // permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !ViewUtils.hasRequiredPermissions(context)) {
            if ("FennoBex" != deviceModel?.model) enable = false
            permissionsButton!!.visibility = View.VISIBLE
        } else {
            permissionsButton!!.visibility = View.GONE
        }
        // Next stays disabled while any guide button the model needs is visible.
        nextButton!!.isEnabled = enable
    }

    /**
     * Returns true when it consumed the back press. On the connecting page it stops the manager
     * and flips back. On the guide page it returns false so the caller handles back.
     */
    fun goBack(): Boolean {
        return if (flipper!!.displayedChild == 1) {
            philipsManager?.stop()
            showPreviousPage()
            true
        } else false
    }

    /**
     * Receives manager callbacks. Readiness completes setup, and state changes refresh the guide
     * buttons.
     */
    private inner class DeviceConnectListener : FennoBexManager.ManagerListener {
        override fun onDeviceReady(fennobex: BaseFennoBexDevice, deviceId: String) {
            // addDevice finishes the activity, so scanning is stopped first. A callback arriving
            // after onDetach has cleared the manager is ignored.
            if (philipsManager == null) return
            philipsManager!!.stop()
            addDevice(deviceId, fennobex.modelId.toString())
        }

        override fun onStateChanged(enabled: Boolean) {
            updateVisibility()
        }

        /**
         * A failed connection changes nothing, so the connecting page stays shown until goBack.
         */
        override fun onConnectFailed() {
        }
    }

    /**
     * Both registered actions lead to the same refresh of the guide buttons and the Next state.
     */
    private inner class LocationStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (LocationManager.PROVIDERS_CHANGED_ACTION == action
                || BluetoothAdapter.ACTION_STATE_CHANGED == action
            ) updateVisibility()
        }
    }
}
