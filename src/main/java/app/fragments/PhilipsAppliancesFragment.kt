/*
 * Lists nearby air purifiers that have not been added yet, and lets the user add one. The list
 * merges devices found by the local DeviceManager controller with appliances reported by the
 * ApplianceManager. onAttach wires up the shared managers, the cloud session and a Wi‑Fi receiver;
 * onResume rebuilds the shared appliances list, binds the adapter and attaches one
 * DiscoveryListener to both managers, and onPause detaches it. Discovery callbacks add to that
 * same list and post msgRefresh to UiHandler, which redraws the adapter and footer. Tapping an
 * item either saves a local device directly or logs in and binds the appliance to the cloud
 * account, and the connect button and QR menu start activities whose results finish the host
 * activity.
 */
package app.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.activity.DevicesEditActivity
import com.galrilor.airindex.activity.PhilipsConnectActivity
import com.galrilor.airindex.bean.BrandBean
import com.galrilor.airindex.bean.DeviceBean
import com.galrilor.airindex.qrcode.QRCodeScanActivity
import com.galrilor.airindex.philips.PhilipsServiceManager
import com.galrilor.airindex.widget.ToastHelper
import app.adapter.DeviceAdapter
import app.adapter.SimpleRecyclerAdapter
import app.ralreno.DimenSpaceDecoration
import app.util2.Log2
import app.util2.ViewUtils
import app.db.AirDatabase
import app.ads.DeviceLinkHandler
import ads.AppEvents
import app.cloud.ApplianceManager
import app.cloud.CloudCallback
import app.cloud.CloudDevice
import app.cloud.CloudSession
import appliance.AbstractDevice
import appliance.BaseAppliance
import appliance.Device
import appliance2.DeviceManager
import app.discovery.ApplianceDiscoveryListener
import com.philips.cdp.dicommclient.appliance.DICommAppliance
import io.bravotia.philips.model.PhilipsUser

/**
 * Serves as the click listener both for list items (onItemClick) and for the connect button
 * (onClick).
 */
class PhilipsAppliancesFragment : BaseFragment(), SimpleRecyclerAdapter.OnItemClickListener, View.OnClickListener {
    /**
     * Set by casting the host in onAttach, so the fragment must be hosted by a
     * DevicesEditActivity.
     */
    private var activity: DevicesEditActivity? = null
    private var handler: UiHandler? = null
    private var deviceManager: AirDatabase? = null
    /**
     * Created in onAttach and handed to DeviceAdapter as its backing list, so every add or clear
     * here followed by notifyDataSetChanged is what the screen shows; it is nulled in onDetach.
     */
    private var appliances: ArrayList<Device>?=null
    /**
     * brandBean and deviceType come from setBrandAndType, or from the saved state after
     * recreation, and are passed on to PhilipsConnectActivity and saveDevice.
     */
    private var brandBean: BrandBean? = null
    private var deviceType: String? = null

    //Manager
    private var controller: DeviceManager? = null
    /**
     * A single instance is registered with both managers; it is created in onViewCreated, which
     * runs before onResume registers it.
     */
    private var discoveryListener: DiscoveryListener? = null
    private var philipsManager: ApplianceManager? = null
    private var philipsAccount: CloudSession? = null
    private var pairer: DeviceLinkHandler? = null

    private var rootView : View? = null
    private var connectButton: AppCompatButton?=null
    private var footerText: TextView?=null
    private var recyclerView: RecyclerView?=null
    private var layoutManager: LinearLayoutManager?=null
    private var adapter: DeviceAdapter?=null
    private var itemDecoration: DimenSpaceDecoration?=null

    private var wifiReceiver: WifiStateReceiver?=null

    private val qrUrlFormat = "https://help.example/app/philips/where_is_qrcode/index.html?lang=%s"

    override fun getScreenName(): String {
        return "PhilipsAppliancesFragment"
    }

    /**
     * Call before the fragment is shown; onSaveInstanceState keeps both values across recreation.
     */
    fun setBrandAndType(brand: BrandBean?, type: String?){
        brandBean = brand
        deviceType = type
    }

