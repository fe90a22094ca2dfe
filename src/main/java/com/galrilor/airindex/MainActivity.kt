/*
 * Hosts the app's main screen: a drawer-navigated activity that swaps one pane at a time (home,
 * map, news, rank or permissions) into the main_content_id container. Non-home panes are added and
 * removed by tag, while the home pane is only hidden and shown again, so its state survives
 * navigation. onCreate builds the presenter and views, then shows either the home pane or the
 * permission pane, and routes the launch intent to a deep link or a detail activity. onStart
 * removes any pane the system restored, reapplies colors when the theme mode has changed and
 * rebuilds a visible map. onPostCreate runs the consent check and may show an interstitial ad. The
 * companion helpers relaunch the app with extras that handleIntent reads.
 */
package com.galrilor.airindex

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.galrilor.airindex.activity.DABasicActivity
import com.galrilor.airindex.activity.DevicesEditActivity
import com.galrilor.airindex.activity.FIAboutActivity
import com.galrilor.airindex.activity.FIPlaceDetailActivity
import com.galrilor.airindex.activity.FIPlacesEditActivity
import com.galrilor.airindex.activity.FISettingActivity
import com.galrilor.airindex.activity.FennoBexDetailsActivity
import com.galrilor.airindex.activity.MonitorDetailsActivity
import com.galrilor.airindex.activity.PhilipsControlActivity
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationView
import app.ads.DeepLinkHandler
import app.ads.MainPresenter
import consent.ConsentChecker
import ads.AdManager
import ads.AppEvents
import app.fragments.AqiMapFragment
import app.fragments.HomeFragment2
import app.fragments.NewsFragment
import app.fragments.PermissionFragment
import app.fragments.RankFragment
import app.fragments.SolutionsFragment
import app.util2.ViewUtils

/**
 * 主页
 */
class MainActivity : DABasicActivity(), NavigationView.OnNavigationItemSelectedListener, PermissionFragment.OnFragmentInteractionListener, MainPresenter.MainView, DeepLinkHandler.DeepLinkCallback, HomeFragment2.HomeCallback {
    /**
     * Created in onCreate before super.onCreate and nulled in onDestroy; most methods dereference
     * it with !!, so they must only run between those two calls.
     */
    private var presenter: MainPresenter? = null
    private var adManager: AdManager? = null
    /**
     * Set by SystemUiListener when an ad appears and cleared when it finishes, so the saved system
     * UI flags are restored at most once per shown ad.
     */
    private var fullscreen: Boolean = false

    /**
     * Theme mode last seen in onCreate or onStart; onStart reapplies colors only when themeMode
     * differs from it. In applyTheme, mode 1, mode 2 and modes 3/4 pick their own styles, and any
     * other value falls back to the auto style.
     */
    private var theme = 0
    // 所有显示UI
    private var drawerLayout: DrawerLayout? = null
    private var navigationView: NavigationView? = null
    private var appBarLayout: AppBarLayout? = null
    private var toolbar: Toolbar? = null
    private var drawerToggle: ActionBarDrawerToggle? = null
    private var versionView: TextView? = null
    private var adLayout : FrameLayout? = null
    // 所有显示Fragment
    private var homeFragment: HomeFragment2? = null
    private var mapFragment: AqiMapFragment? = null
    /**
     * Holds the pane opened by openSolutions, which is a NewsFragment even though the field name
     * suggests otherwise.
     */
    private var solutionsFragment: NewsFragment? = null
    private var adFragment: SolutionsFragment? = null
    private var rankFragment: RankFragment? = null
    // tag用来删除Fragment
    private var currentTag: String? = null
    /**
     * Compared by identity with homeFragment and mapFragment to tell whether that pane is already
     * the one on screen.
     */
    private var currentFragment: Fragment? = null
    // The pane restored with the activity; onStart removes it once its view exists.
    private var restoredPane: Fragment? = null

    /**
     * A single transaction removes the previous non-home pane (found through currentTag), hides
     * home and adds the new pane. Because home is hidden rather than removed, returning to it
     * keeps its views and data.
     */
    private fun showFragment(fragment: Fragment, tag: String) {
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        // 如果记录了Tag
        if (!TextUtils.isEmpty(currentTag)) {
            // fragment非空, 则删除当前显示的Fragment
            val removed = fm.findFragmentByTag(currentTag)
            if (removed != null) transaction.remove(removed)
        }
        // 隐藏homeFragment
        if (homeFragment != null && !homeFragment!!.isHidden) transaction.hide(homeFragment!!)
        // 显示Fragment
        transaction.add(R.id.main_content_id, fragment, tag)
        transaction.commit()
        // Runs the commit at once, so the pane is attached and findFragmentByTag can see it before
        // this method returns.
        fm.executePendingTransactions()
        // 记录Tag
        currentTag = tag
        currentFragment = fragment
        AppEvents.noOp(tag)
    }

