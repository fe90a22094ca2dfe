/*
 * Shows the consent library's privacy-settings screen inside this activity's own toolbar and
 * container, and returns RESULT_OK when the user leaves. onCreate applies the theme, sets the
 * layout and toolbar, then reads the AppInfra and consent definitions from the user registration
 * object so that launchCswFragment can pass them to CswInterface. The privacy-notice callback is
 * registered on the PermissionHelper singleton while the activity lives and cleared in onDestroy.
 * Pause and resume report the page to AppEvents under the tag field.
 */
package com.galrilor.airindex.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.philips.PhilipsServiceManager
import com.philips.platform.appinfra.AppInfra
import com.philips.platform.csw.CswDependencies
import com.philips.platform.csw.CswInterface
import com.philips.platform.csw.CswLaunchInput
import com.philips.platform.csw.permission.MyAccountUIEventListener
import com.philips.platform.csw.permission.PermissionHelper
import com.philips.platform.pif.chi.datamodel.ConsentDefinition
import com.philips.platform.uappframework.launcher.FragmentLauncher
import com.philips.platform.uappframework.listener.ActionBarListener
import com.philips.platform.uappframework.uappinput.UappSettings
import ads.AppEvents

class PhilipsPrivacyActivity: BasicActivity() {

    private var toolbar: Toolbar? = null
    private var appInfra: AppInfra? = null
    private var consentDefinitions: ArrayList<ConsentDefinition>? = null
    private val tag = "PhilipsPrivacyActivity"

    private fun initToolbar() {
        // The cast assumes the layout set in onCreate holds a Toolbar under this id, so this must
        // run after setContentView.
        toolbar = findViewById<View>(R.id.philips_fragment_toolbar_id) as Toolbar
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(false)
        actionBar.setDisplayShowTitleEnabled(false)
        setTitle(R.string.Philips_PrivacySettings)

        // In dark mode on API 29 and above, the toolbar takes the window's status bar colour so
        // the two match; otherwise it keeps its layout background.
        if (useStatusBarColor()) {
            toolbar!!.setBackgroundColor(window.statusBarColor)
        }
    }

    private fun useStatusBarColor(): Boolean {
        // True only above Android P (API 29 and up) and when the app reports dark mode;
        // initToolbar and applyTheme both branch on it.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P &&
                App.instance.isDarkMode
    }

    /**
     * Both overloads do nothing, so title or back-button changes asked for by the launched
     * fragment never reach this activity's toolbar.
     */
    private val actionBarListener = object:ActionBarListener {
        override fun updateActionBar(titleRes: Int, showBack: Boolean) {
        }

        override fun updateActionBar(title: String, showBack: Boolean) {
        }
    }

    /**
     * The object captures this activity through this@PhilipsPrivacyActivity, which is why
     * onDestroy removes it from the PermissionHelper singleton.
     */
    private val myAccountListener = object: MyAccountUIEventListener {
        override fun onPrivacyNoticeClicked() {
            val bean = App.instance.getBrand("philips")
            // privacyPolicyUrl is read through a safe call, so a missing brand entry passes null
            // as the URL to launchSmart.
            FIWebActivity.launcher.launchSmart(this@PhilipsPrivacyActivity, bean?.privacyPolicyUrl, null)
        }
    }

    /**
     * Relies on appInfra and consentDefinitions already being read in onCreate; both are handed to
     * the library here as they stand.
     */
    private fun launchCswFragment() {
        val context: Context = applicationContext

        PermissionHelper.getInstance().setMyAccountUIEventListener(myAccountListener)

        val philipsDependencies = CswDependencies(appInfra)
        val settings = UappSettings(context)
        // The fragment is placed into philips_fragment_container_id, which exists only after
        // setContentView has run.
        val launcher = FragmentLauncher(this, R.id.philips_fragment_container_id, actionBarListener)
        val input = CswLaunchInput(context,consentDefinitions)
        // Without a back-stack entry, Back does not pop the fragment and instead reaches this
        // activity's onBackPressed.
        input.addToBackStack(false)

        val ci = CswInterface()
        ci.init(philipsDependencies, settings)
        ci.launch(launcher, input)
    }

    /**
     * Called before setContentView so the chosen theme and window flags apply when the layout is
     * built.
     */
    private fun applyTheme() {
        if (useStatusBarColor()) {
            setTheme(R.style.Theme_DLS_Gray_VeryDark)
            return
        }

        // Use dark icon color.
        // -1 white, -16777216 black
        val apiLevel = Build.VERSION.SDK_INT
        // Before API 23 the light status-bar flag does not exist, so the window is left unchanged.
        if ( apiLevel < Build.VERSION_CODES.M) return
        window.navigationBarColor = Color.WHITE
        if ( apiLevel >= Build.VERSION_CODES.O) {
            // API 26 and up can also darken navigation bar icons, which is needed because the
            // navigation bar was just set to white.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    override fun onBackPressed() {
        // Back never calls super; it always ends the screen with RESULT_OK, the same result as the
        // Done menu item.
        setResult(RESULT_OK)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyTheme()
        // 状态栏为白色时，文字图标为黑。
        setContentView(R.layout.philips_fragment_container)

        initToolbar()

        // These values must be read before launchCswFragment, which builds CswDependencies and
        // CswLaunchInput from them.
        val userRegistration = PhilipsServiceManager.getInstance().getUserRegistration(applicationContext)
        appInfra = userRegistration.getAppInfra()
        consentDefinitions = userRegistration.getConsentDefinitions()
        launchCswFragment()
        AppEvents.noOp(tag)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the singleton's reference to this activity's listener so the destroyed activity
        // is not kept by it.
        PermissionHelper.getInstance().setMyAccountUIEventListener(null)
        toolbar = null
        appInfra = null
        consentDefinitions  = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.menu_done_id -> {
                setResult(RESULT_OK)
                finish()
                true
            }
            android.R.id.home -> {
                onBackPressed()
                // Home goes through onBackPressed, so it also returns RESULT_OK.
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        AppEvents.reportPageEnd(tag)
        AppEvents.reportPause(this)
    }

    override fun onResume() {
        super.onResume()
        AppEvents.reportPageStart(tag)
        AppEvents.reportResume(this)
    }

    companion object {
        fun startForResult(fragment: Fragment, requestCode:Int) {
            // The caller fragment gets the result in its onActivityResult under requestCode.
            fragment.startActivityForResult(Intent(fragment.context, PhilipsPrivacyActivity::class.java), requestCode)
        }
    }
}