    /**
     * Unsupported items and devices already stored in AirDatabase are ignored. An AbstractDevice
     * is saved locally and the activity finishes right away; any other Device must be a
     * BaseAppliance and goes through the asynchronous cloud binding instead.
     */
    override fun onItemClick(view: View, position: Int) {
        val device = adapter!!.getItem(position) as Device
        if(!device.isSupported) return

        val manager = deviceManager!!
        if(!manager.hasDevice(device.applianceId)){
            AppEvents.trackPhilipsAddDiscovered(device.deviceType)
            if(device is AbstractDevice){
                addDiscoveredDevice(device)
                activity!!.finish()
            }
            else{
                selectAppliance(device as BaseAppliance)
            }
        }
    }

    /**
     * Binds the appliance to the cloud account using its id, product type and port, plus the app's
     * platform and push registration id. On success it records the returned CloudDevice in
     * philipsManager, broadcasts BELDERIX_ADDED with the cloud deviceId, closes the loading dialog
     * that selectAppliance opened and finishes the activity.
     */
    private fun registerDevice(appliance: BaseAppliance){
        val app = App.getInstance()
        philipsAccount!!.bindDevice(appliance.applianceId,
            appliance.productType,
            appliance.port,
            app.getPlatform(),
            app.getPushRegistrationId(), object : CloudCallback<CloudDevice>() {
                // On failure the dialog is closed and the message is shown, while the fragment
                // stays open so the user can pick again.
                override fun onFailure(msg: String) {
                    activity!!.dismissLoadingDialog()
                    ToastHelper.toast(msg, 1)
                }

                override fun onSuccess(info: CloudDevice) {
                    philipsManager!!.addDevice(info)
                    AppEvents.trackPhilipsAddDiscovered(info.type)
                    val intent = Intent("com.galrilor.airindex.BELDERIX_ADDED")
                    intent.putExtra("deviceId", info.deviceId)
                    context!!.sendBroadcast(intent)
                    activity!!.dismissLoadingDialog()
                    activity!!.finish()
                }
            })
    }

    /**
     * The device is first unpaired from the controller, then stored with the node's cppId as its
     * id and the node's SSID as its home SSID. The broadcast carries applianceId, while the stored
     * record uses cppId.
     */
    private fun addDiscoveredDevice(appliance: AbstractDevice){
        controller!!.unpairDevice(appliance)
        val node = appliance.getNetworkNode()
        saveDevice(requireContext(), brandBean, appliance, node.cppId, node.networkSsid)

        val intent = Intent("com.galrilor.airindex.DICOMM_ADDED")
        intent.putExtra("deviceId", appliance.applianceId)
        requireContext().sendBroadcast(intent)
    }

    /**
     * Opens the connect flow directly when already logged in, otherwise after a login under a
     * loading dialog; the result comes back to onActivityResult under requestConnect.
     */
    private fun connectPhilips(){
        if(philipsAccount!!.isLoggedIn){
            PhilipsConnectActivity.startForResult(this, requestConnect, brandBean, deviceType)
        }
        else{
            activity!!.showLoadingDialog()
            philipsAccount!!.login(object : CloudCallback<PhilipsUser>() {
                override fun onFailure(msg: String) {
                    activity!!.dismissLoadingDialog()
                    ToastHelper.toast(msg, 1)
                }
                override fun onSuccess(phUser: PhilipsUser) {
                    activity!!.dismissLoadingDialog()
                    PhilipsConnectActivity.startForResult(this@PhilipsAppliancesFragment, requestConnect, brandBean, deviceType)
                }
            })
        }
    }

    /**
     * The loading dialog is shown before either branch, and registerDevice's callbacks close it; a
     * failed login closes it here instead.
     */
    private fun selectAppliance(appliance: BaseAppliance) {
        activity!!.showLoadingDialog()
        if(philipsAccount!!.isLoggedIn){
            registerDevice(appliance)
        }
        else{
            philipsAccount!!.login(object : CloudCallback<PhilipsUser>() {
                override fun onFailure(msg: String) {
                    activity!!.dismissLoadingDialog()
                    ToastHelper.toast(msg, 1)
                }
                override fun onSuccess(user: PhilipsUser) {
                    registerDevice(appliance)
                }
            })
        }
    }

