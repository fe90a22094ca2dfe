/*
 * Shows the home dashboard as a pull-to-refresh vertical list whose contents and events come from
 * HomePresenter2 through the HomeView callbacks. onCreateView builds the list with an empty
 * adapter and starts the spinner. onItemsLoaded stops the spinner and fills or creates the
 * adapter, and onDashboardLoaded picks an ad for the activity's ad container from config.adType.
 * Clicks on rows are routed by view id and item code to other activities, system settings or
 * permission requests. Sharing draws every adapter row off-screen into bitmaps, stacks them
 * between the app bar and a footer, and saves one PNG. The host must be a MainActivity that
 * implements HomeCallback, and most members dereference view fields with !!, so they expect to run
 * between onCreateView and onDestroy.
 */
package app.fragments

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.galrilor.airindex.MainActivity
import com.galrilor.airindex.R
import com.galrilor.airindex.activity.DevicesEditActivity
import com.galrilor.airindex.activity.FIPlaceDetailActivity
import com.galrilor.airindex.activity.FIPlacesActivity
import com.galrilor.airindex.activity.FIRemoveADActivity
import com.galrilor.airindex.activity.FIWebActivity
import com.galrilor.airindex.activity.FennoBexDetailsActivity
import com.galrilor.airindex.activity.HomeLabActivity
import com.galrilor.airindex.activity.MonitorDetailsActivity
import com.galrilor.airindex.activity.PhilipsAccountActivity
import com.galrilor.airindex.activity.PhilipsControlActivity
import com.galrilor.airindex.bean.AppConfig
import com.galrilor.airindex.bean.DashboardBean
import com.galrilor.airindex.bean.BannerItem
import com.galrilor.airindex.bean.DeviceItemBean
import com.galrilor.airindex.bean.ItemBean
import com.galrilor.airindex.bean.LatestBean
import com.galrilor.airindex.widget.ToastHelper

import appliance.Device
import app.appliance.DeviceDetail
import app.adapter.DashboardAdapter
import app.ads.HomePresenter2
import app.ralreno.BottomSpaceDecoration
import app.util2.BitmapUtils
import app.util2.ViewUtils
import ads.AdManager
import ads.AppEvents
import share.ShareData
import share.ShareLauncher
import share.ShareSheet
import androidx.collection.LruCache

import java.util.ArrayList
import java.util.HashMap

/**
 * Acts as the presenter's view, the swipe listener and the adapter's click listener, so
 * HomePresenter2, SwipeRefreshLayout and DashboardAdapter all call back into this one object.
 */
