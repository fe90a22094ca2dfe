/*
 * Lets the user link a shared air monitor of the current brand by entering a PurpleAir link with a
 * select parameter or a Luftdaten ID, then registers it through the API and stores the devices
 * returned. The layout is inflated once and reused, brand-specific texts are set in onViewCreated,
 * and a text watcher enables the Done menu item only for input that passes the brand's check. Done
 * runs submit, which derives the device ID, shows a loading dialog, gets the API client and starts
 * DeviceSubmitTask. The task fetches and tags the devices off the main thread, then saves them,
 * marks the host activity's devices as changed and closes it.
 */
package app.fragments

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.activity.DevicesEditActivity
import com.galrilor.airindex.bean.BrandBean
import com.galrilor.airindex.widget.ToastHelper

import ads.AppEvents
import app.api.BravoTiaApiClient
import app.api.DeviceListResponse
import app.appliance.DeviceRegistry
import app.db.AirDatabase
import app.util2.EmptyTextWatcher
import app.util2.ViewUtils

import org.json.JSONException
import org.json.JSONObject

class MonitorConnectFragment : BaseDeviceFragment(), View.OnClickListener {
  /**
   * Kept across view recreations until onDetach, so input views and the watcher are bound only
   * once.
   */
  private var layout: LinearLayout? = null
  private var activity: DevicesEditActivity? = null
  private var apiClient: BravoTiaApiClient? = null

  private var snEdit: EditText? = null
  private var headerText: TextView? = null
  private var footerText: TextView? = null
  /**
   * Set in onCreateOptionsMenu and cleared in onDestroyOptionsMenu; the watcher does nothing while
   * it is null.
   */
  private var doneMenuItem: MenuItem? = null