    /**
     * Cancelled results are ignored. Any other result from the connect flow finishes the activity.
     * A QR result passes the scanned "text" extra to DeviceLinkHandler, and PairingListener closes
     * the dialog opened here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if(Activity.RESULT_CANCELED != resultCode){
            if(requestConnect == requestCode){
                activity!!.finish()
            }
            else if(requestQrScan == requestCode){
                activity!!.showLoadingDialog()
                // Created on the first scan result and reused for later scans until onDetach
                // releases it.
                if(pairer == null){
                    pairer = DeviceLinkHandler(context, PairingListener())
                }
                val code = intent!!.getStringExtra("text")
                pairer!!.handleDeepLink(code)
            }
        }
    }

    /**
     * Runs before onCreate, so the managers, the handler and the list exist before any view or
     * discovery code touches them; the receiver registered here is unregistered in onDetach.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = getActivity() as DevicesEditActivity?
        deviceManager = AirDatabase.getInstance(context)
        appliances = ArrayList()
        // An existing handler is kept rather than replaced.
        if(handler == null) {
            handler = UiHandler()
        }

        initController()
        initPhilipsAccount()
        registerWifiReceiver()
    }

    override fun onClick(v: View) {
        // Only the connect button is handled; while the activity is in DA mode a toast is shown
        // instead of starting the flow.
        if(R.id.start_flow_connect_btn == v.getId()){
            if(activity!!.isDaMode){
                ToastHelper.toastShort(R.string.amap_da_disconnect)
            }
            else{
                connectPhilips()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Needed so onCreateOptionsMenu is called and the QR scan item appears.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
        // Restores the values that onSaveInstanceState wrote under "type" and "object".
        if(savedInstanceState != null){
            deviceType = savedInstanceState.getString("type")
            brandBean = savedInstanceState.getParcelable("object")
        }
    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_qrcode_scan, menu)
    }
    /**
     * The inflated view is cached in rootView, so the layout, layout manager and decoration are
     * set up once per attach; the adapter is attached later, in onResume.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if(rootView == null){
            rootView = inflater.inflate(R.layout.philips_appliances_layout, container, false)
            connectButton = rootView!!.findViewById(R.id.start_flow_connect_btn)
            footerText = rootView!!.findViewById(R.id.start_flow_footer)
            recyclerView = rootView!!.findViewById(R.id.philips_choose_list_id)
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            itemDecoration = DimenSpaceDecoration(context)

            recyclerView!!.setHasFixedSize(true)
            recyclerView!!.addItemDecoration(itemDecoration!!)
            recyclerView!!.setLayoutManager(layoutManager)
        }
        // Re-set on every call because onDetach clears it.
        connectButton!!.setOnClickListener(this)
        return rootView
    }

    override fun onDetach() {
        super.onDetach()
        if(handler != null){
            // Pending refresh, finish and pair-failed messages are dropped because their handling
            // dereferences the adapter or the activity, which are cleared below.
            handler!!.removeMessages(msgRefresh)
            handler!!.removeMessages(msgPairFailed)
            handler!!.removeMessages(msgFinish)
        }
        // Pairs with registerWifiReceiver in onAttach.
        requireContext().unregisterReceiver(wifiReceiver)
        connectButton!!.setOnClickListener(null)
        appliances!!.clear()
        recyclerView!!.removeItemDecoration(itemDecoration!!)
        layoutManager!!.removeAllViews()
        recyclerView!!.setAdapter(null)
        recyclerView!!.setLayoutManager(null)
        if(adapter != null) adapter!!.clear()
        pairer?.release()
        pairer = null
        controller = null
        discoveryListener= null
        itemDecoration = null
        rootView = null
        activity = null
        brandBean = null
        adapter = null
        connectButton = null
        recyclerView = null
        layoutManager = null
        appliances = null
        handler = null
        wifiReceiver = null
        deviceManager = null
        philipsAccount = null
    }
    /**
     * Builds the help page address from qrUrlFormat and the app's language tag, then opens the
     * scanner under requestQrScan.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(R.id.menu_qrcode_scan_id == item.getItemId()){
            val lang = App.getInstance().languageTag
            val url = String.format(qrUrlFormat, lang)
            QRCodeScanActivity.startForResult(this, requestQrScan, url)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Detaches the shared listener from both managers while the screen is not visible.
     */
    override fun onPause() {
        super.onPause()
        stopApplianceDiscovery()
        stopManagerDiscovery()
    }
    /**
     * The list is rebuilt before the adapter is created or notified, and listeners are attached
     * only after that, so discovery callbacks add to the fresh list. On the first resume the
     * adapter is created around appliances.
     */
    override fun onResume() {
        super.onResume()
        refreshAppliances()
        if(adapter == null){
            adapter = DeviceAdapter(appliances, context)
            adapter!!.setOnItemClickListener(this)
            recyclerView!!.setAdapter(adapter)
        }
        else{
            adapter!!.notifyDataSetChanged()
        }
        updateFooterText()
        startApplianceDiscovery()
        startManagerDiscovery()
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("type", deviceType)
        outState.putParcelable("object", brandBean)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if(discoveryListener == null){
            discoveryListener = DiscoveryListener()
        }
    }