class HomeFragment2: BaseFragment(), HomePresenter2.HomeView,
    SwipeRefreshLayout.OnRefreshListener, DashboardAdapter.DashboardListener{

    /**
     * Host activity, cast in onCreate and cleared in onDestroy; it supplies the ad container, app
     * bar, DA-mode check and theme colors used below.
     */
    private var mainActivity: MainActivity? = null
    private var presenter: HomePresenter2? = null
    /**
     * Gap in pixels used twice: by the list's bottom-space decoration and between stacked rows in
     * the share image, so the image keeps the on-screen spacing.
     */
    private var verticalMargin = 0
    /**
     * One third of the list's inner width, passed to the adapter as the promote card height.
     */
    private var columnWidth = 0
    private var homeCallback: HomeCallback? = null
    private var refreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: DashboardAdapter? = null
    private var spacingDecoration: BottomSpaceDecoration? = null
    /**
     * Belongs to the activity, not to this fragment's layout; removeAdView detaches it from its
     * parent.
     */
    private var adContainer: FrameLayout? = null
    /**
     * Created lazily on the first onDashboardLoaded with a usable config, which is why lifecycle
     * methods reach it with ?.
     */
    private var adManager: AdManager? = null
    /**
     * Set only when the options menu is inflated; applyTheme tints its icon and so needs the menu
     * to exist.
     */
    private var shareMenuItem: MenuItem? = null
    /**
     * Set before sending the user to a system settings screen; onStart consumes it once to restart
     * location updates on return.
     */
    private var pendingSettingsReturn = false

    companion object {
        /**
         * Name reported by getScreenName.
         */
        private const val TRACKING_NAME = "AIHomeFragment"
    }

    override fun getScreenName(): String {
        return TRACKING_NAME
    }

    /**
     * Fails fast with a message naming the context when the host does not implement HomeCallback;
     * onDataRefreshing relies on this field being set.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            this.homeCallback = context as HomeCallback
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement HomeCallback")
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registers the fragment for options-menu callbacks so onCreateOptionsMenu and
        // onOptionsItemSelected are called.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
        // A host of any other type throws ClassCastException here; the presenter is created with
        // this fragment as its view and the host activity.
        this.mainActivity = activity as MainActivity?

        this.presenter = HomePresenter2(this, mainActivity)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_home, menu)
        // Kept so applyTheme can tint the share icon later.
        this.shareMenuItem = menu.findItem(R.id.menu_share_id)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The layout root is itself the SwipeRefreshLayout, so the inflated view is both the
        // returned root and the refresh layout.
        val view = inflater.inflate(R.layout.fragment_home_layout, container, false) as SwipeRefreshLayout
        this.refreshLayout = view
        this.recyclerView = view.findViewById(R.id.home_recyclerView_id)
        // The ad area comes from the activity, so ads shown here live outside this fragment's view
        // tree.
        this.adContainer = mainActivity!!.getAdLayout()

        refreshLayout!!.setOnRefreshListener(this)
        refreshLayout!!.setColorSchemeResources(R.color.colorPrimary)

        val context = mainActivity
        this.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        this.verticalMargin = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)
        val widthPixels = resources.displayMetrics.widthPixels
        // Example: a 1080 px wide screen with 24 px padding on each side gives (1080 - 48) / 3 =
        // 344.
        columnWidth = (widthPixels - recyclerView!!.paddingLeft - recyclerView!!.paddingRight) / 3
        this.spacingDecoration = BottomSpaceDecoration(verticalMargin)

        recyclerView!!.setHasFixedSize(false)
        recyclerView!!.setLayoutManager(layoutManager)
        recyclerView!!.addItemDecoration(spacingDecoration!!)

        // The spinner stays on until onItemsLoaded calls hideRefreshing.
        this.showRefreshing()

        // The list gets an adapter with no items right away; later results are pushed in through
        // setItems instead of a new adapter.
        setupAdapter(null)

        return view
    }

    /**
     * Unhooks the list, destroys the presenter and the ad manager, then drops every reference;
     * members that use these fields with !! must not run after this.
     */
    override fun onDestroy() {
        super.onDestroy()
        // detach refresh listener
        this.refreshLayout!!.setOnRefreshListener(null)
        this.refreshLayout!!.setOnRefreshListener(null)
        // remove adapter
        layoutManager!!.removeAllViews()
        recyclerView!!.setAdapter(null)
        recyclerView!!.removeItemDecoration(spacingDecoration!!)

        // stop presenter
        presenter!!.destroy()

        adapter?.clear()
        adManager?.destroy()

        adapter = null
        recyclerView = null
        layoutManager = null
        shareMenuItem = null
        refreshLayout = null
        adContainer = null
        presenter = null
        adManager = null
        mainActivity = null
    }

    /**
     * Show and hide done by fragment transactions do not pass through onPause/onResume, so the
     * presenter is paused and resumed here as well.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            this.presenter!!.pause()
        } else {
            this.presenter!!.resume()
        }
    }

    /**
     * Returning true consumes the item; false leaves unknown ids to other handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.add_place_id -> {
                FIPlacesActivity.start(mainActivity!!, true)
                return true
            }
            R.id.add_device_id -> {
                DevicesEditActivity.startDevicesEditWithAction(mainActivity!!)
                return true
            }
            R.id.menu_share_id -> {
                // While isDaMode() is true, sharing is refused with an error toast instead of
                // opening the share sheet.
                if(this.mainActivity!!.isDaMode()){
                    ToastHelper.showError(R.string.amap_da_disconnect)
                } else {
                    ShareSheet.show(this.mainActivity, ShareListener())
                }

                return true
            }
            else -> {
                return false
            }
        }
    }

    /**
     * The ad manager may not exist yet, so only an existing one is paused.
     */
    override fun onPause() {
        super.onPause()

        this.presenter!!.pause()
        this.adManager?.pauseAdmob()
    }

    /**
     * The swipe gesture runs three presenter steps in this order; after onDestroy the presenter is
     * null and the let skips them.
     */
    override fun onRefresh() {
        presenter?.let {
            it.startDashboardLoad()
            it.reconnectDevices()
            it.refreshCloudAndDevices()
        }
    }

    /**
     * Returning from a settings screen restarts the fragment, so the flag set before leaving
     * starts location updates once and is cleared.
     */
    override fun onStart() {
        super.onStart()
        if (pendingSettingsReturn) {
            pendingSettingsReturn = false
            presenter!!.startLocationUpdates()
        }
    }

    /**
     * Any result whose grants are all positive starts location updates; the only request made here
     * uses code 1 from onFooterClicked.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (ViewUtils.allGranted(grantResults)) {
            this.presenter!!.startLocationUpdates()
        }
    }

    override fun onResume() {
        super.onResume()
        this.presenter!!.resume()
        this.adManager?.resumeAdmob()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Tells the presenter the fragment is being suspended once its state has been saved.
        this.presenter!!.markSuspended()
    }

    /**
     * Callback implemented by the hosting activity.
     */
    interface HomeCallback {
        /**
         * Implemented by the host activity and called on each dashboard refresh.
         */
        fun onDashboardRefreshing()
    }

    /////// Methods of [HomePresenter2.HomeView]
    override fun onDataRefreshing() {
        // Every dashboard refresh also signals the host through onDashboardRefreshing.
        this.homeCallback!!.onDashboardRefreshing()
    }

    /**
     * The spinner is stopped even when the result is empty; an empty or null list leaves the
     * current rows unchanged.
     */
    override fun onItemsLoaded(items: ArrayList<ItemBean>?) {
        // end refreshing
        hideRefreshing()

        if (ViewUtils.isEmpty(items)) {
            return
        }

        // Local copy so the null check smart-casts; setupAdapter is only a fallback when no
        // adapter exists.
        val adapter = this.adapter
        if (adapter == null) {
            setupAdapter(items)
        } else {
            adapter.setItems(items)
        }
    }

    override fun onDisplayUpdate() {
        // Needs the adapter created in onCreateView; makes it reread its stored display
        // preferences.
        this.adapter!!.loadPreferences()
    }

    /**
     * A null config does nothing; latest may be null and is passed on as is.
     */
    override fun onDashboardLoaded(config: AppConfig?, latest: LatestBean?) {
        config ?: return

        val main = this.mainActivity
        val container = this.adContainer
        if (main != null && container != null) {
            // load ad
            if (this.adManager == null) adManager = AdManager.getInstance(main)
            // "domob" and "domob_pmp" both call showDomob, "none" removes the ad area, and any
            // other value leaves the container untouched.
            when (config.adType) {
                "BlueFocus" -> adManager!!.showBlueFocus(container, latest)
                "domob_pmp" -> adManager!!.showDomob(container, latest)
                "domob" -> adManager!!.showDomob(container, latest)
                "admob" -> adManager!!.showAdmob(container)
                "custom" -> adManager!!.showCustom(container, config.customRotation)
                "none" -> this.removeAdView()
            }
        }
    }

    /**
     * Removes the ad area and reloads the dashboard through the presenter.
     */
    override fun onUnlocked() {
        this.removeAdView()
        presenter?.startDashboardLoad()
    }

    /**
     * Hides and empties the container, then takes it out of its parent when it has one; the field
     * still points to it afterwards.
     */
    private fun removeAdView() {
        val child = this.adContainer ?: return
        child.visibility = View.GONE
        if (child.childCount > 0) child.removeAllViews()
        val parent = child.parent ?: return
        (parent as ViewGroup).removeView(adContainer)
    }

    override fun onMonitorChanged(monitor: DeviceDetail) {
        // Only the row whose view tag equals the device key is rebound, and only while it is on
        // screen.
        refreshItemByTag(monitor.deviceKey)
    }

    private fun showPhilipsLoginPrompt() {
        // The dialog appears only when resetUserSession returns true; it closes with Cancel or
        // Back but not by touching outside it.
        if (!this.presenter!!.resetUserSession()) return

        // alert dialog
        val builder = AlertDialog.Builder(mainActivity!!)
        builder.setTitle(R.string.Login_Fix420Title)
        builder.setMessage(R.string.Login_Fix420Message)
        builder.setPositiveButton(R.string.Login_PhilipsLogin) { _, _ -> PhilipsAccountActivity.launchManage(mainActivity!!) }
        builder.setNegativeButton(R.string.Common_Cancel, null)

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * The sync prompt is requested first and the login prompt second, so both can be open at once.
     */
    override fun onAppliancesUpdated() {
        this.showSyncPrompt()
        this.showPhilipsLoginPrompt()
    }

    override fun onSubscriptionFailed() {
        // Offers a restore through FIRemoveADActivity after a failed subscription; Cancel just
        // closes the dialog.
        val builder = AlertDialog.Builder(mainActivity!!)
        builder.setCancelable(true)
        builder.setTitle(R.string.RemoveAds_Title)
        builder.setMessage(getString(R.string.remove_ads_restore_hint))
        builder.setNegativeButton(R.string.Common_Cancel, null)
        builder.setPositiveButton(R.string.remove_ads_restore) { _, _ ->
            FIRemoveADActivity.start(mainActivity)
        }
        builder.show()
    }

    //////////////////////////////////////////////
    ///////////// Click events
    //////////////////////////////////////////////
    override fun onArrowClick(itemView: View) {
        // The clicked view's parent is the row view, and its layout position indexes the adapter;
        // the cast assumes the click came from a banner row.
        val viewHolder = itemView.parent as View
        val layoutParams = viewHolder.layoutParams as RecyclerView.LayoutParams
        val position = layoutParams.viewLayoutPosition
        val item = this.adapter!!.getItem(position) as BannerItem
        // Banners that are not foldable ignore the arrow.
        if (!item.foldable) return

        // The fold state lives in the item, and notifyItemChanged rebinds only this row so it
        // redraws with the new state.
        item.folded = !item.folded
        if (item.folded) {
            AppEvents.trackPromoteCardFold(item.campaignId)
        } else {
            AppEvents.trackPromoteCardUnfold(item.campaignId)
        }
        this.adapter!!.notifyItemChanged(position)
    }

    /**
     * Passes the banner's campaign id to presenter.saveSelectedDevice and tracks the event; the
     * row itself is not changed here.
     */
    override fun onNotInterestedClick(itemView: View) {
        val viewHolder = itemView.parent as View
        val layoutParams = viewHolder.layoutParams as RecyclerView.LayoutParams
        val position = layoutParams.viewLayoutPosition
        val item = this.adapter!!.getItem(position) as BannerItem
        presenter!!.saveSelectedDevice(item.campaignId)
        AppEvents.trackPromoteCardNotInterested(item.campaignId)
    }

    /**
     * Routes by actionType: "homelab" opens HomeLabActivity, "web" opens FIWebActivity, and any
     * other value goes to ViewUtils.openUrl; the action is tracked in all three cases.
     */
    override fun onPromoteCardClick(itemView: View) {
        val viewHolder = itemView.parent as View
        val layoutParams = viewHolder.layoutParams as RecyclerView.LayoutParams
        val position = layoutParams.viewLayoutPosition
        val item = this.adapter!!.getItem(position) as BannerItem
        val actionType = item.actionType

        // check action link value
        if ("homelab" == actionType) {
            HomeLabActivity.start(this, item.actionAddress)
        } else if ("web" == actionType) {
            FIWebActivity.launchSmart(mainActivity!!, item.actionAddress, "")
        } else {
            ViewUtils.openUrl(requireContext(), item.actionAddress)
        }
        AppEvents.trackPromoteCardAction(item.campaignId)
    }

    /**
     * Positions without an item are ignored, and view ids not listed here do nothing.
     */
    override fun onItemClick(view: View, pos: Int) {
        val item = this.adapter!!.getItem(pos) ?: return

        when (view.id) {
            R.id.dashboard_bulletin_icon_layout -> onBulletinClicked(item, view)
            R.id.dashboard_footer_layout -> onFooterClicked(item)
            R.id.dashboard_general_layout -> onGeneralClicked(item)
            R.id.dashboard_fennobex_layout -> {
                val deviceBean = item as DeviceItemBean
                FennoBexDetailsActivity.start(context, deviceBean.name)
            }
            R.id.dashboard_purifier_layout -> {
                val deviceBean = item as DeviceItemBean
                PhilipsControlActivity.startWithDevice(mainActivity, deviceBean.device)
            }
            R.id.dashboard_section_layout -> onSectionClicked(item)
        }
    }

    private fun onSectionClicked(item: ItemBean) {
        // Only items with code 200 react: preferences are reloaded, pending FennoBex work is
        // cancelled, and every row is rebound.
        if (200 != item.code) return
        this.onDisplayUpdate()
        this.presenter!!.cancelPendingFennoBex()
        // refresh all card first
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Opens place details for dashboard items and device screens for the two device codes; other
     * codes do nothing.
     */
    private fun onGeneralClicked(item: ItemBean) {
        when {
            ItemBean.CODE_DASHBOARD == item.code -> {
                val dashboard = item as DashboardBean
                FIPlaceDetailActivity.startWithLatest(mainActivity, dashboard.place, dashboard.latest)
            }
            ItemBean.CODE_DEVICE_DEFAULT == item.code -> {
                val deviceBean = item as DeviceItemBean
                MonitorDetailsActivity.start(context, deviceBean.device)
            }
            ItemBean.CODE_DEVICE_UNSUPPORTED == item.code -> {
                val deviceBean = item as DeviceItemBean
                PhilipsControlActivity.startWithDevice(mainActivity, deviceBean.device)
            }
        }
    }

    private fun onFooterClicked(item: ItemBean) {
        // Code 301 opens device editing and 302 opens the place list, the same screens as the two
        // "add" menu items.
        if (301 == item.code) {
            DevicesEditActivity.startDevicesEditWithAction(mainActivity!!)
        } else if (302 == item.code) {
            FIPlacesActivity.start(mainActivity!!, true)
        } else if (ItemBean.CODE_LOCATION_SWITCH == item.code) {
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The settings screen is opened only when some activity can handle it, but the return
            // flag is set either way.
            if (intent.resolveActivity(mainActivity!!.packageManager) != null) {
                startActivity(intent)
            }
            pendingSettingsReturn = true
        } else if (ItemBean.CODE_LOCATION_ADD == item.code) {
            // ask again while a rationale may be shown, otherwise open the app settings
            val fineLocation = Manifest.permission.ACCESS_FINE_LOCATION
            val coarseLocation = Manifest.permission.ACCESS_COARSE_LOCATION
            // The rationale check is false both before any request and after a permanent denial,
            // so in both cases the app details screen is opened instead of a dialog.
            if (shouldShowRequestPermissionRationale(fineLocation)
                || shouldShowRequestPermissionRationale(coarseLocation)) {
                // Request code 1 is answered in onRequestPermissionsResult.
                requestPermissions(arrayOf(fineLocation, coarseLocation), 1)
            } else {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // The package URI tells the details screen which app to show.
                intent.data = Uri.fromParts("package", "com.galrilor.airindex", null)
                startActivity(intent)
                pendingSettingsReturn = true
            }
        }
    }

    private fun onBulletinClicked(item: ItemBean, view: View) {
        // In DA mode bulletins do not open, matching the share menu.
        if (this.mainActivity!!.isDaMode()) {
            ToastHelper.showError(R.string.amap_da_disconnect)
            return
        }

        // The holder stored in the view's tag supplies the index into this dashboard item's
        // bulletin list.
        val holder = view.getTag(R.id.view_holder_tag) as DashboardAdapter.BulletinHolder
        val placeBean = item as DashboardBean

        if (ViewUtils.isEmpty(placeBean.bulletins)) return

        // The list is non-empty here, checked just above.
        val bean = placeBean.bulletins!![holder.position]
        FIWebActivity.launchSmart(mainActivity!!, bean.actionAddress, null, true)
        AppEvents.trackCampaignAction(bean.campaignId)
    }

    override fun onFennoBexStateChanged() {
        // Rebinds the visible row tagged "philips_fennobex", if any.
        refreshItemByTag("philips_fennobex")
    }

    //////////////////////////////////////////////
    /////// Firmware update (OTA) dialogs
    //////////////////////////////////////////////
    private var otaResumeDialog: AlertDialog? = null
    /**
     * Progress dialog built once in showOtaDialog and reused afterwards.
     */
    private var otaDialog: AlertDialog? = null
    /**
     * Only set by showOtaDialog, so progress updates depend on that dialog having been created.
     */
    private var otaProgressBar: ProgressBar? = null

    /**
     * Limits the resume prompt to the first onFilterAlert call for this fragment instance.
     */
    private var firstOtaCheck = true

    override fun onFilterAlert() {
        // The flag is cleared before the file lookup, so later calls never prompt, even when the
        // first found no file.
        if (!firstOtaCheck) return
        firstOtaCheck = false

        // ota file found ?
        val firmwareFile = this.presenter!!.findFirmwareFile() ?: return

        val builder = AlertDialog.Builder(this.mainActivity!!)
        builder.setCancelable(false)
        builder.setMessage(R.string.FennoBex_OTAResumePrompt)
        builder.setNegativeButton(R.string.Common_Cancel, null)
        // The progress dialog is shown before the file is handed to the presenter, so the progress
        // bar exists before onFilterProgress is called.
        builder.setPositiveButton(R.string.Common_OK) { _, _ ->
            this.showOtaDialog()
            this.presenter!!.setFirmwareFile(firmwareFile)
        }
        otaResumeDialog = builder.create()
        otaResumeDialog!!.show()
    }

    override fun onFilterProgress(progress: Int) {
        otaProgressBar!!.progress = progress
    }

    /**
     * Closes the progress dialog, then toasts: connected with downgrade means restored, connected
     * without it means flashed, not connected means failed.
     */
    override fun onDeviceConnectionChanged(connected: Boolean, downgrade: Boolean) {

        dismissOtaDialog()

        if (connected) {
            ToastHelper.showMessage(if (downgrade) R.string.FennoBex_FirmwareRestoreSucceeded else R.string.FennoBex_FlashFirmwareSucceeded)
        } else {
            ToastHelper.showMessage(R.string.FennoBex_FlashFirmwareFailed)
        }
    }

    private fun showOtaDialog() {
        // The content is inflated and the dialog built only once; later calls reshow the same
        // non-cancelable dialog.
        if (otaDialog == null) {
            val content = layoutInflater.inflate(R.layout.philips_fennobex_ota_dialog, null, false)
            otaProgressBar = content.findViewById(R.id.fennobex_ota_progressbar)
            val builder = AlertDialog.Builder(mainActivity!!)
            builder.setView(content)
            builder.setCancelable(false)
            otaDialog = builder.create()
        }

        if (!otaDialog!!.isShowing) this.otaDialog!!.show()
    }

    private fun dismissOtaDialog() {
        otaDialog?.let {
            if (it.isShowing) it.dismiss()
        }
    }

    private fun showSyncPrompt() {
        // Shown only when checkPendingRegistration returns true; the single button just closes the
        // dialog.
        if (!presenter!!.checkPendingRegistration()) return

        // promote
        val builder = AlertDialog.Builder(mainActivity!!)
        builder.setTitle(R.string.Login_SyncPromptTitlePhilips)
        builder.setMessage(R.string.Login_SyncPromptMessagePhilips)
        builder.setPositiveButton(R.string.Text_GotIt, null)
        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Each call replaces the adapter; the promote height and listener are set before it is
     * attached to the list.
     */
    private fun setupAdapter(items: ArrayList<ItemBean>?) {
        // 1. Create adapter
        adapter = DashboardAdapter(items, mainActivity!!)
        // 2. set promo height
        adapter!!.setPromoteHeight(this.columnWidth)
        // 3. Set listener
        adapter!!.setListener(this)
        // 4. Set adapter to recyclerView
        recyclerView!!.setAdapter(adapter)
    }

    /**
     * Finds the item view of the given appliance, updates its bean and rebinds the view.
     */
    override fun getApplianceBean(appliance: Device): DeviceItemBean? {
        // Only rows currently attached to the list are found by tag (appliance.eui64). Off-screen
        // appliances return null and are not updated.
        if (recyclerView == null || adapter == null) return null

        val itemView = recyclerView!!.findViewWithTag<View>(appliance.eui64) ?: return null
        // 2. get item viewHolder
        val viewHolder = recyclerView!!.getChildViewHolder(itemView)
        // 3. get this item's adapter position.
        val position = viewHolder.getAdapterPosition()
        // 4. get item bean
        val item = adapter!!.getItem(position) ?: return null
        // 5. update device status
        val deviceItem = item as DeviceItemBean
        // Updates the bean from the appliance's model number before rebinding.
        deviceItem.updateStatus(appliance.modelNumber)
        // 6. rebind in place while the view type still matches
        if (deviceItem.kind == viewHolder.getItemViewType()) {
            // A matching view type is rebound in place at once; otherwise notifyItemChanged lets
            // the list replace the holder with one of the new type.
            adapter!!.bindViewHolder(viewHolder, position)
        } else {
            adapter!!.notifyItemChanged(position)
        }
        return deviceItem
    }

    /////////// Image Sharing methods
    private fun renderItemBitmap(position: Int, idealContainerWidth: Int): Bitmap {
        // One holder per view type, created lazily and reused for every row of that type in one
        // share pass; createShareImage clears this map at the end.
        if (viewHolderCache == null) viewHolderCache = HashMap()

        // 1. get item view type.
        val viewType = adapter!!.getItemViewType(position)

        // 2. render item view
        var viewHolder = viewHolderCache!![viewType]
        if (viewHolder == null) {
            // Created with the list as parent for layout params, but never attached to it.
            viewHolder = adapter!!.createViewHolder(this.recyclerView!!, viewType)
            viewHolderCache!![viewType] = viewHolder
        }

        // View type 2 rows are cast to GeneralHolder and their bulletin layout emptied before each
        // bind of the reused holder.
        if (2 == viewType) {
            // detach bulletin views
            val generalHolder = viewHolder as DashboardAdapter.GeneralHolder
            val bulletinLayout = generalHolder.bulletinLayout
            bulletinLayout.removeAllViews()
        }

        adapter!!.onBindViewHolder(viewHolder, position)

        // 3. real size, and draw view into canvas
        var height = viewHolder.itemView.layoutParams.height
        // A fixed positive height is measured exactly; 0 or a negative size such as WRAP_CONTENT
        // (-2) is measured UNSPECIFIED with size 0, so the view chooses its own height.
        val heightMode = if (height < 1) {
            height = 0
            View.MeasureSpec.UNSPECIFIED
        } else {
            View.MeasureSpec.EXACTLY
        }
        viewHolder.itemView.measure(
            View.MeasureSpec.makeMeasureSpec(idealContainerWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, heightMode)
        )
        // Laid out at the origin so the drawing cache covers exactly the measured size.
        viewHolder.itemView.layout(0, 0, viewHolder.itemView.measuredWidth, viewHolder.itemView.measuredHeight)

        viewHolder.itemView.isDrawingCacheEnabled = true
        viewHolder.itemView.buildDrawingCache()
        // The bitmap is made from the drawing cache before destroyDrawingCache releases it.
        val cache = Bitmap.createBitmap(viewHolder.itemView.drawingCache)
        viewHolder.itemView.destroyDrawingCache()
        return cache
    }

    /**
     * Only rows currently on screen are found by tag; others are skipped.
     */
    private fun refreshItemByTag(tag: String) {
        if (recyclerView == null || adapter == null) return
        val itemView = recyclerView!!.findViewWithTag<View>(tag) ?: return

        val viewHolder = recyclerView!!.getChildViewHolder(itemView)
        val position = viewHolder.getAdapterPosition()
        // A negative position means the row has no adapter position yet, so nothing is rebound.
        if ( position < 0 ) return

        adapter!!.bindViewHolder(viewHolder, position)
    }

    private var viewHolderCache: HashMap<Int, RecyclerView.ViewHolder>? = null

    /**
     * Changes the spinner only when it is currently showing.
     */
    private fun hideRefreshing() {
        if (refreshLayout != null) {
            if (refreshLayout!!.isRefreshing) {
                refreshLayout!!.isRefreshing = false
            }
        }
    }

    /**
     * Starts the spinner only when it is not already running.
     */
    private fun showRefreshing() {
        if (refreshLayout != null) {
            if (!refreshLayout!!.isRefreshing) {
                refreshLayout!!.isRefreshing = true
            }
        }
    }

    /**
     * Needs the adapter, the list and the inflated menu; setting the same adapter again makes the
     * list rebind its rows so the new bulletin colors appear.
     */
    fun applyTheme(backgroundColor: Int, itemTextColor: Int, itemVisitedColor: Int) {
        // bulletin text colors
        adapter!!.updateBulletinColors(itemTextColor, itemVisitedColor)

        recyclerView!!.setAdapter(adapter)
        // bg color
        recyclerView!!.setBackgroundColor(backgroundColor)
        // share icon tint color
        DrawableCompat.setTint(shareMenuItem!!.icon!!, itemTextColor)
    }

    //////////////////////////////////////////////
    ////////// Share methods
    //////////////////////////////////////////////
    private inner class ShareListener: ShareSheet.TargetListener {
        /**
         * Builds the image and text on the selection callback itself, then hands both to
         * ShareLauncher.
         */
        override fun onSelected(target: ShareSheet.ShareTarget) {
            // Create ShareData which contains image path, title, text & target
            val data = ShareData.createImageShare(target, createShareImage(), buildShareText(), "dashboard")
            // Start share action
            ShareLauncher().startShare(mainActivity, data)
        }
    }

    // Create share image path for this time.
    private fun createShareImage(): String? {
        // With no adapter there is nothing to draw, and the share gets no image path.
        if (adapter == null) return null // requires create first.

        // 1. determine ideal size
        val horizontalMargin = this.resources.getDimensionPixelSize(R.dimen.home_horizontal_margin)
        val footerHeight = this.resources.getDimensionPixelSize(R.dimen.share_footer_height)
        // The app bar's current height is reserved at the top, where the app bar itself is drawn.
        val headerHeight = this.mainActivity!!.getAppBarLayout()!!.height // header height
        var targetWidth = 960
        // Tablets always use a 960 px wide image; phones use the list's current width.
        if (!ViewUtils.isTablet(requireContext())) {
            targetWidth = this.recyclerView!!.width
        }
        // Items are rendered at the image width minus both side margins and drawn at x =
        // horizontalMargin. Example: an image 1080 wide with a margin of 48 gives 984.
        val idealContainerWidth = targetWidth - horizontalMargin * 2
        var footerTop = headerHeight + footerHeight // total image height: header, footer and items

        // 2. render each view from adapter
        val itemCount = adapter!!.itemCount
        // An eighth of the heap limit in kilobytes; a 256 MB limit gives 262144 / 8 = 32768. An
        // item missing from the cache is skipped when drawing.
        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        val cacheSize = maxMemory / 8
        val itemsCache = LruCache<String, Bitmap>(cacheSize)
        var bitmap: Bitmap? = null
        for (idx in 0 until itemCount) {
            bitmap = renderItemBitmap(idx, idealContainerWidth)
            // Example: header 168, footer 120 and two rows of 400 and 300 with a 16 margin give
            // 168 + 120 + 416 + 316 = 1020.
            val offset = bitmap.height + verticalMargin
            // save item to share items map
            itemsCache.put("$idx", bitmap)
            // increase the image height
            footerTop += offset
        }

        // 3. create a bitmap.
        val shareBitmap = Bitmap.createBitmap(targetWidth, footerTop, Bitmap.Config.ARGB_8888)

        // 4. draw those view into this bitmap
        val shareCanvas = Canvas(shareBitmap)

        // 5. draw bg
        shareCanvas.drawColor(this.mainActivity!!.resolveColorAttr(R.attr.colorHomeBackground)) // home background color.
        // 6. draw header
        this.mainActivity!!.getAppBarLayout()!!.draw(shareCanvas)

        // 7. create new paint
        val paint = Paint()
        paint.isFilterBitmap = true
        paint.isAntiAlias = true

        // 8. draw each item
        var topMargin = headerHeight // init top margin
        // Rows are drawn at x = horizontalMargin and advance by the same height plus margin used
        // to size the image, so the footer lands right after the last row.
        for (idx in 0 until itemCount) {
            val itemBitmap = itemsCache.get("$idx") ?: continue
            shareCanvas.drawBitmap(itemBitmap, horizontalMargin.toFloat(), topMargin.toFloat(), paint)
            topMargin += itemBitmap.height + verticalMargin
            // Each row bitmap is freed as soon as it has been drawn, since nothing else uses it.
            itemBitmap.recycle()
        }

        // 9. draw footer view below the last item
        shareCanvas.save()
        // The footer is laid out at 0,0, so the canvas is shifted down to the end of the rows;
        // restore undoes the shift.
        shareCanvas.translate(0f, topMargin.toFloat())
        val footerView = createShareFooter(requireContext(), targetWidth, footerHeight)
        footerView.draw(shareCanvas)
        shareCanvas.restore()

        // 10. save bm into file, create file name and path
        val name = "${System.currentTimeMillis()}.png"
        // The file name is the current time in milliseconds; the cache path returned here becomes
        // the shared image.
        val path = BitmapUtils.saveBitmapToCache(shareBitmap, name)
        // 11. Recycle
        shareBitmap.recycle()

        // 12. clear viewHolder cache
        viewHolderCache?.clear()
        // The holder cache has been cleared, so the next share creates fresh holders.
        return path
    }

    /**
     * Walks dashboard items only; a place "Home" with index reading "AQI 42 Good" and no allergy
     * reading gives "Home:  AQI 42 Good  ,".
     */
    private fun buildShareText(): String {
        if (adapter == null) return ""
        val shareText = StringBuilder()

        val itemCount = adapter!!.itemCount
        for (idx in 0 until itemCount) {
            val item = adapter!!.getItem(idx) as ItemBean
            if (ItemBean.CODE_DASHBOARD != item.code) continue

            val dashboard = item as DashboardBean
            // Dashboard items are expected to carry both a place and a latest reading here.
            val placeBean = dashboard.place!!
            val latest = dashboard.latest!!
            val indexReading = latest.findIndexReading()
            val allergyReading = latest.findAllergyReading()
            shareText.append(String.format("%s: ", placeBean.name))
            if (indexReading != null) shareText.append(String.format(" %s %s %s ", indexReading.name, indexReading.value, indexReading.level)) // air index
            if (allergyReading != null) shareText.append(String.format("%s %s %s", allergyReading.name, allergyReading.value, allergyReading.level)) // allergy
            shareText.append(" ,")
        }
        return shareText.toString()
    }

    /**
     * Gives the footer an exact size, then measures and lays it out so it can be drawn to a canvas
     * without being attached to a window.
     */
    private fun createShareFooter(context: Context, w: Int, h: Int): View {
        // create footer view
        val footerView = ViewUtils.inflate(context, R.layout.share_footer_layout)
        val widthSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
        footerView.layoutParams = RelativeLayout.LayoutParams(w, h)
        footerView.measure(widthSpec, heightSpec)
        footerView.layout(0, 0, w, h)
        return footerView
    }


}
