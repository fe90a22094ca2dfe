/*
 * Runs the add-and-edit-devices flow as one activity that swaps fragments in a single container.
 * The two companion starters pick the first page through an "action" extra. Each show method
 * creates its fragment once, passes it the brand or model data, and then calls showFragment, which
 * replaces the container and can push a back-stack entry. Fragments or a non-cancelled result from
 * the monitor settings set a devices-changed flag, which is broadcast in onDestroy. On API levels
 * above O, a receiver registered between onStart and onStop caches the connected SSID that
 * getConnectedSsid returns.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import ads.AppEvents
import app.db.AirDatabase
import app.fragments.Air352ConnectFragment
import app.fragments.BrandsFragment
import app.fragments.FennoBexConnectFragment
import app.fragments.IkairAddDeviceFragment
import app.fragments.LaserEggFragment
import app.fragments.LaserEggWifiFragment
import app.fragments.MonitorConnectFragment
import app.fragments.MonitorsFragment
import app.fragments.ModelsFragment
import app.fragments.DevicesEditFragment
import app.fragments.PhilipsAppliancesFragment
import app.fragments.PhilipsProductsFragment
import app.fragments.SampleMonitorFragment
import app.util2.Log2
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.BrandBean
import com.galrilor.airindex.bean.DeviceBean
import com.galrilor.airindex.bean.DeviceModelBean
import com.galrilor.airindex.widget.ToastHelper

class DevicesEditActivity : DABasicActivity() {

    companion object {
        /**
         * Opens the activity at the device list.
         */
        fun startDevicesEdit(activity: Activity) {
            // No extra is set here, so onCreate reads the action as 0 and opens the device list.
            val intent = Intent(activity.applicationContext, DevicesEditActivity::class.java)
            activity.startActivity(intent)
        }

        /**
         * Opens the activity straight at the brand list.
         */
        fun startDevicesEditWithAction(activity: Activity) {
            val intent = Intent(activity.applicationContext, DevicesEditActivity::class.java)
            // onCreate checks only for the value 1. A missing extra or any other value falls back
            // to the device list.
            intent.putExtra("action", 1)
            activity.startActivity(intent)
        }
    }

    private var toolbar : Toolbar? = null
    // The primary page
    private var devicesEditFragment : DevicesEditFragment? = null
    /**
     * Each fragment field below is created on first use and then reused. Its setters run again
     * before every show, so the same instance receives the new brand or model.
     */
    private var homeFragment: BrandsFragment? = null
    private var sampleFragment : SampleMonitorFragment? = null
    private var laserEggWifiFragment : LaserEggWifiFragment? = null
    private var laserEggFragment : LaserEggFragment? = null
    private var air352Fragment : Air352ConnectFragment? = null
    private var ikairFragment : IkairAddDeviceFragment? = null
    private var monitorListFragment : MonitorsFragment? = null
    private var deviceTypeFragment : PhilipsProductsFragment? = null
    private var philipsAppliancesFragment : PhilipsAppliancesFragment? = null
    private var brandFragment : ModelsFragment? = null
    private var fennoBexConnectFragment : FennoBexConnectFragment? = null
    /**
     * Set by fragments through setDevicesChanged or by onActivityResult, and read only in
     * onDestroy.
     */
    private var devicesChanged = false
    private var monitorConnectFragment : MonitorConnectFragment? = null


    /**
     * The last entry in the manager's fragment list is taken as the visible page. The result is
     * null before anything is added. Both showFragment and onBackPressed rely on this.
     */
    private fun getTopFragment(): Fragment? {
        val fragmentManager = supportFragmentManager
        val fragments = fragmentManager.fragments
        return if ( fragments.size > 0) fragments[fragments.size-1] else null
    }

    private fun showDevicesEditFragment() {
        AppEvents.noOp("DevicesEditFragment")
        if (devicesEditFragment == null) {
            devicesEditFragment = DevicesEditFragment()
        }
        // This page is added without a back-stack entry, so pressing back on it leaves the
        // activity.
        showFragment(devicesEditFragment, "DevicesEditFragment", false)
    }

    fun showHome(addToBackStack: Boolean) {
        AppEvents.noOp(BrandsFragment.getTag())
        if (homeFragment == null) {
            homeFragment = BrandsFragment()
        }
        // onCreate passes false when this is the first page. Other callers decide for themselves
        // whether back should return to the previous page.
        showFragment(homeFragment, BrandsFragment.getTag(), addToBackStack)
    }

    private fun showFragment(
        fragment: Fragment?,
        tag: String,
        addToBackStack: Boolean
    ) {
        if (fragment == null) { return }
        // If the fragment is already on top, no transaction is made. The caller's setter has still
        // updated its data, but the page is not re-added.
        if (getTopFragment() === fragment) { return }
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // replace removes whatever fragment the container holds. The tag is also the back-stack
        // name.
        transaction.replace(R.id.fragment_container_id, fragment!!, tag)
        // Only back-stacked pages get the open transition. Popping them restores the replaced
        // fragment.
        if (addToBackStack) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            transaction.addToBackStack(tag)
        }
        // commit() is carried out asynchronously by the FragmentManager. It throws
        // IllegalStateException if called after the state has been saved.
        transaction.commit()
    }

    fun showFennoBexConnect(
        brand: BrandBean?,
        model: DeviceModelBean?
    ) {
        // If the database already holds a type-3 device, only a toast is shown and no connect page
        // opens.
        if (AirDatabase.getInstance(applicationContext).hasType3Device()) {
            ToastHelper.show(R.string.FennoBex_AlreadyConnected)
            return
        }
        AppEvents.noOp("FennoBexConnectFragment")
        if (fennoBexConnectFragment == null) {
            fennoBexConnectFragment = FennoBexConnectFragment()
        }
        // The device info is set before showing so the fragment has it whether it is newly added
        // or already on top.
        fennoBexConnectFragment!!.setDeviceInfo(brand, model)
        showFragment(fennoBexConnectFragment, "FennoBexConnectFragment", true)
    }

    fun showAir352(brand: BrandBean?) {
        AppEvents.noOp("Air352")
        if (air352Fragment == null) {
            air352Fragment =
                Air352ConnectFragment()
        }
        air352Fragment!!.setBrand(brand)
        showFragment(air352Fragment, "Air352", true)
    }

    fun showIkair(brand: BrandBean?) {
        AppEvents.noOp("IkairFragment")
        if (ikairFragment == null) {
            ikairFragment =
                IkairAddDeviceFragment()
        }
        ikairFragment!!.setBrand(brand)
        showFragment(ikairFragment, "IkairFragment", true)
    }

    fun openMonitorSetting(device: DeviceBean) {
        // Started with the fixed requestCode of 1, which onActivityResult compares against.
        MonitorSettingActivity.start(this, requestCode, device, "add")
    }

    /**
     * Display Fragment of list Monitors
     */
    fun showMonitorList(list: ArrayList<DeviceBean>?) {
        if (monitorListFragment == null) {
            monitorListFragment = MonitorsFragment()
        }
        // The list is passed through as given, including null.
        monitorListFragment!!.setDevices(list)
        showFragment(monitorListFragment, "MonitorList", true)
    }

    /**
     * Show device type of Philips
     */
    fun showDeviceTypeFragment(brand: BrandBean?) {
        if (deviceTypeFragment == null) {
            deviceTypeFragment =
                PhilipsProductsFragment()
        }
        deviceTypeFragment!!.setBrand(brand)
        showFragment(deviceTypeFragment, PhilipsProductsFragment.tagName, true)
    }

    /**
     * Display appliances for selected philips
     */
    fun showPhilipsAppliances(
        brand: BrandBean?,
        type: String?
    ) {
        AppEvents.noOp("PhilipsAppliancesFragment")
        if (philipsAppliancesFragment == null) {
            philipsAppliancesFragment =
                PhilipsAppliancesFragment()
        }
        philipsAppliancesFragment!!.setBrandAndType(brand, type)
        showFragment(philipsAppliancesFragment, "PhilipsAppliancesFragment", true)
    }

    /**
     * Show devices of brand
     */
    fun showBrandFragment(brand: BrandBean?, type: String?) {
        // The type argument is not used; only the brand reaches ModelsFragment.
        if (brandFragment == null) {
            brandFragment = ModelsFragment()
        }
        brandFragment!!.setBrand(brand)
        showFragment(brandFragment, ModelsFragment.TAG, true)
    }

    fun showSample() {
        if (sampleFragment == null) {
            sampleFragment =
                SampleMonitorFragment()
        }
        showFragment(sampleFragment, "Sample", true)
    }

    fun setDevicesChanged(changed: Boolean) {
        devicesChanged = changed
    }

    /**
     * Display Fragment of connect other monitor
     */
    fun showMonitorConnect(
        brand: BrandBean?,
        model: DeviceModelBean?
    ) {
        AppEvents.noOp("MonitorConnect")
        if (monitorConnectFragment == null) {
            monitorConnectFragment =
                MonitorConnectFragment()
        }
        monitorConnectFragment!!.setBrand(brand)
        monitorConnectFragment!!.setModel(model)
        showFragment(monitorConnectFragment, "MonitorConnect", true)
    }

    fun showLaserEggFragment(
        brand: BrandBean?,
        model: DeviceModelBean?
    ) {
        AppEvents.noOp("LaserEggFragment")
        if (laserEggFragment == null) {
            laserEggFragment = LaserEggFragment()
        }
        laserEggFragment!!.setBrand(brand)
        laserEggFragment!!.setModel(model)
        showFragment(laserEggFragment, "LaserEggFragment", true)
    }

    private fun showLaserEggWifi(
        brand: BrandBean,
        model: DeviceModelBean
    ) {
        AppEvents.noOp("LaserEggWiFiFragment")
        if (laserEggWifiFragment == null) {
            laserEggWifiFragment = LaserEggWifiFragment()
        }
        laserEggWifiFragment!!.setBrand(brand)
        laserEggWifiFragment!!.setModel(model)
        showFragment(laserEggWifiFragment, "LaserEggWiFiFragment", true)
    }

    fun showLaserEgg(brand: BrandBean, model: DeviceModelBean) {
        // This is an exact, case-sensitive match. For example, model "LaserEgg1" opens the Wi-Fi
        // page, while "LaserEgg2" or any other value opens LaserEggFragment.
        if ("LaserEgg1" == model.model) {
            showLaserEggWifi(brand, model)
        } else {
            showLaserEggFragment(brand, model)
        }
    }

    /**
     * A result other than RESULT_CANCELED from the monitor settings
     * marks the devices as changed and finishes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result returns here and leaves devicesChanged as it was.
        if (resultCode == Activity.RESULT_CANCELED) { return }
        // Matches the requestCode field (1) used in openMonitorSetting.
        if (this.requestCode == requestCode) {
            devicesChanged = true
            // finish leads to onDestroy, which sends the devices-changed broadcast.
            finish()
        }
    }

    override fun onBackPressed() {
        // Each check compares identity against a cached instance. If that fragment's method
        // returns true, it has handled back itself (hiding the keyboard or stepping back a page)
        // and nothing else happens. Otherwise super pops the back stack or finishes the activity.
        val topFragment = getTopFragment()
        topFragment?.apply {
            if (laserEggFragment === topFragment && laserEggFragment!!.dismissKeyboard()) {
                return
            }
            if (laserEggWifiFragment === topFragment && laserEggWifiFragment!!.showPreviousPage()) {
                return
            }
            if (air352Fragment === topFragment && air352Fragment!!.goBackToPreviousStep()) {
                return
            }
            // Inside apply, this is the top fragment, so this test is the same identity check as
            // the ones above.
            if (fennoBexConnectFragment === this && fennoBexConnectFragment!!.goBack()) {
                return
            }
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyNoActionBarTheme(themeMode)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_container)

        // - toolbar -
        toolbar = findViewById(R.id.toolbar_id)
        setSupportActionBar(toolbar)
        // The up arrow is turned on here and handled in onOptionsItemSelected.
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowTitleEnabled(false)

        // The "restart" flag is written in onSaveInstanceState. On recreation the FragmentManager
        // restores the previous fragments itself, so adding the first page again would stack a
        // second copy.
        val savedFlag = savedInstanceState != null && savedInstanceState.getBoolean("restart", false)
        if (!savedFlag) {
            // Don't require user to click anything,
            // Directly go into Devices-Add page
            val state = intent.getIntExtra("action", 0)
            if (1 == state) {
                showHome(false)
            } else {
                // Start at DevicesEdit fragment
                showDevicesEditFragment()
            }
        }
    }

    override fun onDestroy() {
        if ( devicesChanged ) {
            // The broadcast is sent only when something marked the devices as changed during this
            // activity's life.
            sendBroadcast(Intent("com.galrilor.airindex.DEVICES_CHANGED"))
        }
        dismissLoadingDialog()
        super.onDestroy()

        // These references are cleared after super.onDestroy. getConnectedSsid would fetch the
        // WifiManager again if it were called later.
        wifiManager = null
        toolbar = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // The toolbar up arrow goes through the same path as the back key, so multi-step
            // fragments can consume it.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        AppEvents.reportPause(this)
    }

    override fun onResume() {
        super.onResume()
        AppEvents.reportResume(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written on every save so that onCreate can tell a recreation from a fresh start.
        outState.putBoolean("restart", true)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // The same SDK check guards onStop, which keeps registration and unregistration paired. On
        // O and below no receiver exists, and getConnectedSsid queries the WifiManager each time.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            // Monitor wifi state change
            registerWifiReceiver()
        }
    }

    override fun onStop() {
        super.onStop()
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            // This unregisters the receiver that onStart has just registered or re-registered
            // under the same check.
            unregisterReceiver(wifiStateReceiver)
        }
    }

    private fun registerWifiReceiver() {
        //1 注册wifi状态变化的监听
        val receiver = wifiStateReceiver
        // The first onStart creates the filter and the receiver. Later onStart calls reuse both.
        if (receiver == null) {
            wifiFilter = IntentFilter()
            wifiFilter!!.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            wifiStateReceiver = WifiStateReceiver()
            registerReceiver(wifiStateReceiver, wifiFilter)
        } else {
            registerReceiver(receiver, wifiFilter)
        }
    }

    // -- Below: wifi state and connected SSID --

    private var wifiStateReceiver: WifiStateReceiver? = null
    /**
     * Built on the first registration and reused for every later one.
     */
    private var wifiFilter: IntentFilter? = null
    private var wifiManager: WifiManager? = null
    /**
     * The SSID without quotes is shared by the receiver and getConnectedSsid. It stays null until
     * one of them finds a value.
     */
    private var ssid: String? = null
    /**
     * Fixed code that ties openMonitorSetting to onActivityResult.
     */
    private val requestCode = 1

    /**
     * Keeps the connected SSID up to date from wifi state broadcasts.
     */
    private inner class WifiStateReceiver : BroadcastReceiver() {
        /**
         * Registered without a Handler, so this runs on the main thread, the same thread as
         * getConnectedSsid when it is called from the UI.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION != action) {
                return
            }
            val networkInfo =
                intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
            val wifiInfo =
                intent.getParcelableExtra<WifiInfo>(WifiManager.EXTRA_WIFI_INFO)
            // The SSID is updated only for a connected network whose WifiInfo carries a network id
            // other than -1. Other broadcasts leave the cached value as it was.
            if (networkInfo != null && networkInfo.isConnected && wifiInfo != null) {
                if (wifiInfo.networkId != -1) {
                    ssid = wifiInfo.ssid
                    // For example, "\"Office\"" becomes Office. replace removes every quote
                    // character, including any inside the name. An unquoted value is kept as it is
                    // here, unlike in getConnectedSsid.
                    if (ssid!!.startsWith("\"") && ssid!!.endsWith("\"")) {
                        ssid = ssid!!.replace("\"", "")
                    }
                    val args = arrayOf(ssid, wifiInfo.networkId, networkInfo.state)
                    // The spread operator passes the three values as separate format arguments.
                    Log2.logVerbose("Devices", String.format("Wifi %s, NetworkId: \"%s\" - %s", *args))
                }
            }
        }
    }


    fun getConnectedSsid(): String? {
        // Where the receiver keeps it current (API 27 and above), a value already cached from a
        // broadcast or an earlier call wins over a fresh query.
        if (ssid != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            return ssid
        }
        if (wifiManager == null) {
            // Fetched from the application context on first use and kept until onDestroy.
            wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        }
        // Only a quoted SSID is taken; it is stored without its quotes
        val wifiInfo = wifiManager!!.connectionInfo
        val connectedSsid = wifiInfo.ssid
        // Cleared before the check so an earlier value cannot outlive a fresh query. For example,
        // a quoted "\"Lab\"" gives Lab, while an unquoted value gives null.
        ssid = null
        // An unquoted value leaves ssid null, so this can return null even while connected.
        if (connectedSsid != null && connectedSsid.startsWith("\"") && connectedSsid.endsWith("\"")) {
            ssid = connectedSsid.replace("\"", "")
        }
        return ssid
    }
}