    /**
     * Builds a new full-screen map every time it is called, centred on the app's last known
     * location with a radius of 4.5; refreshMapIfVisible depends on this rebuild.
     */
    private fun showMapFragment() {
        setTitle(R.string.Map_Title)
        val app = App.getInstance()
        val location: Location? = app.lastLocation
        var radius = 4.5f
        // With no known location, lat and lon both fall back to 0.0, and the map is centred on
        // 0.0, 0.0.
        var lat = location?.run {latitude} ?: 0.0
        var lon = location?.run {longitude} ?: 0.0
        val fragment = AqiMapFragment.newFullScreenInstance(lat, lon, radius)
        mapFragment = fragment
        showFragment(fragment, "AQIMap")
    }

    private fun showSolutionsFragment() {
        // Choosing Solutions again while the news pane is showing does nothing, instead of adding
        // a duplicate pane.
        if (NewsFragment.tag == currentTag) return
        solutionsFragment = NewsFragment.newInstance()
        setTitle(R.string.Solutions_Title)
        showFragment(solutionsFragment!!, NewsFragment.tag)
    }

    // 显示权限Fragment
    private fun showPermissionsFragment() {
        // While permissions are requested, the app bar is hidden and the drawer is locked shut;
        // onPermissionFlowFinished undoes both.
        appBarLayout!!.visibility = View.GONE
        drawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT)
        showFragment(PermissionFragment.create(), "Permissions")
    }

    // 显示Rank Fragment
    private fun showRankFragment(uri: Uri?) {
        // Same guard as for news; a deep link that opens rank while rank is already showing is
        // ignored, uri included.
        if ("AIRankFragment" == currentTag) return
        setTitle(R.string.rank_title)
        rankFragment = RankFragment.fromUri(uri)
        showFragment(rankFragment!!, "AIRankFragment")
    }

    // 开启Toolbar滚动
    private fun enableToolbarScrolling() {
        // The cast requires the toolbar to sit directly inside the AppBarLayout. Any non-zero
        // flags already set are left as they are.
        val params = toolbar!!.layoutParams as AppBarLayout.LayoutParams
        if (params.scrollFlags != 0) return
        params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
    }

    /**
     * Shows an interstitial only when the presenter reports the user is not signed in and has a
     * non-null pushToken. The token is matched against ViewUtils.key names to pick the provider;
     * "domob" and "domob_pmp" both lead to the Domob interstitial. adManager is stored before
     * matching, so onBackPressed can ask it whether an ad is showing.
     */
    private fun showAd() {
        val key = presenter!!.pushToken
        if (presenter!!.isSignedIn || key == null) return
        var decorView = window.decorView as FrameLayout
        var manager = AdManager.getInstance(this)
        adManager = manager
        if (ViewUtils.key("BlueFocus") == key) {
            manager.showBlueFocusInterstitial(decorView, SystemUiListener())
            return
        }
        if (ViewUtils.key("domob") == key) {
            manager.showDomobInterstitial(decorView, SystemUiListener())
            return
        }
        if (ViewUtils.key("domob_pmp") == key) {
            manager.showDomobInterstitial(decorView, SystemUiListener())
        }
    }

    // 显示AQIFragment(或者隐藏AQIMapScreen)
    private fun showAqiFragment() {
        // 如果侧滑开启, 关闭之
        if (drawerLayout!!.isDrawerOpen(GravityCompat.START)) drawerLayout!!.closeDrawer(GravityCompat.START)

        // Order matters: home must be current before the ad strip is shown, because only the home
        // pane keeps adLayout visible.
        showHomeFragment()
        enableToolbarScrolling()
        adLayout!!.visibility = View.VISIBLE
    }

    private fun showMapScreen() {
        if (drawerLayout!!.isDrawerOpen(GravityCompat.START)) drawerLayout!!.closeDrawer(GravityCompat.START)
        // 如果mapFragment正在显示, 返回
        if (mapFragment != null && currentFragment === mapFragment) return
        showMapFragment()
        // The full-screen map keeps the toolbar fixed and hides the ad strip.
        disableToolbarScrolling()
        adLayout!!.visibility = View.GONE
    }

    // 如果MapView显示, 则刷新MapView
    private fun refreshMapIfVisible() {
        val fragment = mapFragment
        if (fragment != null && currentFragment === fragment) {
            showMapFragment()
        }
    }

    /**
     * Switches the activity style for the given mode, then reads colors from that style and pushes
     * them into the drawer toggle, toolbar, navigation menu, system bars and every added pane. It
     * needs initViews to have run and homeFragment to be non-null, since both are dereferenced
     * with !!.
     */
    private fun applyTheme(theme: Int) {
        val window = window
        when {
            2 == theme -> {
                setTheme(R.style.AppTheme_NoActionBar_Launcher)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // On M and later, modes 2 and 3/4 clear every system UI flag, while mode 1
                    // sets a fixed non-zero flag value instead.
                    window.decorView.systemUiVisibility = 0
                }
            }
            3 == theme || 4 == theme -> {
                setTheme(R.style.AppTheme_Dark_NoActionBar_Launcher)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    window.decorView.systemUiVisibility = 0
                }
            }
            1 == theme -> {
                setTheme(R.style.AppTheme_Light_NoActionBar_Launcher)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    window.decorView.systemUiVisibility = 8208
                }
            }
            else -> setTheme(R.style.AppTheme_Auto_NoActionBar_Launcher)
        }
        // Each position in this array matches the index passed to getColor/getDrawable below (0 to
        // 6), so reordering one without the other swaps colors. A missing attribute reads as 0.
        val attributes = intArrayOf(R.attr.colorAppBackground, R.attr.colorPrimary, R.attr.colorPrimaryDark, R.attr.textColorPrimaryApp, R.attr.textColorSecondaryApp, R.attr.colorHomeBackground, R.attr.navMenuItemBackground)
        val array = obtainStyledAttributes(attributes)
        val color_app_bg = array.getColor(0, 0)
        val color_app_primary = array.getColor(1, 0)
        val color_app_primary_dark = array.getColor(2, 0)
        val color_text_primary = array.getColor(3, 0)
        val color_text_secondary = array.getColor(4, 0)
        val color_home_bg = array.getColor(5, 0)
        val color_menu_bg = array.getDrawable(6)
        array.recycle()
        // menu bar colors 汉堡包
        val arrowDrawable = drawerToggle!!.drawerArrowDrawable
        arrowDrawable.color = color_text_primary
        // 设置Toolbar
        val toolbar = toolbar!!
        toolbar.setBackgroundColor(color_app_primary)
        toolbar.setTitleTextColor(color_text_primary) // for 21
        // menu colors, 如果白色数据, 则用黑色字体黑色图标
        val colorId = if (1 == theme) R.color.drawer_menu_icon_color else android.R.color.white
        val icon_text_color = resources.getColorStateList(colorId)
        navigationView!!.itemTextColor = icon_text_color
        navigationView!!.itemIconTintList = icon_text_color
        navigationView!!.setBackgroundColor(color_app_primary)
        navigationView!!.itemBackground = color_menu_bg
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            drawerLayout!!.setStatusBarBackgroundColor(color_app_primary_dark)
            window.navigationBarColor = color_app_primary
        }
        // 通知HomeFragment更新颜色
        homeFragment!!.applyTheme(color_home_bg, color_text_primary, color_text_secondary)
        // `?: false` skips a pane that was never created, as well as one that exists but is not
        // attached.
        if (rankFragment?.isAdded ?: false) {
            rankFragment!!.applyColors(color_app_primary, color_text_primary, color_text_secondary)
        }
        if (mapFragment?.isAdded ?: false) {
            mapFragment!!.applyTint(color_app_bg, color_text_primary, color_text_secondary)
        }
    }

    // 关闭Toolbar滚动
    private fun disableToolbarScrolling() {
        // Mirror of enableToolbarScrolling: clearing the flags pins the toolbar, and it returns
        // early when the flags are already cleared.
        val params = toolbar!!.layoutParams as AppBarLayout.LayoutParams
        if (params.scrollFlags == 0) return
        params.scrollFlags = 0
    }

    // 透明显示
    private fun makeWindowTransparent() {
        window.setBackgroundDrawableResource(android.R.color.transparent)
    }

    // 处理Scheme跳转
    private fun handleDeepLink(intent: Intent): Boolean {
        val uri = intent.data ?: return false
        return DeepLinkHandler(this, this@MainActivity).handleUri(uri)
    }

    /**
     * A handled deep link takes precedence over the "type" extra, and an empty type ends the
     * method. For example, type "place_id" with extras id and placeName opens
     * FIPlaceDetailActivity; an unknown type is ignored. This runs both for the launch intent and
     * for intents delivered through onNewIntent.
     */
    private fun handleIntent(intent: Intent) {
        val fromDeepLink = handleDeepLink(intent)
        val type = intent.getStringExtra("type")
        if (fromDeepLink || TextUtils.isEmpty(type)) return
        when {
            "place_id" == type -> {
                val placeName = intent.getStringExtra("placeName")
                FIPlaceDetailActivity.startWithId(this, intent.getStringExtra("id"),placeName)
            }
            "device_id" == type -> {
                MonitorDetailsActivity.startById(this, intent.getStringExtra("deviceId"))
            }
            "FennoBex" == type -> {
                FennoBexDetailsActivity.start(this, intent.getStringExtra("deviceId"))
            }
            "purifier" == type -> {
                PhilipsControlActivity.start(this, intent.getStringExtra("deviceId"))
            }
        }
    }

    /**
     * Binds the views, installs the toolbar as the support action bar and creates the drawer
     * toggle from drawerLayout and toolbar, so both must be bound first. It must run before
     * applyTheme or any show method, because those dereference these fields with !!.
     */
    private fun initViews() {
        val coordinatorLayout = findViewById<View>(R.id.main_coordinator_id) as CoordinatorLayout
        adLayout = findViewById<View>(R.id.main_ad_layout) as FrameLayout
        navigationView = findViewById<View>(R.id.main_navigation_id) as NavigationView
        val headerView = navigationView!!.getHeaderView(0)
        versionView = headerView.findViewById<View>(R.id.mainNav_versionView_id) as TextView
        drawerLayout = findViewById<View>(R.id.main_drawer_id) as DrawerLayout
        appBarLayout = findViewById<View>(R.id.main_appBar_id) as AppBarLayout
        toolbar = findViewById<View>(R.id.main_toolBar_id) as Toolbar
        // 设置ToolBar + DrawerToggle
        setSupportActionBar(toolbar)
        drawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name)
        // 设置汉堡包
        val drawerBar = supportActionBar
        drawerBar!!.setDisplayHomeAsUpEnabled(true)
        drawerBar.setHomeButtonEnabled(true)
        navigationView!!.setNavigationItemSelectedListener(this)
        // 版本设置
        versionView!!.text = "Ver ${BuildConfig.VERSION_NAME}"
    }

    /**
     * Removes whichever non-home pane is current and clears currentTag, then shows home. Home is
     * re-shown when it already exists, and added only when it doesn't.
     */
    fun showHomeFragment() {
        // 如果fragment存在, 且正在显示, 返回
        if (homeFragment != null && currentFragment === homeFragment) return
        setTitle(R.string.app_name)
        // 清空home之外的其他Fragment
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        if (!TextUtils.isEmpty(currentTag)) {
            // fragment非空, 则删除之
            val fragment = fm.findFragmentByTag(currentTag)
            if (fragment != null) transaction.remove(fragment)
            currentTag = null
        }
        // 显示HomeFragment
        val fragment = fm.findFragmentByTag("AIHomeFragment")
        if (fragment == null) {
            if (homeFragment == null) {
                homeFragment = HomeFragment2()
            }
            transaction.add(R.id.main_content_id, homeFragment!!, "AIHomeFragment")
        } else {
            homeFragment = fragment as HomeFragment2
            transaction.show(fragment)
        }
        transaction.commit()
        fm.executePendingTransactions()
        currentFragment = homeFragment
        // 记录Tag
        AppEvents.noOp("AIHomeFragment")
    }

    /**
     * Reverses the lock that showPermissionsFragment set up, then lands on home.
     */
    override fun onPermissionFlowFinished() {
        appBarLayout!!.visibility = View.VISIBLE
        drawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT)
        showHomeFragment()
    }

    /**
     * Returns true so the tapped item is displayed as selected. Map, AQI, Solutions and Rank swap
     * panes in place, while the other items start separate activities and leave the current pane
     * untouched.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.drawer_menu_map_id -> {
                showMapScreen()
            }
            R.id.drawer_menu_aqi_id -> showAqiFragment()
            R.id.drawer_menu_solution_id -> openSolutions()
            R.id.drawer_menu_rank_id -> openRank(null)
            R.id.drawer_menu_edit_devices_id -> DevicesEditActivity.startDevicesEdit(this)
            R.id.drawer_menu_edit_places_id -> FIPlacesEditActivity.start(this)
            R.id.drawer_menu_setting_id -> FISettingActivity.start(this)
            R.id.drawer_menu_about_id -> {
                FIAboutActivity.start(this)
            }
        }
        return true
    }

    /**
     * Also called by DeepLinkHandler with a URI; a call from the drawer passes null.
     */
    override fun openRank(uri: Uri?) {
        if (drawerLayout!!.isDrawerOpen(GravityCompat.START)) drawerLayout!!.closeDrawer(GravityCompat.START)
        showRankFragment(uri)
        enableToolbarScrolling()
        adLayout!!.visibility = View.GONE
    }

    override fun openSolutions() {
        if (drawerLayout!!.isDrawerOpen(GravityCompat.START)) drawerLayout!!.closeDrawer(GravityCompat.START)
        showSolutionsFragment()
        disableToolbarScrolling()
        adLayout!!.visibility = View.GONE
    }

    /**
     * Back is handled in this order: close the open drawer, swallow the press while adManager
     * reports isAvailable, let adFragment go back, return to home, and only then leave. For
     * example, on the map pane with no ad showing, the first press returns home and checks the AQI
     * menu item, and the second press exits.
     */
    override fun onBackPressed() {
        // 如果左滑开启
        if (drawerLayout!!.isDrawerOpen(GravityCompat.START)) {
            //隐藏左滑
            drawerLayout!!.closeDrawer(GravityCompat.START)
            return
        }
        if (adManager?.isAvailable ?: false) return
        if (adFragment?.goBackIfPossible() ?: false) return
        // 如果homefragment不显示, 则跳转至首页
        if (homeFragment != null && homeFragment !== currentFragment) {
            // 跳转至homeFragment
            showAqiFragment()
            navigationView!!.setCheckedItem(R.id.drawer_menu_aqi_id)
            return
        }
        super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Do not forget to pass the configuration change to the drawerToggle:
        drawerToggle!!.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        presenter = MainPresenter(this, this)
        // 程序启动
        savedInstanceState ?: presenter!!.start()
        super.onCreate(savedInstanceState)
        // currentTag itself is not restored, so showFragment could not find this pane by tag; it
        // is kept here so that onStart can remove it.
        restoredPane = savedInstanceState?.getString("currentTag")?.let { supportFragmentManager.findFragmentByTag(it) }
        // Recording the mode here means onStart calls applyTheme only if the mode changes after
        // creation.
        theme = themeMode
        applyLauncherTheme(theme)
        setContentView(R.layout.activity_main)
        initViews()
        presenter!!.ensureClientId()
        // 如果permission错误，提示用户选择某些Permission
        if (presenter!!.hasPermissions) showHomeFragment()
        else showPermissionsFragment()
        handleIntent(intent)
        makeWindowTransparent()
        AppEvents.trackAppLaunch()
        // Set to true here and back to false in onDestroy, so the App singleton can tell whether
        // this activity exists.
        App.getInstance().mainActivityAlive = true
    }

    /**
     * Releases the presenter and drops the listener and the view and fragment references after the
     * framework has torn down.
     */
    override fun onDestroy() {
        super.onDestroy()
        App.getInstance().mainActivityAlive = false
        presenter?.run {
            release()
            presenter = null
        }
        navigationView!!.setNavigationItemSelectedListener(null)
        navigationView = null
        adManager = null
        homeFragment = null
        rankFragment = null
        mapFragment = null
        adFragment = null
        currentFragment = null
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // 如果左滑开启, 则关闭之
        if (drawerLayout!!.isDrawerOpen(GravityCompat.START)) drawerLayout!!.closeDrawer(GravityCompat.START)
        AppEvents.reportPause(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle!!.syncState()
        // The consent check runs only when the presenter asks for it; a declined result finishes
        // the activity through finishIfDeclined.
        if (presenter!!.shouldShowUpdate()) {
            ConsentChecker(this).check { finishIfDeclined(it) }
        }
        // Runs on every onPostCreate, after the drawer toggle has synced, so an interstitial may
        // appear again after the activity is recreated.
        showAd()
    }

    override fun onResume() {
        super.onResume()
        AppEvents.reportResume(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the tag is saved, because the fragments themselves are restored by the
        // FragmentManager.
        outState.putString("currentTag", currentTag)
    }

    override fun onStart() {
        super.onStart()
        // commitNow removes the restored pane synchronously, so it is gone before the theme or map
        // code below touches the fragments.
        restoredPane?.let { supportFragmentManager.beginTransaction().remove(it).commitNow() }
        restoredPane = null
        // Example: the activity was created in mode 0 and the user picks mode 3 in settings; on
        // return, 3 != 0, so the field becomes 3 and applyTheme(3) applies the dark style.
        val theme = themeMode
        if (theme != this.theme) {
            this.theme = theme
            applyTheme(theme)
        }
        // 如果MapView显示, 则刷新MapView
        refreshMapIfVisible()
    }

    /**
     * The Solutions menu item is shown once the presenter reports a selected device; nothing here
     * hides it again.
     */
    override fun onDashboardRefreshing() {
        val menus = navigationView!!.menu
        val item = menus.findItem(R.id.drawer_menu_solution_id)
        if (presenter!!.hasSelectedDevice()) {
            item.isVisible = true
        }
    }

    fun getAppBarLayout(): AppBarLayout? {
        return appBarLayout
    }

    fun getAdLayout(): FrameLayout? {
        return adLayout
    }

    /**
     * Makes the window fullscreen while an interstitial is on screen and then puts the previous
     * flags back. Each showAd call creates a new listener, so lastUiVisibility belongs to one ad
     * only.
     */
    private inner class SystemUiListener : AdManager.AdCallback {
        private var lastUiVisibility: Int = 0

        override fun onAdShown() {
            this@MainActivity.fullscreen = true
            val decorView = this@MainActivity.window.decorView
            lastUiVisibility = decorView.systemUiVisibility
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // On KitKat and later, IMMERSIVE_STICKY keeps the bars hidden after the user
                // swipes them in; older versions use the same flags without it.
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            } else {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
            }
        }

        override fun onFinish() {
            // Without this guard, a finish with no preceding onAdShown would overwrite the system
            // UI flags with the initial 0.
            if (!this@MainActivity.fullscreen) return
            this@MainActivity.fullscreen = false
            val decorView = this@MainActivity.window.decorView
            decorView.systemUiVisibility = lastUiVisibility
        }
    }

    /**
     * The DeepLinkCallback error, invalid-link and added events leave the UI unchanged.
     */
    override fun onError() {}

    override fun onInvalidLink() {}

    override fun onAdded() {}

    private fun finishIfDeclined(agreed: Boolean) {
        if (!agreed) finish()
    }

    companion object {

        /**
         * Relaunches through the package's launch intent, not an explicit component, so the app
         * opens at its launcher entry.
         */
        fun startMainApp(context: Context) {
            val pm = context.packageManager
            val intent = pm.getLaunchIntentForPackage("com.galrilor.airindex")
            context.startActivity(intent)
        }

        /**
         * handleIntent reads these extras: type "device_id" opens MonitorDetailsActivity,
         * "FennoBex" opens FennoBexDetailsActivity and "purifier" opens PhilipsControlActivity,
         * each given deviceId.
         */
        fun startWithDevice(context: Context, deviceId: String?, type: String?) {
            val pm = context.packageManager
            val intent = pm.getLaunchIntentForPackage("com.galrilor.airindex")
            intent!!.putExtra("deviceId", deviceId)
            intent.putExtra("type", type)
            context.startActivity(intent)
        }

        /**
         * The type is fixed to "place_id", so handleIntent passes id and placeName to
         * FIPlaceDetailActivity.
         */
        fun startWithPlace(context: Context, id: String?, placeName: String?) {
            val pm = context.packageManager
            val intent = pm.getLaunchIntentForPackage("com.galrilor.airindex")
            intent!!.putExtra("id", id)
            intent.putExtra("placeName", placeName)
            intent.putExtra("type", "place_id")
            context.startActivity(intent)
        }

        // The URL goes in as the launch intent's data, so handleIntent passes it to DeepLinkHandler.
        fun startWithUrl(context: Context, url: String?) {
            val intent = context.packageManager.getLaunchIntentForPackage("com.galrilor.airindex")
            intent!!.data = Uri.parse(url)
            context.startActivity(intent)
        }
    }
}