    /**
     * Rebuilds the list from the controller devices that isUsable rejects and the cloud devices
     * not yet added. Example: 3 controller devices with one added and one unsupported give 1, and
     * 2 cloud devices with one added give 1, so the list has 2 entries and the footer shows 2.
     */
    private fun refreshAppliances() {
        val discoveredDevices = controller!!.getAllDevices()
        val cloudDevices = philipsManager!!.getDiscoveredDevices()
        if(appliances!!.isNotEmpty()){
            appliances!!.clear()
        }
        discoveredDevices.forEach { if(!isUsable(it)) appliances!!.add(it) }
        cloudDevices.forEach { if(!it.added) appliances!!.add(it) }
    }

    private fun registerWifiReceiver() {
        wifiReceiver = WifiStateReceiver()
        val filter = IntentFilter().apply {
            addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        }
        requireContext().registerReceiver(wifiReceiver, filter)
    }

    /**
     * Reuses the DeviceManager singleton when one exists; only when it is null does the service
     * manager create one for the app.
     */
    private fun initController(){
        controller = DeviceManager.getInstance()
        if(controller != null){
            return
        }
        val app = App.getInstance()
        controller = PhilipsServiceManager.getInstance().initHandler(app)
    }

    /**
     * When logged out, login is started with a null callback, so its outcome is not awaited here;
     * connectPhilips and selectAppliance check isLoggedIn again and log in themselves if needed.
     */
    private fun initPhilipsAccount(){
        val app = App.getInstance()
        val manager = PhilipsServiceManager.getInstance()
        philipsManager = manager.getApplianceManager(app)
        philipsAccount = manager.getCloudSession(app)
        if(!philipsAccount!!.isLoggedIn){
            philipsAccount!!.login(null)
        }
    }

    // true when the device is already added or cannot be selected, so it stays out of the list
    private fun isUsable(device: AbstractDevice): Boolean {
        return device.added || !device.isSupported()
    }

    /**
     * With an empty list the not-found text is shown; otherwise the count is formatted in, for
     * example 2 gives the found string with 2.
     */
    private fun updateFooterText(){
        if(appliances!!.isEmpty()){
            footerText!!.setText(R.string.PhilipsPair_DiscoverNotFound)
        }
        else{
            footerText!!.text = getString(R.string.EWS_DiscoveredFound, appliances!!.size)
        }
    }

    /**
     * Registers the shared listener on the controller and then calls its stopService;
     * stopApplianceDiscovery removes the same instance and pauses the controller.
     */
    private fun startApplianceDiscovery(){
        controller!!.setListener(discoveryListener)
        controller!!.stopService()
    }

    private fun stopApplianceDiscovery(){
        controller!!.removeListener(discoveryListener)
        controller!!.pause()
    }

    /**
     * Uses the same listener instance as the controller, so removal in stopManagerDiscovery
     * matches what was added.
     */
    private fun startManagerDiscovery(){
        philipsManager!!.addDiscoveryListener(discoveryListener)
        philipsManager!!.startDiscovery()
    }

    private fun stopManagerDiscovery(){
        philipsManager!!.removeDiscoveryListener(discoveryListener)
        philipsManager!!.stopDiscovery()
    }

