/*
 * Collects a device serial number and looks up matching monitors through the app's API client.
 * Typing in the serial field turns the "Next" menu item on or off. "Next" starts a background task
 * that builds a JSON request, fetches the device list, tags each device, then shows either a list,
 * a settings screen or a failure toast in the host activity. The host must be a
 * DevicesEditActivity. The layout and client are kept across view re-creation and released in
 * onDetach.
 */
package app.fragments

import android.content.Context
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
import android.widget.LinearLayout
import app.api.BravoTiaApiClient
import app.api.DeviceListResponse
import app.util2.EmptyTextWatcher
import app.util2.ViewUtils
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.activity.DevicesEditActivity
import com.galrilor.airindex.activity.FIWebActivity
import com.galrilor.airindex.widget.ToastHelper
import org.json.JSONException
import org.json.JSONObject

class LaserEggFragment : BaseDeviceFragment(), View.OnClickListener {
    private var activity: DevicesEditActivity? = null
    private var layout: LinearLayout? = null
    private var snEditText: EditText? = null
    private var findSnButton: View? = null
    private var nextMenuItem: MenuItem? = null
    private var repository: BravoTiaApiClient?= null

    // 序列号为空时禁用"下一步"
    private val snTextWatcher = object : EmptyTextWatcher(){
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (nextMenuItem != null)
                nextMenuItem!!.isEnabled = s.length != 0
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast means any host that is not a DevicesEditActivity fails here with a
        // ClassCastException.
        activity = getActivity() as DevicesEditActivity?
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.deviceHint_linkBtn_id ->
                ViewUtils.openUrl(requireContext(), shopUrl)
            R.id.laserEgg_find_sn_btn -> {
                // The two placeholders in snUrlTemplate are filled in order: the app's language
                // tag first, then the selected model's name.
                val url = String.format(snUrlTemplate, App.getInstance().languageTag, getModel()!!.model)
                FIWebActivity.launcher.launchSmart(activity!!, url, getString(R.string.LaserEgg_HowToFindSN), true)
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        // Called before super so the fragment registers for the options menu before its creation
        // completes.
        setHasOptionsMenu(true)
        super.onCreate(bundle)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_next, menu)
        // Takes the first item of menu_next as the "Next" item whose enabled state the watcher
        // updates.
        nextMenuItem = menu.getItem(0)
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        // The inflated layout is cached; a later call reuses it and only clears the serial field,
        // which also lets the watcher disable "Next".
        if (layout == null) {
            layout = inflater.inflate(R.layout.fragment_laseregg, group, false) as LinearLayout
            snEditText = layout!!.findViewById(R.id.laserEgg_sn_edit)
            findSnButton = layout!!.findViewById(R.id.laserEgg_find_sn_btn)
            findSnButton!!.setOnClickListener(this)
            snEditText!!.addTextChangedListener(snTextWatcher)
        } else
            snEditText!!.setText(null)
        return layout
    }

    override fun onDestroyOptionsMenu() {
        // Dropping the reference stops the watcher from touching a menu that no longer exists.
        nextMenuItem = null
    }

    override fun onDetach() {
        findSnButton?.setOnClickListener(null)
        activity = null
        snEditText = null
        layout = null
        repository = null
        super.onDetach()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // Each time the fragment becomes visible, the activity title is set to the current
            // brand's name.
            activity!!.title = getBrand()!!.name
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_next_id) {
            queryDevice()
            return true
        }
        return false
    }

    override fun onStart() {
        super.onStart()
    }

    override fun getScreenName(): String {
        return "LaserEggFragment"
    }

    private fun queryDevice() {
        val text = snEditText!!.text
        // An empty serial never reaches the network, and this path shows no message.
        if (text == null || text.length < 1) return

        activity!!.showLoadingDialog()
        // The client must be set before AddDeviceTask is constructed, because the task reads
        // repository in its field initializer.
        if (repository == null) {
            repository = BravoTiaApiClient.getInstance(activity!!.applicationContext)
        }
        val udid = App.getInstance().apiToken!!
        // 拿到deviceId
        AddDeviceTask(udid).execute()
    }

    /**
     * Passes the serial field to hideKeyboard and always returns false.
     */
    fun dismissKeyboard(): Boolean {
        val ev = snEditText!!
        hideKeyboard(ev)
        return false
    }

    private inner class AddDeviceTask(private val udid: String) : AsyncTask<Void, Void, DeviceListResponse>() {
        // Read on the main thread when the task is created, before it runs in the background.
        private val deviceRawId = snEditText!!.text.toString().trim()
        /**
         * Captured once at construction, so the task keeps its client even if onDetach later
         * clears repository.
         */
        private val client = repository!!

        /**
         * Builds a request with three parts: brand id, vendor_params holding the trimmed serial,
         * and user_info. Any JSONException is logged and yields null.
         */
        private fun buildRequestJson(): String? {
            try {
                val location = App.getInstance().lastLocation
                val vendorParams = JSONObject()
                vendorParams.put("device_raw_id", deviceRawId)
                val userInfo = JSONObject()
                // Coordinates are sent only when a last location is known; otherwise user_info has
                // no lat/lon keys.
                if (location != null) {
                    userInfo.put("lat", location!!.getLatitude())
                    userInfo.put("lon", location!!.getLongitude())
                }
                userInfo.put("idfv", udid)
                userInfo.put("app_version", "4.7.4")
                userInfo.put("device_type", "Android")
                // Joins brand and model with a space, e.g. brand "Acme" and model "X1" give "Acme
                // X1".
                val deviceName = String.format("%s %s", Build.BRAND, Build.MODEL)
                userInfo.put("device_name", deviceName)
                userInfo.put("device_os", Build.VERSION.RELEASE)
                val json = JSONObject()
                json.put("brand", getBrand()!!.id)
                json.put("vendor_params", vendorParams)
                json.put("user_info", userInfo)
                return json.toString()
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }

        }

        protected override fun doInBackground(vararg params: Void): DeviceListResponse {
            // 获取 LaserEgg 的monitor信息
            val parser = client.fetchDevice(buildRequestJson())
            // A failed response is returned unchanged, so its devices are left untouched.
            if (!parser.isSuccess()) return parser

            val deviceList = parser.devices
            // Each returned device gets the current brand, the caller's token as idfv, and type 1
            // before reaching the UI thread.
            for (each in deviceList) {
                // 设置品牌
                each.applyBrand(getBrand())
                each.idfv = udid
                each.type = 1
            }
            return parser
        }

        override fun onPostExecute(parser: DeviceListResponse) {
            val host = activity
            // If the fragment detached while the request ran, the response is only reset and no UI
            // is touched.
            if (host == null) {
                parser.reset()
                return
            }
            host.dismissLoadingDialog()
            if (!parser.isSuccess())
                ToastHelper.Toaster.show(R.string.add_device_fail)
            else {
                val deviceList = parser.devices
                // Routing depends on the count: two or more devices open a picker, exactly one
                // opens its settings, and zero counts as a failure.
                if (deviceList.size > 1)
                    activity!!.showMonitorList(deviceList)
                else if (deviceList.size == 1)
                    activity!!.openMonitorSetting(deviceList[0])
                else
                    ToastHelper.Toaster.show(R.string.add_device_fail)
            }

            // Reset runs on every path after the response has been consumed.
            parser.reset()
        }
    }

    companion object {

        private val snUrlTemplate = "https://help.example/app/laseregg/find-sn.html?os=Android&lang=%s&model=%s"

        private val shopUrl = "http://vendor.example/"
    }
}
