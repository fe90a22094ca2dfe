/*
 * Provides a developer screen whose buttons are routed through onClick either to fragments swapped
 * into one container (info, backend, region) or to one-off actions such as device binding, a
 * database backup, a preference write and account calls on background threads. For 800 ms after
 * onCreate every touch is swallowed; delayHandler then clears touchBlocked. The region and backend
 * fragments set regionChanged on their host activity. onBackPressed reads that flag at the button
 * list and offers a dialog that finishes the task and kills the process instead of a plain back.
 * Each fragment keeps its own view references and releases them in its teardown callbacks.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Process
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import app.adapter.DeveloperBackendAdapter
import app.adapter.DeveloperRegionAdapter
import app.api.BravoTiaApiClient
import app.cloud.ApplianceManager
import app.cloud.CloudCallback
import app.cloud.CloudDevice
import app.cloud.CloudSession
import app.db.AirDatabase
import app.db.Preferences
import app.util2.ViewUtils
import ads.AppEvents
import appliance2.DeviceManager

import com.galrilor.airindex.App
import com.galrilor.airindex.FIService
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.AppConfig
import com.galrilor.airindex.bean.NameCodeBean
import com.galrilor.airindex.philips.PhilipsServiceManager
import com.galrilor.airindex.widget.ToastHelper
import io.bravotia.philips.model.BackendConfig
import io.bravotia.philips.model.PhilipsUser

import cn.jpush.android.api.JPushInterface

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

import org.json.JSONObject

class FIDeveloperActivity : BasicActivity(), View.OnClickListener {

    companion object {
        /**
         * startActivity is called on the caller activity, so no new-task flag is needed even
         * though the Intent is built from the application context.
         */
        fun start(activity: Activity) {
            activity.startActivity(
                Intent(activity.applicationContext, FIDeveloperActivity::class.java)
            )
        }
    }

    private var toolbar: Toolbar? = null

    private var infoButton: View? = null
    private var envButton: View? = null
    private var bindDeviceButton: View? = null
    private var backupDatabaseButton: View? = null
    private var regionButton: View? = null
    private var testerButton: View? = null
    private var showAdsButton: View? = null
    private var registerButton: View? = null
    private var loginButton: View? = null
    private var accountDeleteButton: View? = null

    private var infoFragment: InfoFragment? = null
    private var envFragment: BackendFragment? = null
    private var regionFragment: RegionFragment? = null
    /**
     * Written as true by RegionFragment and BackendFragment item clicks and never reset;
     * onBackPressed reads it to choose the reboot dialog over a normal back.
     */
    private var regionChanged = false
    private var app: App? = null
    /**
     * Both this and philipsAccount are assigned only in initPhilipsServices, which runs on the
     * bind-device click; bindDevice and ensureLoginAndBind dereference them with !!, so they
     * depend on that click having run first.
     */
    private var philipsDevices: ApplianceManager? = null
    private var philipsAccount: CloudSession? = null

    /**
     * Written into Preferences.hashKey by the tester branch of onClick.
     */
    private val hashKey = "YOUR_TESTER_HASH_KEY"

    /**
     * Starts true, so input is ignored until delayHandler runs; dispatchTouchEvent checks it for
     * every event.
     */
    private var touchBlocked = true

    /**
     * A Handler built without a Looper binds to the thread that constructs the activity, here the
     * main thread. Any message clears the flag, and onCreate sends only what = 1.
     */
    private var delayHandler: Handler? = object : Handler() {
        override fun handleMessage(msg: Message) {
            touchBlocked = false
        }
    }

    /**
     * Used as the address argument by both login and register.
     */
    private val accountName: String
        get() {
            return ""
        }


    /**
     * indexConfig is logged out and then FIService saves the account. Any exception is only printed.
     */
    private fun showAds() {
        try {
            val indexConfig = app!!.indexConfig
            indexConfig!!.logout()
            FIService.startSaveAccountService(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Replaces whatever the container holds; a null fragment is ignored. When addToBackStack is
     * true the transaction is recorded under the tag, so back pops to the previous screen, and
     * every caller in onClick passes true.
     */
    private fun showFragment(fragment: Fragment?, tag: String, addToBackStack: Boolean) {
        if (fragment == null) return

        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.developer_container_id, fragment, tag)
        if (addToBackStack) {
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            ft.addToBackStack(tag)
        }
        ft.commit()
    }

    private fun showBindDeviceDialog() {
        // A one-element array lets the positive-button lambda read an EditText that exists only
        // after builder.show() inflates the layout. The button can only be pressed after the
        // assignment below, so editTexts[0] is set by then.
        val editTexts = arrayOfNulls<EditText>(1)

        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setTitle("Bind Device Id")
        builder.setView(R.layout.dialog_edittext_layout)
        builder.setNegativeButton(R.string.Common_Cancel, null)
        builder.setPositiveButton(R.string.Common_OK) { _, _ ->
            ensureLoginAndBind(editTexts[0]!!.text.toString())
        }
        val alertDialog = builder.show()
        editTexts[0] = alertDialog.findViewById<EditText>(R.id.dialogEdit_edittext_id)
    }

    private fun showRebootDialog() {
        // Has no negative button, and taps outside do not dismiss it; confirming reports the kill
        // event and then tears the app down.
        val dialog = AlertDialog.Builder(this)
            .setMessage(R.string.settings_reboot_content)
            .setPositiveButton(R.string.Text_GotIt) { dialog, id ->
                AppEvents.reportProcessKill(applicationContext)
                // finishAffinity closes every activity in this task first, and killProcess then
                // ends the process, so the next launch starts fresh with the region or backend
                // written by the fragments.
                finishAffinity()
                Process.killProcess(Process.myPid())
            }.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Shows the loading dialog and calls bindDeviceV2 with the platform and push registration id
     * from App. Both callbacks dismiss the dialog; failure shows the server message, and success
     * registers the device with philipsDevices before broadcasting.
     */
    private fun bindDevice(deviceId: String) {
        showLoadingDialog()
        philipsAccount!!.bindDeviceV2(
            deviceId, app!!.getPlatform(), app!!.getPushRegistrationId(),
            object : CloudCallback<CloudDevice?>() {
                override fun onFailure(msg: String) {
                    dismissLoadingDialog()
                    ToastHelper.Toaster.show(msg, Toast.LENGTH_LONG)
                }

                override fun onSuccess(info: CloudDevice?) {
                    dismissLoadingDialog()
                    philipsDevices!!.addDevice(info!!)

                    // send broadcast about the added device
                    val intent = Intent("com.galrilor.airindex.BELDERIX_ADDED")
                    // Receivers read the bound id from the "deviceId" extra.
                    intent.putExtra("deviceId", info.deviceId)
                    sendBroadcast(intent)
                }
            }
        )
    }

    /**
     * Runs on a plain thread because the API call blocks. With no secondaryConfig it returns with
     * no toast. On success it clears the user registration, the stored account row and
     * App.secondaryConfig, and a result toast follows in either case.
     */
    private fun deleteAccount() {
        object : Thread() {
            override fun run() {
                val context = app!!
                val config = context.secondaryConfig ?: return

                val response = BravoTiaApiClient.getInstance(context)
                    .deleteAccount(config.loginToken)
                if (response.isSuccess) {
                    PhilipsServiceManager.getInstance()
                        .getUserRegistration(context).clear()

                    AirDatabase.getInstance(context).clearPhilipsAccount()
                    context.secondaryConfig = null
                }
                // Toasts must be shown on the UI thread, so the result is posted back with
                // runOnUiThread.
                runOnUiThread {
                    val resultText =
                        if (response.isSuccess) "Delete Success" else "Delete Failed " + response.status
                    ToastHelper.Toaster.show(resultText, Toast.LENGTH_LONG)
                }
            }
        }.start()
    }

    /**
     * Fetches the session and appliance manager from PhilipsServiceManager on every call, so each
     * bind-device click assigns them again.
     */
    private fun initPhilipsServices() {
        val manager = PhilipsServiceManager.getInstance()
        philipsAccount = manager.getCloudSession(application)
        philipsDevices = manager.getApplianceManager(application)
    }

    private fun initToolbar() {
        toolbar = findViewById(R.id.developer_toolbar_id)
        // With the toolbar as action bar, the up arrow arrives in onOptionsItemSelected as
        // android.R.id.home and is routed to onBackPressed.
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        // Title display is off, so the title set on the next line does not show in the toolbar.
        actionBar.setDisplayShowTitleEnabled(false)
        title = "Developer Options"
    }

    /**
     * Binds right away when the session is logged in; otherwise it logs in first and binds only on
     * success. A login failure shows the message and skips the bind.
     */
    private fun ensureLoginAndBind(deviceId: String) {
        if (philipsAccount!!.isLoggedIn) {
            bindDevice(deviceId)
            return
        }

        showLoadingDialog()
        philipsAccount!!.login(object : CloudCallback<PhilipsUser?>() {
            override fun onFailure(msg: String) {
                dismissLoadingDialog()
                ToastHelper.Toaster.show(msg, Toast.LENGTH_LONG)
            }

            override fun onSuccess(phUser: PhilipsUser?) {
                bindDevice(deviceId)
                dismissLoadingDialog()
            }
        })
    }

    /**
     * Sends a reset-password email for accountName on a background thread; the client result is
     * dropped.
     */
    private fun login() {
        object : Thread() {
            override fun run() {
                val client = BravoTiaApiClient.getInstance(applicationContext)
                client.sendResetPasswordEmail(accountName)
            }
        }.start()
    }

    /**
     * Sends a verification email for accountName on a background thread; the client result is
     * dropped.
     */
    private fun register() {
        object : Thread() {
            override fun run() {
                val client = BravoTiaApiClient.getInstance(applicationContext)
                client.sendVerifyEmail(accountName)
            }
        }.start()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Returning false without calling super means no view receives the event, so clicks during
        // the startup delay are lost, not queued.
        if (touchBlocked) {
            return false
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onBackPressed() {
        // The dialog is offered only at the button list (no fragment on the back stack) after a
        // region or backend change; otherwise back pops the current fragment or finishes.
        if (supportFragmentManager.backStackEntryCount == 0 && regionChanged) {
            showRebootDialog()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The fragments are created once and reused, so showing one again keeps its fields;
     * RegionFragment, for example, keeps its cached root view and adapter.
     */
    override fun onClick(v: View) {
        val id = v.id
        when (id) {
            R.id.developer_info_button -> {
                if (infoFragment == null) {
                    infoFragment = InfoFragment()
                }
                showFragment(infoFragment, "Info", true)
            }
            R.id.developer_env_button -> {
                if (envFragment == null) {
                    envFragment = BackendFragment()
                }
                showFragment(envFragment, "Backend", true)
            }
            R.id.developer_region_button -> {
                if (regionFragment == null) {
                    regionFragment = RegionFragment()
                }
                showFragment(regionFragment, "regions", true)
            }
            R.id.developer_bind_device_button -> {
                initPhilipsServices()
                showBindDeviceDialog()
            }
            R.id.developer_tester_button -> {
                var preferences = Preferences.getInstance()
                // flush runs before the key is written; the new hashKey is set afterwards.
                preferences.flush()
                preferences.hashKey = hashKey
            }
            R.id.developer_backup_database_button -> {
                AirDatabase.getInstance(applicationContext).backupDatabase()
            }
            R.id.developer_show_ads_button -> {
                showAds()
            }
            R.id.developer_register_button -> {
                register()
            }
            R.id.developer_login_button -> {
                login()
            }
            R.id.developer_account_delete_btn -> {
                deleteAccount()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView, so the views inflated
        // below pick it up.
        applyNoActionBarTheme(themeMode)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.developer_layout)

        initToolbar()
        infoButton = findViewById(R.id.developer_info_button)
        regionButton = findViewById(R.id.developer_region_button)
        envButton = findViewById(R.id.developer_env_button)
        bindDeviceButton = findViewById(R.id.developer_bind_device_button)
        backupDatabaseButton = findViewById(R.id.developer_backup_database_button)
        testerButton = findViewById(R.id.developer_tester_button)

        showAdsButton = findViewById(R.id.developer_show_ads_button)
        registerButton = findViewById(R.id.developer_register_button)
        loginButton = findViewById(R.id.developer_login_button)
        accountDeleteButton = findViewById(R.id.developer_account_delete_btn)

        app = App.getInstance()
        infoButton!!.setOnClickListener(this)
        envButton!!.setOnClickListener(this)
        regionButton!!.setOnClickListener(this)
        registerButton!!.setOnClickListener(this)
        loginButton!!.setOnClickListener(this)

        bindDeviceButton!!.visibility = View.GONE

        // After 800 ms message 1 clears touchBlocked and the screen starts accepting touches.
        delayHandler!!.sendEmptyMessageDelayed(1, 800)
    }

    /**
     * Removes the pending message so the handler cannot run after destroy, then drops the handler
     * and the App reference.
     */
    override fun onDestroy() {
        super.onDestroy()

        infoButton!!.setOnClickListener(null)
        envButton!!.setOnClickListener(null)
        bindDeviceButton!!.setOnClickListener(null)
        registerButton!!.setOnClickListener(null)
        loginButton!!.setOnClickListener(null)
        testerButton!!.setOnClickListener(null)
        showAdsButton!!.setOnClickListener(null)

        delayHandler!!.removeMessages(1)
        delayHandler = null
        app = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Shows regions read from the regions.json asset. A pick writes its code to App.deviceUuid and
     * Preferences.region and sets regionChanged on the host activity.
     */
    class RegionFragment : Fragment(), AdapterView.OnItemClickListener {
        private var regionRootView: View? = null
        private var regionTextView: TextView? = null
        private var regionListView: ListView? = null
        private var regionAdapter: DeveloperRegionAdapter? = null
        private var regions: ArrayList<NameCodeBean>? = null
        private var selectedRegionCode: String? = null
        private var currentRegion: String? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // deviceUuid is used as the current region code, with ViewUtils.defaultRegionCode()
            // when it is null; both selectedRegionCode and currentRegion start from that value.
            val app = App.getInstance()
            var region = app.deviceUuid
            if (region == null) {
                region = ViewUtils.defaultRegionCode()
            }

            selectedRegionCode = region
            currentRegion = region
        }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            // The root view is inflated once and reused on later onCreateView calls, so the list
            // and its state survive a return from the back stack; onDetach nulls it.
            if (regionRootView == null) {
                val rootView =
                    inflater.inflate(R.layout.developer_philips_regions, container, false)
                regionRootView = rootView
                regionTextView = rootView.findViewById(R.id.developer_region_text)
                regionListView = regionRootView!!.findViewById(R.id.developer_region_list)
            }

            return regionRootView
        }

        override fun onDestroyView() {
            super.onDestroyView()
            // The listener is removed here and set again in onViewCreated, since the cached list
            // view outlives this view callback.
            regionListView!!.onItemClickListener = null
        }

        override fun onDetach() {
            super.onDetach()

            regionListView!!.emptyView = null
            regionListView!!.adapter = null
            regionAdapter!!.clear()
            regionAdapter = null
            regionListView = null
            regionRootView = null
        }

        /**
         * Updates the label, currentRegion, App and Preferences. selectedRegionCode is left
         * unchanged, so onResume still marks the code read in onCreate.
         */
        override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
            val selectedBean = regionAdapter!!.getItem(position) as NameCodeBean
            regionTextView!!.text = selectedBean.name

            val code = selectedBean.code
            currentRegion = code
            val app = App.getInstance()
            app.deviceUuid = code

            val generalPreferences = Preferences.getInstance(context)
            generalPreferences.region = code

            // notify to restart
            val activity = activity as FIDeveloperActivity?
            activity!!.regionChanged = true
        }

        override fun onResume() {
            super.onResume()
            // Returns before the first view setup, when neither the list nor the adapter exists
            // yet.
            if (regionListView == null || regionAdapter == null) {
                return
            }

            // Stops at the first matching code. For a match at index 3 the row is checked and
            // setSelectionFromTop(3, 0) scrolls it to the top; with no match nothing is checked.
            var i = 0
            for (elem in regions!!) {
                if (TextUtils.equals(elem.code, selectedRegionCode)) {
                    regionTextView!!.text = elem.name
                    regionListView!!.setItemChecked(i, true)
                    regionListView!!.setSelectionFromTop(i, 0)
                    break
                }
                i++
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            regionListView!!.onItemClickListener = this

            // The regions list is kept across view recreation and loaded from the asset only while
            // it is empty.
            if (regions == null) {
                regions = ArrayList<NameCodeBean>()
            }

            if (regions!!.isEmpty()) {
                regions!!.addAll(loadRegions())
            }

            // The adapter is created once and attached; on later view creations the existing
            // adapter gets the same list again.
            if (regionAdapter == null) {
                regionAdapter = DeveloperRegionAdapter(activity, regions)
                regionListView!!.adapter = regionAdapter
            } else {
                regionAdapter!!.setItems(regions)
            }
        }

        /**
         * Reads the whole asset into memory in 64 KiB chunks and parses it as one JSON object,
         * where each key is a name and its value a code string. Any exception is printed and the
         * entries parsed so far are returned, which may be none. The order follows the key
         * iteration of JSONObject.
         */
        private fun loadRegions(): ArrayList<NameCodeBean> {
            val regions = ArrayList<NameCodeBean>()

            var buffer: ByteArrayOutputStream? = null
            var `in`: InputStream? = null
            var bufferedIn: BufferedInputStream? = null
            try {
                `in` = activity?.assets?.open(Regions_Json_File)
                bufferedIn = BufferedInputStream(`in`)
                buffer = ByteArrayOutputStream()

                val readBuffer = ByteArray(64 * 1024)
                var readBytes = 0
                while ((bufferedIn.read(readBuffer).also { readBytes = it }) != -1) {
                    buffer.write(readBuffer, 0, readBytes)
                }
                buffer.flush()

                val content = buffer.toByteArray()
                // String(ByteArray) decodes with the platform default charset, which is UTF-8 on
                // Android.
                val jsonListString = String(content)
                val root = JSONObject(jsonListString)
                val nameIter = root.keys()

                while (nameIter.hasNext()) {
                    val name = nameIter.next()
                    val countryCode = root.getString(name)

                    regions.add(NameCodeBean(countryCode, name))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    // Streams are closed from the outermost wrapper inward; any IOException is
                    // printed.
                    buffer?.close()
                    bufferedIn?.close()
                    `in`!!.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            return regions
        }

        companion object {
            private const val Regions_Json_File = "regions.json"
        }
    }


    /**
     * Builds a diagnostic text each time the view is created, shows it, logs it under
     * "DeveloperActivity" and copies it to the clipboard on tap or long press.
     */
    class InfoFragment : Fragment() {
        private var infoView: TextView? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            Preferences.getInstance()
        }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val rootView = inflater.inflate(R.layout.developer_info, container, false)
            infoView = rootView.findViewById(R.id.developer_appInfo_id)
            return rootView
        }

        override fun onDestroy() {
            super.onDestroy()
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val appInfo = buildAppInfo()
            infoView!!.text = appInfo

            infoView!!.setOnClickListener { v -> copyToClipboard(appInfo) }
            // A long-click listener must return a Boolean; copyToClipboard returns true, so the
            // long press is consumed and no click follows it.
            infoView!!.setOnLongClickListener { v -> copyToClipboard(appInfo) }

            Log.d("DeveloperActivity", appInfo)
        }

        private fun copyToClipboard(appInfo: String): Boolean {
            val clipboard: ClipboardManager? =
                context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            val clipData = ClipData.newPlainText(null, appInfo)
            clipboard!!.setPrimaryClip(clipData)

            val message = "Copied to Pasteboard"
            ToastHelper.Toaster.show(message, Toast.LENGTH_SHORT)
            return true
        }

        /**
         * Collects display metrics, ids, tokens, locale, region, standard and backend settings
         * into one string where each entry ends with ", \n\n". Device lines are added only when
         * DeviceManager returns an instance.
         */
        private fun buildAppInfo(): String {
            val builder = StringBuilder()
            val app = App.getInstance()
            val preferences = Preferences.getInstance()
            val kpsValue = preferences.philipsKps
            val config = AppConfig.getInstance()
            val metrics = resources.displayMetrics

            builder.append("DPI = " + metrics.densityDpi + ", \n\n");
            builder.append("Density = " + metrics.density + ", " + metrics.scaledDensity + ",  \n\n");

            builder.append("Version = 4.7.4 (94), \n\n")
            builder.append("SN = " + preferences.sn + ", \n\n")

            builder.append("AppId = " + app.apiToken + ", \n\n")
            builder.append(
                "JPushRegistrationId = " + JPushInterface.getRegistrationID(
                    app
                ) + ", \n\n"
            )
            builder.append("FCMToken = " + preferences.fcmToken + ", \n\n")

            builder.append("Language = " + app.languageTag + ", \n\n")
            builder.append("DefaultLocaleCountry = " + Locale.getDefault().country + ", \n\n")
            builder.append("AppCountry = " + app.deviceUuid + ", \n\n");

            builder.append("Standard = " + config.defaultStandard + ", \n\n")

            // Maps the stored value before printing: "UK" shows as "ROW" and "CN" stays "CN". An
            // empty value prints empty here, and the environment then prints as null.
            val kpsCode = if ("UK" == kpsValue) "ROW" else kpsValue
            builder.append("PhilipsKPS = " + kpsCode + ", \n\n")
            if (TextUtils.isEmpty(kpsValue)) {
                builder.append("PhilipsEnvironment = null, \n\n")
            } else {
                builder.append("PhilipsEnvironment = " + app.backendUrl + ", \n\n")
            }

            val philipsDevices = DeviceManager.getInstance()
            if (philipsDevices != null) {
                builder.append("Philips App EUI64 = " + philipsDevices.controllerId + ", \n\n")
                builder.append("------------------ Philips Device EUI64 ------------------\n")
                val devices = philipsDevices.deviceList
                // Each device is appended as name(type) - model, EUI64 = id, with no separator
                // between entries.
                for (device in devices) {
                    builder.append(
                        device.name + "(" + device.deviceType + ") - " + device.modelId + ", EUI64 = " + device.eui64
                    )
                }
            }

            return builder.toString()
        }
    }


    /**
     * Lists selectable backends and checks the one matching the stored kps region and
     * App.backendUrl. A pick sets regionChanged and passes the BackendConfig to App.setBackend.
     */
    class BackendFragment : Fragment(), AdapterView.OnItemClickListener {
        private var backendListView: ListView? = null
        private var backendAdapter: DeveloperBackendAdapter? = null
        private var backends: ArrayList<BackendConfig>? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            initBackends()
        }

        private fun initBackends() {
            val ukTesting = BackendConfig("UK", "Testing")
            val ukStaging = BackendConfig("UK", "Staging")
            val ukProduction = BackendConfig("UK", "Production")
            val cnTesting = BackendConfig("CN", "Testing")
            val cnStaging = BackendConfig("CN", "Staging")
            val cnProduction = BackendConfig("CN", "Production")
            val cnDevelopment = BackendConfig("CN", "Development")
            backends = ArrayList<BackendConfig>()
            // Only these two entries are listed, so position 0 is UK Production and position 1 is
            // CN Production.
            backends!!.add(ukProduction)
            backends!!.add(cnProduction)
        }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val root = inflater.inflate(R.layout.developer_philips_backends, container, false)
            backendListView = root.findViewById(R.id.developer_env_list)
            return root
        }

        /**
         * Undoes onViewCreated: unregisters the context menu, detaches and clears the adapter and
         * drops the list reference.
         */
        override fun onDestroy() {
            super.onDestroy()

            unregisterForContextMenu(backendListView!!)
            backendListView!!.onItemClickListener = null
            backendListView!!.adapter = null
            if (backendAdapter != null) {
                backendAdapter!!.clear()
                backendAdapter = null
            }
            backendListView = null
        }

        override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
            // notify to restart
            val activity = activity as FIDeveloperActivity?
            activity!!.regionChanged = true

            val selectedBackend = backendAdapter!!.getItem(position) as BackendConfig

            val app = App.getInstance()
            app.setBackend(selectedBackend)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            registerForContextMenu(backendListView!!)
            // A new adapter is built on each view creation over the backends list, which lives
            // from onCreate.
            backendAdapter = DeveloperBackendAdapter(activity, backends)
            backendListView!!.adapter = backendAdapter
            backendListView!!.onItemClickListener = this

            selectCurrentBackend()
        }

        /**
         * Returns without checking a row when no kps value is stored. For example, with kps "CN"
         * and backendUrl "Production" the loop matches at index 1 and checks that row.
         */
        private fun selectCurrentBackend() {
            val generalPreferences = Preferences.getInstance(context)
            val kpsValue = generalPreferences.philipsKps
            if (TextUtils.isEmpty(kpsValue)) {
                return
            }

            val environmentName = App.getInstance().backendUrl
            var i = 0
            for (backend in backends!!) {
                if (TextUtils.equals(backend.region, kpsValue) &&
                    TextUtils.equals(backend.name, environmentName)
                ) {
                    backendListView!!.setItemChecked(i, true)
                    break
                }
                i++
            }
        }
    }

}