    /**
     * Receives both BaseAppliance and DICommAppliance callbacks. Each handler adds to appliances
     * and posts msgRefresh rather than touching the adapter directly, so the redraw happens in
     * UiHandler.
     */
    private inner class DiscoveryListener: ApplianceDiscoveryListener, ApplianceManager.DiscoveryListener {
        override fun onDeviceLost(node: DICommAppliance) {
            Log2.logWarning("PhilipsAppliancesFragment", String.format("DEBUG---Philips - Discovery Lost listener - %s", node))
        }
        override fun onDeviceAdded(appliance: BaseAppliance) {
            Log2.logWarning("PhilipsAppliancesFragment", String.format("DEBUG---Philips - BELDERIX- onApplianceFound - %s", appliance.toString()))
            // Only supported appliances that are not added and are not already in the list (by
            // contains) are appended; a duplicate posts no refresh, which also makes
            // onDeviceUpdated a no-op for appliances already listed.
            if(appliance.isSupported() && !appliance.added){
                if(!appliances!!.contains(appliance)){
                    appliances!!.add(appliance)
                    handler!!.sendEmptyMessage(msgRefresh)
                }
            }
        }
        override fun onDeviceUpdated(appliance: BaseAppliance) {
            Log2.logWarning("PhilipsAppliancesFragment", String.format("DEBUG---Philips - BELDERIX- onApplianceUpdated(id = %s)", appliance.applianceId))
            onDeviceAdded(appliance)
        }
        /**
         * Nodes that are not AbstractDevice are ignored. For the rest a refresh is posted even
         * when the node is filtered out or already listed.
         */
        override fun onDeviceFound(node: DICommAppliance) {
            Log2.logWarning("PhilipsAppliancesFragment", String.format("DEBUG---Philips - Discovery Found listener - %s", node))
            if(node is AbstractDevice){
                if(!isUsable(node)){
                    if(!appliances!!.contains(node)) appliances!!.add(node)
                }
                handler!!.sendEmptyMessage(msgRefresh)
            }
        }
        override fun onDeviceUpdated(node: DICommAppliance) {
            Log2.logWarning("PhilipsAppliancesFragment", String.format("DEBUG---Philips - Discovery Update listener - %s", node))
            onDeviceFound(node)
        }
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the creating thread; it is
     * created in onAttach. Its messages are removed in onDetach.
     */
    private inner class UiHandler: Handler(){
        override fun handleMessage(msg: Message) {
            val what = msg.what
            if(what == msgRefresh){
                adapter!!.notifyDataSetChanged()
                updateFooterText()
            }
            else if(what == msgFinish){
                activity!!.dismissLoadingDialog()
                activity!!.finish()
            }
            else if(what == msgPairFailed){
                activity!!.dismissLoadingDialog()
                ToastHelper.toastShort(R.string.pairing_failed)
            }
        }
    }

    /**
     * When the network-state broadcast reports no info or a disconnected network, it stops
     * controller discovery and empties the list; this happens only when the list has entries and
     * an adapter exists.
     */
    private inner class WifiStateReceiver: BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            if(WifiManager.NETWORK_STATE_CHANGED_ACTION == intent.action){
                val info = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
                if(info == null || !info.isConnected){
                    if(!ViewUtils.isListEmpty(appliances) && adapter != null){
                        controller!!.stopDiscovery()
                        appliances!!.clear()
                        adapter!!.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of the QR deep-link pairing started in onActivityResult; an invalid
     * link is reported the same way as an error.
     */
    private inner class PairingListener: DeviceLinkHandler.LinkListener{
        override fun onError() {
            activity!!.dismissLoadingDialog()
            ToastHelper.toastError(R.string.add_device_fail)
        }
        override fun onAdded() {
            activity!!.dismissLoadingDialog()
            activity!!.finish()
        }
        override fun onInvalidLink() {
            onError()
        }
    }

    companion object {
        /** Stores a purifier the user added, under the brand it was added with. */
        @JvmStatic
        fun saveDevice(context: Context, brand: BrandBean?, appliance: Device, deviceId: String?, homeSsid: String?) {
            // displayBrandModel is copied from brandName, so applyBrand must run first. type is 4
            // when the appliance location equals "AirVibe" and 2 otherwise.
            val device = DeviceBean()
            device.applyBrand(brand)
            device.deviceId = deviceId
            device.homeSsid = homeSsid
            device.name = appliance.getName()
            device.type = if("AirVibe" == appliance.getLocation()) 4 else 2
            device.modelNumber = appliance.deviceType
            device.modelId = appliance.getModelId()
            device.idfv = App.getInstance().apiToken
            device.displayBrandModel = device.brandName
            AirDatabase.getInstance(context).saveDevice(device)
        }

        /**
         * The request codes tell the two activity results apart in onActivityResult; the msg
         * values are the Message.what codes UiHandler dispatches on and onDetach removes.
         */
        private const val requestConnect = 50
        private const val requestQrScan = 51
        private const val msgPairFailed = 2
        private const val msgFinish = 3
        private const val msgRefresh = 4
    }
}
