/*
 * Shows the device brands a user can connect to and routes a chosen brand, a sample tap or a
 * scanned QR code to the host DevicesEditActivity. The list comes from the brand registry cached
 * in App. When that registry is empty, a DynamicConfigTask fetches the app config, stores it in
 * App and calls showBrands again. Tapping a brand records it in selectedBrand. When App has no
 * indexConfig, the tap first starts FIUserActivity for a result, and onActivityResult then uses
 * the request code to open the matching screen for that same brand.
 */
package app.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.adapter.BrandAdapter
import app.ads.DeviceLinkHandler
import app.api.BravoTiaApiClient
import app.util2.Log2
import app.util2.ViewUtils
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.activity.DevicesEditActivity
import com.galrilor.airindex.activity.FIUserActivity
import com.galrilor.airindex.bean.AppConfig
import com.galrilor.airindex.bean.BrandBean
import com.galrilor.airindex.qrcode.QRCodeScanActivity
import com.galrilor.airindex.widget.ToastHelper

// 选择设备品牌
class BrandsFragment: BaseFragment() {
   companion object {
      private val TAG: String = "BrandsFragment"

      fun getTag(): String {
         return TAG
      }

      /**
       * Request codes passed to started activities. onActivityResult matches on them to decide
       * which screen to open for selectedBrand.
       */
      private const val requestBrandEdit = 20
      private const val requestBrandSignIn = 22
      private const val requestBrandDefault = 23
      private const val requestBrandConnect = 24
      private const val requestLuftdaten = 25
      private const val requestPurpleAir = 26
      private const val requestBrandSetup = 30
      private const val requestQrScan = 31
   }

   override fun getScreenName(): String {
      return TAG
   }

   private var httpClient: BravoTiaApiClient? = null
   // View相关属性
   private var rootView: View? = null
   private var listView: ListView? = null
   private var hintView: TextView? = null
   private var headerView: View? = null
   private var sampleView: TextView? = null
   private var qrcodeScanView: TextView? = null
   private var adapter: BrandAdapter? = null
   private var brands: ArrayList<BrandBean>? = null
   private var selectedBrand: BrandBean? = null
   private var qrConnector: DeviceLinkHandler? = null
   private var activity: DevicesEditActivity? = null
   /**
    * Time in milliseconds of the last accepted header click, used by handleHeaderClick to drop
    * taps that come within 800 ms.
    */
   private var lastClickTime: Long = 0

