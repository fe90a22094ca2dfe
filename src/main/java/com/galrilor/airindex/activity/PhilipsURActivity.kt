/*
 * Hosts the Philips user registration flow in a single fragment container and returns the
 * signed-in user's identifiers to the caller. onCreate applies the theme, builds the toolbar, gets
 * a PhilipsUrClient from PhilipsServiceManager and keeps its AppInfra. launchUserRegistration then
 * hands that AppInfra to URInterface, which places its screens in the container and reports back
 * through actionBarListener and RegistrationListener. The toolbar and the AppInfra must both be
 * set before the launch, because the listener dereferences the toolbar and the registration
 * dependencies are built from the AppInfra. When registration completes, the activity sets
 * RESULT_OK with "id" and "token" extras and finishes.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.Fragment
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.philips.PhilipsServiceManager
import com.philips.cdp.registration.configuration.RegistrationLaunchMode
import com.philips.cdp.registration.listener.UserRegistrationUIEventListener
import com.philips.cdp.registration.settings.RegistrationFunction
import com.philips.cdp.registration.ui.utils.URDependancies
import com.philips.cdp.registration.ui.utils.URInterface
import com.philips.cdp.registration.ui.utils.URLaunchInput
import com.philips.cdp.registration.ui.utils.URSettings
import com.philips.platform.appinfra.AppInfra
import com.philips.platform.uappframework.launcher.FragmentLauncher
import com.philips.platform.uappframework.listener.ActionBarListener
import com.philips.platform.uappframework.listener.BackEventListener
import io.bravotia.philips.ur.PhilipsUrClient
import ads.AppEvents
import app.util2.ViewUtils

@StabilityInferred(parameters = 0)
class PhilipsURActivity : BasicActivity() {
    private val logTag = "PhilipsUR"
    private var toolbar: Toolbar? = null
    private var urManager: PhilipsUrClient? = null
    private var appInfra: AppInfra? = null

    /**
     * Lets the registration screens set the toolbar title. The toolbar is non-null only between
     * initToolbar and onDestroy, so a call outside that window throws through the non-null
     * assertion.
     */
    private val actionBarListener = object : ActionBarListener {
        override fun updateActionBar(resource: Int, showBack: Boolean) {
            getToolbar(this@PhilipsURActivity)!!.setTitle(resource)
        }

        override fun updateActionBar(title: String, showBack: Boolean) {
            getToolbar(this@PhilipsURActivity)!!.title = title
        }
    }

    private inner class RegistrationListener : UserRegistrationUIEventListener {
        override fun onPrivacyPolicyClick(activity: Activity) {
            // Both links come from the "philips" brand entry held by App. If that brand is absent,
            // the click does nothing.
            val brandBean = App.getInstance().getBrand("philips") ?: return
            ViewUtils.openUrl(activity, brandBean.privacyPolicyUrl)
        }

        override fun onTermsAndConditionClick(activity: Activity) {
            val brandBean = App.getInstance().getBrand("philips") ?: return
            ViewUtils.openUrl(activity, brandBean.termsUrl)
        }

        override fun onPersonalConsentClick(activity: Activity) {
        }

        override fun onUserRegistrationComplete(activity: Activity) {
            // Reads the current user from the client. If there is no client or no user, the
            // activity stays open and no result is set.
            val user = getUrManager(this@PhilipsURActivity)?.getUser() ?: return
            // setResult and finish are called inside apply, so they resolve to the activity while
            // this is the result Intent carrying the Janrain UUID and the access token.
            Intent().apply {
                this.putExtra("id", user.janrainUUID)
                this.putExtra("token", user.accessToken)
                setResult(RESULT_OK, this)
                finish()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so that the inflated views pick up the chosen
        // theme.
        applyTheme()
        setContentView(R.layout.philips_fragment_container)
        initToolbar()
        // The client's AppInfra is captured here because launchUserRegistration passes it into
        // URDependancies.
        urManager = PhilipsServiceManager.getInstance().getUserRegistration(applicationContext).also {
            appInfra = it.getAppInfra()
        }
        launchUserRegistration()
        AppEvents.noOp(logTag)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the references so the finished activity no longer holds the toolbar, the client or
        // the AppInfra.
        toolbar = null
        appInfra = null
        urManager = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        AppEvents.reportPageEnd(logTag)
        AppEvents.reportPause(this)
    }

    override fun onResume() {
        super.onResume()
        AppEvents.reportPageStart(logTag)
        AppEvents.reportResume(this)
    }

    /**
     * These helpers read the fields through an explicit activity reference, so the listener
     * objects can reach them.
     */
    private fun getToolbar(activity: PhilipsURActivity) = activity.toolbar
    private fun getUrManager(activity: PhilipsURActivity) = activity.urManager

    private fun initToolbar() {
        toolbar = findViewById<View>(R.id.philips_fragment_toolbar_id) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.apply {
            // The title is hidden on the support action bar. Titles pushed by actionBarListener
            // are set on the Toolbar object directly.
            setDisplayHomeAsUpEnabled(false)
            setDisplayShowTitleEnabled(false)
        }
        if (isDarkThemeEnabled()) {
            // In dark mode the toolbar takes the window's status bar colour, so the two bars look
            // like one surface.
            toolbar!!.setBackgroundColor(window.statusBarColor)
        }
    }

    /**
     * True only on API 29 and above (greater than P, which is 28) and when App reports dark mode.
     * For example, API 28 with dark mode on still gets the light setup.
     */
    private fun isDarkThemeEnabled() = Build.VERSION.SDK_INT > Build.VERSION_CODES.P && App.getInstance().isDarkMode

    private fun applyTheme() {
        if (isDarkThemeEnabled()) {
            setTheme(R.style.Theme_DLS_Gray_VeryDark)
        } else{
            // The light path sets a white navigation bar from API 23. From API 26 both light-bar
            // flags are set so icons draw dark; on API 23 to 25 only the status bar flag is set,
            // because the light navigation bar flag needs API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.navigationBarColor = Color.WHITE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
            }
        }
    }

    fun launchUserRegistration() {
        // Starts in sign-in mode with the user details screen as the end point. The launcher puts
        // the registration fragments into philips_fragment_container_id and routes title changes
        // to actionBarListener.
        val launchInput = URLaunchInput()
        launchInput.registrationFunction = RegistrationFunction.SignIn
        launchInput.endPointScreen = RegistrationLaunchMode.USER_DETAILS
        launchInput.userRegistrationUIEventListener = RegistrationListener()

        val launcher = FragmentLauncher(this, R.id.philips_fragment_container_id, actionBarListener)
        val uInterface = URInterface()
        uInterface.init(URDependancies(appInfra), URSettings(applicationContext))

        uInterface.launch(launcher, launchInput)
    }

    override fun onBackPressed() {
        // Only go back when the registration fragment does not consume the back event.
        val manager = supportFragmentManager
        val fragment = manager.findFragmentById(R.id.philips_fragment_container_id)
        // If the fragment in the container is not a BackEventListener, neither branch runs and the
        // press has no effect.
        if (fragment is BackEventListener) {
            if (!fragment.handleBackEvent()) {
                super.onBackPressed()
            }
        }
    }

    companion object PhilipsUrLauncher {
        /**
         * Started for result, so the caller's onActivityResult receives this request code with
         * RESULT_OK and the "id" and "token" extras once registration completes.
         */
        fun start(fragment: Fragment, requestCode: Int) {
            val intent =
                Intent(fragment.context, PhilipsURActivity::class.java).apply {
                }
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