  /**
   * Empty text disables Done; PurpleAir input must be an http(s) link with a select parameter; for
   * any other brand key a non-empty text leaves the item's state unchanged.
   */
  private val textWatcher: EmptyTextWatcher = object : EmptyTextWatcher() {
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
      val item = doneMenuItem ?: return
      if (TextUtils.isEmpty(s)) {
        item.isEnabled = false
      } else if (getBrand()!!.key == "purpleair") {
        item.isEnabled = isUrlWithSelect(s.toString())
      } else if (getBrand()!!.key == "luftdaten") {
        item.isEnabled = acceptLuftdatenId(s.toString())
      }
    }
  }

  override fun getScreenName(): String {
    return "MonitorConnect"
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The host must be a DevicesEditActivity, which supplies the loading dialog, the title and
    // setDevicesChanged.
    activity = getActivity() as DevicesEditActivity?
  }

  override fun onDetach() {
    // Nulling the host lets a still-running DeviceSubmitTask see in onPostExecute that the
    // fragment is gone.
    activity = null
    snEdit = null
    layout = null
    headerText = null
    footerText = null
    apiClient = null
    super.onDetach()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Needed so the menu_done item is created and onOptionsItemSelected is called.
    setHasOptionsMenu(true)
    super.onCreate(savedInstanceState)
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    inflater.inflate(R.menu.menu_done, menu)
    // Assumes the Done item is the first item of menu_done.
    doneMenuItem = menu.getItem(0)
  }

  override fun onDestroyOptionsMenu() {
    doneMenuItem = null
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.menu_done_id) {
      submit()
      return true
    }
    return false
  }

  override fun onClick(v: View) {
    if (v.id == R.id.deviceHint_linkBtn_id) {
      ViewUtils.openLink(requireContext(), getBrand()!!.url)
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // The watcher is added only on first inflation, so a reused layout never gets a duplicate
    // listener.
    if (layout == null) {
      layout = inflater.inflate(R.layout.fragment_monitor_connect, container, false) as LinearLayout
      snEdit = layout!!.findViewById(R.id.monitor_connect_sn_edit)
      headerText = layout!!.findViewById(R.id.monitor_connect_header)
      footerText = layout!!.findViewById(R.id.monitor_connect_footer)
      snEdit!!.addTextChangedListener(textWatcher)
    } else {
      // Clearing the reused field fires the watcher with empty text, disabling Done when the menu
      // already exists.
      snEdit?.setText(null)
    }
    return layout
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Brands other than these two keep the texts from the layout.
    when {
      getBrand()!!.key == "purpleair" -> {
        headerText!!.setText(R.string.Appliance_PurpleAirSensorLinkHeader)
        snEdit!!.setHint(R.string.Appliance_PurpleAirSensorLinkPlaceholder)
        footerText!!.text = Html.fromHtml(getString(R.string.Appliance_PurpleAirSetupFooter))
        footerText!!.movementMethod = LinkMovementMethod.getInstance()
      }
      getBrand()!!.key == "luftdaten" -> {
        headerText!!.setText(R.string.Appliance_LuftdatenChipIDPlaceholder)
        snEdit!!.setHint(R.string.Appliance_LuftdatenChipIDPlaceholder)
        footerText!!.text = Html.fromHtml(getString(R.string.Appliance_LuftdatenSetupFooter))
        footerText!!.movementMethod = LinkMovementMethod.getInstance()
      }
    }
  }

  override fun onHiddenChanged(hidden: Boolean) {
    super.onHiddenChanged(hidden)
    // The title is set to the brand name each time the fragment becomes visible.
    if (!hidden) activity!!.setTitle(getBrand()!!.name)
  }

  override fun onStart() {
    super.onStart()
  }

  /**
   * 提交添加设备
   */
  private fun submit() {
    val sn = snEdit!!.text ?: return
    if (sn.isEmpty()) return

    // PurpleAir通过链接获取ID
    val deviceId = if (getBrand()!!.key == "purpleair") {
      // For PurpleAir the ID is the cleaned select value; a link without it ends submit before the
      // dialog is shown.
      extractSelectParam(sn.toString()) ?: return
    } else {
      sn.toString()
    }
    activity!!.showLoadingDialog()
    // The client must be set before DeviceSubmitTask is constructed, because the task reads
    // apiClient when it is created.
    if (apiClient == null) {
      apiClient = BravoTiaApiClient.getInstance(activity!!.applicationContext)
    }
    DeviceSubmitTask(deviceId).execute()
  }

  /**
   * 判断是否为带select参数的http(s)链接
   */
  private fun isUrlWithSelect(url: String): Boolean {
    var flag = false
    try {
      // The prefix check is case-sensitive; an empty value such as ?select= is still non-null and
      // counts as valid, while a parse failure yields false.
      if (url.startsWith("http://") || url.startsWith("https://")) {
        val uri = Uri.parse(url)
        val select = uri.getQueryParameter("select")
        if (select != null)
          flag = true
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return flag
  }

  private fun acceptLuftdatenId(idStr: String): Boolean {
    return true
  }

  /**
   * 从URL参数中获取select的值，去掉#或/之后的部分
   */
  private fun extractSelectParam(url: String): String? {
    // Returns null when the URL has no select parameter.
    val uri = Uri.parse(url)
    // The value is already decoded, so select=123%23x gives 123#x and ends as 123.
    var select: String = uri.getQueryParameter("select") ?: return null
    val idx: Int = select.indexOf("#")
    // A # is checked first and a / is ignored once # is found: 12/3#4 gives 12/3, while 123/abc
    // gives 123.
    select = if (idx > -1) {
      select.substring(0, idx)
    } else {
      val secondIdx: Int = select.indexOf("/")
      if (secondIdx > -1) {
        select.substring(0, secondIdx)
      } else {
        select
      }
    }
    return select
  }

  private inner class DeviceSubmitTask(private val deviceId: String) : AsyncTask<Void, Void, DeviceListResponse>() {
    /**
     * Captured at construction, so later changes to apiClient do not affect a running task.
     */
    private val client: BravoTiaApiClient = apiClient!!

    override fun doInBackground(vararg params: Void?): DeviceListResponse {
      val response = client.fetchDevice(buildRequestJson())
      if (response.isSuccess) {
        for (deviceBean in response.devices) {
          // A device whose brand key the App does not know takes this fragment's brand.
          val deviceBrand: BrandBean? = App.getInstance().getBrand(deviceBean.brandKey) ?: getBrand()
          deviceBean.applyBrand(deviceBrand)
          deviceBean.idfv = App.getInstance().apiToken
          deviceBean.type = 1
          deviceBean.channel = "share"
        }
      }
      return response
    }

    private fun buildRequestJson(): String? {
      try {
        val location = App.getInstance().lastLocation
        val vendorParams = JSONObject()
        vendorParams.put("device_raw_id", deviceId)
        val userInfo = JSONObject()
        // Without a last known location the lat and lon fields are left out of user_info.
        if (location != null) {
          userInfo.put("lat", location.latitude)
          userInfo.put("lon", location.longitude)
        }
        userInfo.put("idfv", App.getInstance().apiToken)
        userInfo.put("app_version", "4.7.4")
        userInfo.put("device_type", "Android")
        val device_name = String.format("%s %s", Build.BRAND, Build.MODEL)
        userInfo.put("device_name", device_name)
        userInfo.put("device_os", Build.VERSION.RELEASE)
        val payload = JSONObject()
        payload.put("brand", getBrand()!!.key)
        payload.put("vendor_params", vendorParams)
        payload.put("user_info", userInfo)
        return payload.toString()
      } catch (ex: JSONException) {
        ex.printStackTrace()
      }
      return null
    }

    override fun onPostExecute(result: DeviceListResponse) {
      // If the fragment has been detached, the result is only reset: no dialog dismissal, saving
      // or finishing.
      val host = activity ?: run {
        result.reset()
        return
      }
      host.dismissLoadingDialog()

      if (!result.isSuccess) {
        ToastHelper.show(R.string.add_device_fail)
        result.reset()
        return
      }
      // Each returned device is saved to the database, passed to DeviceRegistry.getDetail and
      // reported to AppEvents.
      val context = activity!!.applicationContext
      for (deviceBean in result.devices) {
        AirDatabase.getInstance(context).saveDevice(deviceBean)
        DeviceRegistry.getInstance(context).getDetail(deviceBean)
        AppEvents.trackMonitorSetupDone(deviceBean.brandKey)
      }
      // The host is told that its devices changed before it finishes.
      activity!!.setDevicesChanged(true)
      activity!!.finish()
      // The result is reset on each exit path of onPostExecute.
      result.reset()
    }
  }
}