   override fun onAttach(context: Context) {
      super.onAttach(context)
      // The host must be a DevicesEditActivity or this cast throws. Most screen changes below go
      // through this reference.
      activity = getActivity() as DevicesEditActivity
   }

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      // Restores the brand chosen before recreation, so an activity result that arrives afterwards
      // still has a brand to pass on.
      if (savedInstanceState!=null) {
         val brand = savedInstanceState.getString("brand", null)
         if (brand!=null) {
            val app = App.getInstance()
            selectedBrand = app.getBrand(brand)
         }
      }
   }

   override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
      // The root view is kept between view recreations, so inflating, adding the header and wiring
      // listeners happen only once until onDetach clears it.
      if (this.rootView==null) {
         // 主布局
         this.rootView = inflater.inflate(R.layout.fragment_device_brand_list, container, false)
         this.listView = this.rootView!!.findViewById(R.id.brand_listView_id)
         this.hintView = this.rootView!!.findViewById(R.id.brand_hint_id)
         // The hint view doubles as the list's empty view. It shows while no brands are loaded,
         // and DynamicConfigTask writes its failure text there.
         this.listView!!.emptyView = this.hintView
         // 头部布局
         this.headerView = inflater.inflate(R.layout.fragment_device_brand_list_header, listView, false)
         this.sampleView = this.headerView!!.findViewById(R.id.brand_header_sample)
         this.qrcodeScanView = this.headerView!!.findViewById(R.id.brand_header_qrcode_scan)
         this.listView!!.addHeaderView(this.headerView)
         // 监听点击
         this.listView!!.onItemClickListener = this.itemClickListener
         // 外观效果
         val resources = activity!!.resources
         val drawable = VectorDrawableCompat.create(resources, R.drawable.arrow_right_gray, activity!!.theme)
         // 没有样品设备时隐藏样品入口
         val app = App.getInstance()
         val brandRegistry = app.brandRegistry
         if (ViewUtils.isEmpty(brandRegistry?.sampleDevices)) {
            this.sampleView!!.visibility = View.GONE
         } else {
            this.sampleView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
            this.sampleView!!.setOnClickListener(this.clickListener)
         }
         this.qrcodeScanView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
         this.qrcodeScanView!!.setOnClickListener(this.clickListener)
      }
      return this.rootView
   }

   override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      super.onViewCreated(view, savedInstanceState)
      // 加载设备品牌列表
      this.showBrands()
   }

   override fun onStart() {
      super.onStart()
      activity!!.setTitle(R.string.connect_device)
   }

   override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      Log2.logVerbose(TAG, "onActivityResult(%s , %s)".format(requestCode, resultCode))
      // Any result other than RESULT_CANCELED counts. For example, requestLuftdaten with RESULT_OK
      // opens showMonitorConnect for selectedBrand, while a cancelled result only reaches the
      // super call.
      var isHandled = resultCode != Activity.RESULT_CANCELED
      if (isHandled) when (requestCode) {
         requestBrandEdit -> activity!!.showDeviceTypeFragment(selectedBrand)
         requestBrandSignIn -> activity!!.showIkair(selectedBrand)
         requestBrandDefault -> activity!!.showBrandFragment(selectedBrand, "default")
         requestBrandConnect -> activity!!.showAir352(selectedBrand)
         requestLuftdaten -> activity!!.showMonitorConnect(selectedBrand, null)
         requestPurpleAir -> activity!!.showMonitorConnect(selectedBrand, null)
         requestBrandSetup -> activity!!.showDeviceTypeFragment(selectedBrand)
         requestQrScan -> {
            // The scanner returns the scanned text under the "text" extra, which is handed to
            // DeviceLinkHandler as a link.
            val text = data!!.getStringExtra("text")!!
            this.connectQrCode(text)
         }
      }
      super.onActivityResult(requestCode, resultCode, data)
   }

   override fun onSaveInstanceState(outState: Bundle) {
      super.onSaveInstanceState(outState)
      if (selectedBrand!=null) {
         outState.putString("brand", selectedBrand!!.id)
      }
   }

   override fun onHiddenChanged(hidden: Boolean) {
      super.onHiddenChanged(hidden)
      if (!hidden) {
         activity!!.setTitle(R.string.connect_device)
      }
   }

   /**
    * Cancels an unfinished config load first, so its result is not applied after the references
    * below are cleared. Then it detaches the list's adapter, header and listeners and drops the
    * held references.
    */
   override fun onDetach() {
      super.onDetach()
      // cancel older task
      this.cancelConfigTask()
      // listView
      val list = this.listView
      if (list!=null) {
         list.emptyView = null
         list.removeHeaderView(headerView)
         list.adapter = null
         list.onItemClickListener = null
      }
      // adapter
      this.adapter?.clear()
      // items
      this.brands?.clear()
      // listeners
      this.sampleView?.setOnClickListener(null)
      // qrcode connector
      this.qrConnector?.release()
      // references
      this.qrConnector = null
      this.brands = null
      this.headerView = null
      this.adapter = null
      this.rootView = null
      this.hintView = null
      this.listView = null
      this.activity = null
      this.httpClient = null
      this.selectedBrand = null
   }

   private fun connectQrCode(url: String) {
      Log2.logVerbose(TAG, "QR Code Connect = $url")
      activity!!.showLoadingDialog()
      // The handler is created once and reused. QrConnectListener dismisses the loading dialog
      // shown here when the link is added or fails.
      if (this.qrConnector==null) this.qrConnector = DeviceLinkHandler(context, QrConnectListener())
      this.qrConnector!!.handleDeepLink(url)
   }

   // item栏点击
   private fun handleItemClick(parent: AdapterView<*>, v: View, position: Int, id: Long) {
      // Position 0 is the header view, so list positions are shifted by one: tapping the first
      // brand row gives position 1 and adapter index 0.
      val index = position - 1
      val brand = adapter!!.getItem(index) ?: return
      // 选择的品牌设备
      this.selectedBrand = brand
      // events
      ads.AppEvents.trackApplianceConnect(brand.id)
      // Brand ids are compared ignoring case. An id matching none of these branches is recorded as
      // selected but opens nothing.
      when {
         "ikair".equals(brand.id, true) -> openIkair(brand)
         "origins".equals(brand.id, true) -> openOrigins(brand)
         "philips".equals(brand.id, true) -> openPhilips(brand)
         "352".equals(brand.id, true) -> openBrandSetup(brand)
         "luftdaten".equals(brand.id, true) -> openBrandWithModel(brand, requestLuftdaten)
         "purpleair".equals(brand.id, true) -> openBrandWithModel(brand, requestPurpleAir)
      }
   }

   private fun handleHeaderClick(v: View) {
      // 防止重复点击
      val now = System.currentTimeMillis()
      // Example: an accepted click at 1000 ms blocks one at 1500 ms. Because the blocked click
      // does not update lastClickTime, a click at 1900 ms is accepted.
      if ( now - this.lastClickTime < 800 ) return
      this.lastClickTime = now
      when (v.id) {
         R.id.brand_header_sample -> activity!!.showSample()
         R.id.brand_header_qrcode_scan -> QRCodeScanActivity.startForResult(this, requestQrScan, null)
      }
   }

   private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
      this.handleItemClick(parent, view, position, id)
   }
   private val clickListener = View.OnClickListener {
      this.handleHeaderClick(it)
   }

   // 加载品牌列表
   private fun showBrands() {
      // The list is copied from the registry once and reused on later calls. An empty registry
      // starts a server load, which calls back into this method when it succeeds with brands.
      if (brands==null) {
         val app = App.getInstance()
         val brandRegistry = app.brandRegistry
         val items = brandRegistry?.brands
         if (ViewUtils.isEmpty(items)) {
            // 从服务器上加载品牌
            this.loadBrandsFromServer()
            return
         } else {
            // 显示品牌列表
            this.brands = ArrayList(items!!)
         }
      }
      // 显示品牌列表
      var brandAdapter = this.adapter
      // The adapter is created and attached on the first call only. Later calls hand the current
      // list to setItems.
      if (brandAdapter==null) {
         brandAdapter = BrandAdapter(activity!!, this.brands)
         this.adapter = brandAdapter
         this.listView!!.adapter = this.adapter
      } else {
         brandAdapter.setItems(this.brands)
      }
   }

   // 从服务器上加载品牌
   private fun loadBrandsFromServer() {
      activity!!.showLoadingDialog()
      // The loading dialog shown here is dismissed at the end of onPostExecute unless the task was
      // cancelled.
      this.httpClient = BravoTiaApiClient.getInstance(context)
      configTask = DynamicConfigTask()
      configTask!!.execute()
   }

   private var configTask: DynamicConfigTask? = null
   private inner class DynamicConfigTask: AsyncTask<Void, Void, AppConfig>() {
      /**
       * Runs off the main thread and asks the server for the "app" config. onPostExecute then runs
       * on the main thread to update App and the views.
       */
      override fun doInBackground(vararg params: Void?): AppConfig {
         return httpClient!!.fetchConf("app", null)
      }
      override fun onPostExecute(parser: AppConfig) {
         if (this.isCancelled) return
         // On success the config becomes App's brand registry. A failed request, or a success with
         // no brands, shows the network failure text in the empty hint.
         if (parser.isSuccess) {
            // 设置缓存
            val app = App.getInstance()
            app.setBrandRegistry(parser)
            // 显示品牌列表
            if (ViewUtils.isEmpty(app.brandRegistry?.brands)) {
               hintView!!.setText(R.string.network_connection_fail)
            } else {
               showBrands()
            }
         } else {
            hintView!!.setText(R.string.network_connection_fail)
         }
         // hide loading view
         activity!!.dismissLoadingDialog()
      }
   }

   // 废弃旧的task
   private fun cancelConfigTask() {
      if (configTask!=null) {
         // Only a task that is neither cancelled nor finished is cancelled and its reference
         // dropped.
         if (!configTask!!.isCancelled && (configTask!!.status != AsyncTask.Status.FINISHED)) {
            configTask!!.cancel(true)
            this.configTask = null
         }
      }
   }

   // qrcode connecting
   private inner class QrConnectListener: DeviceLinkHandler.LinkListener {
      /**
       * A link that added a device closes the whole device editing activity.
       */
      override fun onAdded() {
         activity!!.dismissLoadingDialog()
         activity!!.finish()
      }

      override fun onError() {
         activity!!.dismissLoadingDialog()
         ToastHelper.ImageStyle.show(R.string.add_device_fail)
      }

      /**
       * An invalid link is reported with the same failure toast as a failed add.
       */
      override fun onInvalidLink() {
         onError()
      }
   }

   // 打开352
   private fun openBrandSetup(brand: BrandBean) {
      val app = App.getInstance()
      // Without an indexConfig in App, FIUserActivity is started first with requestBrandConnect,
      // and a non-cancelled result then opens showAir352 through onActivityResult.
      if (app.indexConfig==null) {
         FIUserActivity.startForResult(this, brand.id, requestBrandConnect)
      } else {
         activity!!.showAir352(brand)
      }
   }

   private fun openIkair(brand: BrandBean) {
      val app = App.getInstance()
      if (app.indexConfig==null) {
         FIUserActivity.startForResult(this, brand.id, requestBrandSignIn)
      } else {
         activity!!.showIkair(brand)
      }
   }

   private fun openOrigins(brand: BrandBean) {
      activity!!.showBrandFragment(brand, "default")
   }

   private fun openPhilips(brand: BrandBean) {
      activity!!.showDeviceTypeFragment(brand)
   }

   /**
    * Shared by the monitor brands. The caller's request code lets onActivityResult reopen
    * showMonitorConnect for the selected brand after FIUserActivity returns.
    */
   private fun openBrandWithModel(brand: BrandBean, requestCode: Int) {
      val app = App.getInstance()
      if (app.indexConfig==null) {
         FIUserActivity.startForResult(this, brand.id, requestCode)
      } else {
         activity!!.showMonitorConnect(brand, null)
      }
   }
}
