/*
 * Puts a nearby device onto the phone's Wi-Fi and then registers it with a remote service. A
 * two-page ViewFlipper collects the SSID and password. The Next menu item then opens a number
 * dialog. Confirming that dialog starts EasyLink sending the credentials and an mDNS search for
 * the easylink service. When JmdnsSearchListener finds a device whose name contains the entered
 * number, it stops both searches and sends message 0 to UiHandler, which starts RegisterTask.
 * RegisterTask calls the API client in the background, reports progress through message 1, and
 * passes the resulting device list to the host activity.
 */
package app.fragments

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import app.api.BravoTiaApiClient
import app.api.DeviceListResponse
import app.util2.EmptyTextWatcher
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.activity.DevicesEditActivity
import com.galrilor.airindex.widget.ToastHelper
import com.belderix.easylink.EasyLinkAPI
import com.belderix.jmdns.JmdnsAPI
import com.belderix.jmdns.JmdnsListener
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * The host must be a DevicesEditActivity: onAttach casts to it, and the title, the connected SSID
 * and both result screens come from it.
 */
class LaserEggWifiFragment : BaseDeviceFragment(), View.OnClickListener {
    /**
     * The trailing dot is the fully qualified mDNS form of the service type given to
     * startMdnsService.
     */
    private val mdnsServiceType = "_easylink._tcp.local."
    private var activity: DevicesEditActivity? = null
    /**
     * Kept after onDestroyView, so onCreateView reuses the same inflated layout and its typed
     * values. It is cleared only in onDetach.
     */
    private var rootView: View? = null
    private var viewFlipper: ViewFlipper? = null
    private var ssidEdit: EditText? = null
    private var passwordEdit: EditText? = null
    private var manualButton: Button? = null
    private var nextMenuItem: MenuItem? = null

    /**
     * Text entered in the number dialog, matched case-insensitively as a substring of each
     * discovered deviceName. targetMac is the deviceMac of the matched entry and is later sent to
     * setDeviceSetting.
     */
    private var targetName: String? = null
    private var targetMac: String? = null
    private var registerTask: RegisterTask? = null

    private var easyLinkApi: EasyLinkAPI? = null
    private var jmdnsApi: JmdnsAPI? = null
    private var jmdnsListener: JmdnsSearchListener? = null
    private var handler: UiHandler? = null
    private var progressDialog: ProgressDialog? = null
    private var dismissListener: DismissListener? = null

    private var inputDialog: AlertDialog? = null
    private var dialogEdit: EditText? = null
    private var dialogPositiveButton: Button? = null
    private var textWatcher: DialogTextWatcher? = null
    /**
     * One listener instance is shared by every number dialog this fragment shows.
     */
    private val positiveListener = DialogInterface.OnClickListener { dialog, which -> onDialogOk(dialog, which) }

    /**
     * The OK button is enabled only after more than three characters, so the empty check is a
     * second guard. The searchers are created lazily once and reused on later attempts.
     * setMatched(false) must run before startMdnsService, or a listener left matched by an earlier
     * attempt would ignore every result.
     */
    private fun onDialogOk(dialog: DialogInterface, which: Int) {
        hideKeyboard(dialogEdit!!)
        val text = dialogEdit!!.text
        if (text.isEmpty()) return
        showProgress(R.string.conn_to_laser_egg)
        targetName = text.toString()
        if (easyLinkApi == null) {
            easyLinkApi = EasyLinkAPI(context)
        }
        if (jmdnsApi == null) {
            jmdnsApi = JmdnsAPI(context)
        }
        if (jmdnsListener == null) {
            jmdnsListener = JmdnsSearchListener()
        }
        jmdnsListener!!.setMatched(false)
        // Credentials are read from the first page at this moment, so later edits do not reach the
        // device.
        easyLinkApi!!.startEasyLink(context, ssidEdit!!.text.toString(), passwordEdit!!.text.toString())
        jmdnsApi!!.startMdnsService(mdnsServiceType, jmdnsListener)
    }

    /**
     * The isShowing check lets this be called from several paths (a failed match, task completion,
     * view destruction) without a second dismiss. Each real dismissal also stops the searches
     * through DismissListener.
     */
    private fun dismissProgressDialog() {
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }

    /**
     * Only a visible dialog is updated, so progress messages that arrive after dismissal are
     * dropped.
     */
    private fun updateProgressMessage(stringId: Int) {
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.setMessage(getString(stringId))
        }
    }

    /**
     * A new dialog is built on each Next press from page 1. Its positive button starts disabled
     * until DialogTextWatcher sees more than three characters.
     */
    private fun showNumberInputDialog() {
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(R.string.input_origins_number_hint)
        builder.setView(R.layout.dialog_edittext_layout)
        builder.setNegativeButton(R.string.Common_Cancel, null)
        builder.setPositiveButton(R.string.Common_OK, positiveListener)
        inputDialog = builder.show()
        // getButton and findViewById return views only after show() has created the dialog, so
        // these lookups must follow it.
        dialogPositiveButton = inputDialog!!.getButton(DialogInterface.BUTTON_POSITIVE)
        dialogEdit = inputDialog!!.findViewById(R.id.dialogEdit_edittext_id)
        if (textWatcher == null) {
            textWatcher = DialogTextWatcher()
        }
        dialogEdit!!.addTextChangedListener(textWatcher)
        dialogPositiveButton!!.isEnabled = false
    }

    /**
     * Called on a match, on progress-dialog dismissal and in onDetach, so it can run more than
     * once per attempt.
     */
    private fun releaseSearchServices() {
        if (easyLinkApi != null) {
            easyLinkApi!!.stopEasyLink()
        }
        if (jmdnsApi != null) {
            jmdnsApi!!.stopMdnsService()
        }
    }

    /**
     * Only a task that has not finished is cancelled. A finished task clears the field itself in
     * onPostExecute.
     */
    private fun cancelRegisterTask() {
        if (registerTask != null && !registerTask!!.isCancelled) {
            if (registerTask!!.status != AsyncTask.Status.FINISHED) {
                registerTask!!.cancel(true)
                registerTask = null
            }
        }
    }

    /**
     * Creating the Handler here ties it to the main thread's Looper, so messages from the search
     * listener and RegisterTask run on the UI thread.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = getActivity() as DevicesEditActivity?
        handler = UiHandler()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without this flag, onCreateOptionsMenu is never called and the Next item never appears.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    /**
     * The layout is inflated only once, and the cached view is returned after onDestroyView. The
     * click listener is set on every call and removed in onDetach.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_laseregg_wifi, container, false)
            viewFlipper = rootView!!.findViewById(R.id.leWifi_viewFlipper_id)
            manualButton = rootView!!.findViewById(R.id.leWifi_manualBtn_id)
            ssidEdit = rootView!!.findViewById(R.id.leWifi_ssid_id)
            passwordEdit = rootView!!.findViewById(R.id.leWifi_password_id)
        }
        manualButton!!.setOnClickListener(this)
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Each start refills the SSID with the currently connected network, replacing anything
        // typed earlier.
        activity!!.setTitle(R.string.ApplianceWifi_Title)
        ssidEdit!!.setText(activity!!.getConnectedSsid())
        passwordEdit!!.requestFocus()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Restores the title when a fragment transaction shows this fragment again after hiding
        // it.
        if (!hidden) activity!!.setTitle(R.string.ApplianceWifi_Title)
    }

    /**
     * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the progress dialog is
     * dismissed here directly.
     */
    override fun onDestroyView() {
        cancelRegisterTask()
        dismissProgressDialog()
        if (inputDialog != null && inputDialog!!.isShowing) {
            inputDialog!!.dismiss()
        }
        super.onDestroyView()
    }

    override fun onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu()
    }

    /**
     * Setting handler to null makes late listener callbacks, which use handler?., do nothing after
     * detach.
     */
    override fun onDetach() {
        super.onDetach()
        releaseSearchServices()
        if (manualButton != null) {
            manualButton!!.setOnClickListener(null)
        }
        activity = null
        handler = null
        inputDialog = null
        dialogEdit = null
        passwordEdit = null
        ssidEdit = null
        rootView = null
        viewFlipper = null
        manualButton = null
        easyLinkApi = null
        jmdnsApi = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_next, menu)
        nextMenuItem = menu.findItem(R.id.menu_next_id)
    }

    /**
     * Next depends on the page. Page 0 hides the keyboard and flips to page 1. Page 1 opens the
     * number dialog. Both cases consume the event.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.menu_next_id) {
            val displayedChild = viewFlipper!!.displayedChild
            when (displayedChild) {
                0 -> {
                    hideKeyboard(passwordEdit!!)
                    viewFlipper!!.showNext()
                }
                1 -> showNumberInputDialog()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun getScreenName(): String {
        return "LaserEggWiFiFragment"
    }

    /**
     * On page 1 this flips back and returns true. On page 0 it returns false, so the caller
     * handles Back itself.
     */
    fun showPreviousPage(): Boolean {
        val displayedChild = viewFlipper!!.displayedChild
        if (displayedChild == 1) {
            viewFlipper!!.showPrevious()
            return true
        }
        return false
    }

    override fun onClick(v: View) {
        // Manual setup is offered only once a brand is set. The brand and model are passed on to
        // the activity.
        if (v.id == R.id.leWifi_manualBtn_id && getBrand() != null) {
            activity!!.showLaserEggFragment(getBrand(), getModel())
        }
    }

    /**
     * One ProgressDialog and one DismissListener are reused across attempts. Touching outside does
     * not close the dialog, but Back still cancels it, and any dismissal stops the searches.
     */
    private fun showProgress(stringId: Int) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(activity)
        }
        if (dismissListener == null) dismissListener = DismissListener()
        progressDialog!!.setOnDismissListener(dismissListener)
        progressDialog!!.setCanceledOnTouchOutside(false)
        progressDialog!!.setMessage(getString(stringId))
        progressDialog!!.show()
    }

    private inner class DialogTextWatcher : EmptyTextWatcher() {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (dialogPositiveButton != null && dialogEdit != null) {
                val length = dialogEdit!!.text.length
                // For example, "123" leaves OK disabled and "1234" enables it.
                dialogPositiveButton!!.isEnabled = length > 3
            }
        }
    }

    private inner class JmdnsSearchListener : JmdnsListener {
        private var matched = false
        fun setMatched(value: Boolean) {
            matched = value
        }

        @Synchronized
        override fun onJmdnsFind(array: JSONArray?) {
            try {
                if (matched) return
                if (array == null) return
                var length = array.length()
                if (length <= 0) return
                length = array.length()
                if (length <= 0) return
                var i = 0
                while (i < length) {
                    val `object` = array.getJSONObject(i)
                    val targetStr = `object`.optString("deviceName")
                    if (targetStr != null && targetStr.isNotEmpty()) {
                        val deviceName = targetStr.uppercase(Locale.getDefault())
                        // For example, a targetName of "1234" matches the deviceName
                        // "device-1234-xy", because "DEVICE-1234-XY" contains "1234".
                        if (deviceName.contains(targetName!!.uppercase(Locale.getDefault()), false)) {
                            matched = true
                            // The searches stop before the MAC is checked, so a match without a
                            // MAC ends the attempt instead of waiting for another entry.
                            releaseSearchServices()
                            targetMac = `object`.optString("deviceMac")
                            if (!TextUtils.isEmpty(targetMac)) {
                                // Message 0 makes UiHandler start RegisterTask on the main thread.
                                handler?.sendEmptyMessage(0)
                                return
                            }
                            // An empty MAC counts as failure. The dismissal and toast are posted
                            // to the main thread.
                            handler?.post {
                                dismissProgressDialog()
                                ToastHelper.Toaster.show(R.string.add_device_fail)
                            }
                            return
                        }
                    }
                    i++
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * what 0 starts registration. what 1 carries a string resource id in arg1 for the progress
     * message.
     */
    private inner class UiHandler : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> {
                    // The app's API token is passed in as udid and later sent as idfv.
                    registerTask = RegisterTask(App.instance.apiToken!!)
                    registerTask!!.execute()
                }
                1 -> updateProgressMessage(msg.arg1)
                else -> super.handleMessage(msg)
            }
        }
    }

    private inner class RegisterTask(private val udid: String) : AsyncTask<Void?, Void?, DeviceListResponse?>() {
        /**
         * Context and SSID are captured on the main thread when the task is built, so
         * doInBackground never reads views. A missing SSID field gives "".
         */
        private val taskContext = context
        private val homeSsid: String = ssidEdit?.text?.toString() ?: ""

        override fun doInBackground(vararg params: Void?): DeviceListResponse? {
            handler?.let { it.sendMessage(it.obtainMessage(1, R.string.reg_to_origins, 0)) }
            val response: DeviceListResponse
            val client = BravoTiaApiClient.getInstance(taskContext)
            // Step one sends the MAC. The timeId it returns becomes device_raw_id in step two.
            // Returning null on failure leads to the generic failure toast.
            val timeResponse = client.setDeviceSetting(targetMac)
            if (!timeResponse.isSuccess) return null
            handler?.let { it.sendMessage(it.obtainMessage(1, R.string.reg_device, 0)) }
            val serialNumber = timeResponse.timeId
            val json = buildRequestJson(serialNumber)
            response = client.fetchDevice(json)
            if (!response.isSuccess) return response
            val devices = response.devices
            // Each returned device is stamped with the brand, the token as idfv, the home SSID and
            // type 1 before it reaches the activity.
            for (bean in devices) {
                bean!!.applyBrand(getBrand())
                bean.idfv = udid
                bean.homeSsid = homeSsid
                bean.type = 1
            }
            return response
        }

        override fun onPostExecute(response: DeviceListResponse?) {
            dismissProgressDialog()
            registerTask = null
            if (isCancelled) return
            if (response != null && response.isSuccess) {
                val deviceList = response.devices
                val size = deviceList.size
                // More than one device opens a list to choose from, exactly one opens its settings
                // directly, and zero counts as failure.
                if (size > 1) {
                    activity!!.showMonitorList(deviceList)
                } else if (size == 1) {
                    activity!!.openMonitorSetting(deviceList[0]!!)
                } else {
                    ToastHelper.Toaster.show(R.string.add_device_fail)
                }
                response.reset()
            } else {
                ToastHelper.Toaster.show(R.string.add_device_fail)
            }
        }

        /**
         * Builds {"brand", "vendor_params":{"device_raw_id"}, "user_info":{...}}. lat and lon are
         * included only when a last location exists, so the 0.0 defaults are never sent. On
         * JSONException it returns null, which is passed to fetchDevice as is.
         */
        private fun buildRequestJson(deviceRawId: String?): String? {
            try {
                var latitude = 0.0
                var longitude = 0.0
                val last = App.instance.lastLocation
                if (last != null) {
                    longitude = last.longitude
                    latitude = last.latitude
                }
                val vendorParams = JSONObject()
                vendorParams.put("device_raw_id", deviceRawId)
                val userInfo = JSONObject()
                if (last != null) {
                    userInfo.put("lat", latitude)
                    userInfo.put("lon", longitude)
                }
                userInfo.put("idfv", udid)
                userInfo.put("app_version", "4.7.4")
                userInfo.put("device_type", "Android")
                // Build.BRAND and Build.MODEL joined by a single space.
                userInfo.put("device_name", String.format("%s %s", Build.BRAND, Build.MODEL))
                userInfo.put("device_os", Build.VERSION.RELEASE)
                val json = JSONObject()
                json.put("brand", getBrand()!!.id)
                json.put("vendor_params", vendorParams)
                json.put("user_info", userInfo)
                return json.toString()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return null
        }
    }

    /**
     * Every dismissal, whether from Back, a failure or task completion, stops EasyLink and the
     * mDNS search.
     */
    private inner class DismissListener : DialogInterface.OnDismissListener {
        override fun onDismiss(dialog: DialogInterface) {
            releaseSearchServices()
        }
    }

    companion object
}
