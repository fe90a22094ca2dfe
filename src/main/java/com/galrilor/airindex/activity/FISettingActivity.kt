/*
 * Runs the settings screen: a list of text entries, each with a trailing arrow, plus an
 * auto-refresh switch. All taps go through one onClick dispatch that opens another screen or a
 * system settings page, and the switch writes straight to Preferences. onCreate looks up the views
 * and attaches listeners, and onDestroy clears them and nulls every field, so the views are only
 * usable between those two calls. onResume reveals the account and support entries when a
 * secondary config or certain stored device types exist. The display entry is the only one started
 * for a result, and that result can rebuild this screen or end the whole process.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import ads.AppEvents
import app.db.AirDatabase
import app.db.Preferences
import com.galrilor.airindex.App
import com.galrilor.airindex.R

/**
 * The activity is its own click and checked-change listener, so this single instance handles every
 * entry and the switch.
 */
class FISettingActivity : DABasicActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private var toolbar: Toolbar? = null
    private var amAccountView: TextView? = null
    private var philipsAccountView: TextView? = null
    private var philipsSupportView: TextView? = null
    private var faqView: TextView? = null
    private var deviceConnectionView: TextView? = null
    private var standardView: TextView? = null
    private var notificationView: TextView? = null
    private var ongoingNotificationView: TextView? = null
    private var displayView: TextView? = null
    private var permissionsView: TextView? = null
    private var adView: TextView? = null
    private var privacyView: TextView? = null
    private var autoRefreshSwitch: SwitchCompat? = null
    private var prefs: Preferences? = null
    private val tag = "FISettingActivity"
    /**
     * Passed to FIDisplaySetting.start and matched in onActivityResult, whose parameter has the
     * same name, hence the this.requestCode comparison there.
     */
    private val requestCode = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be applied before super.onCreate and setContentView to affect the
        // window; with no action bar, the layout's toolbar becomes the action bar below.
        applyNoActionBarTheme(themeMode)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        toolbar = findViewById(R.id.setting_toolbar_id)
        setSupportActionBar(toolbar)
        // Non-null right after setSupportActionBar; the !! only fails if the layout has no view
        // with setting_toolbar_id.
        val actionbar = supportActionBar!!
        actionbar.setDisplayHomeAsUpEnabled(true)
        actionbar.setDisplayShowTitleEnabled(false)

        amAccountView = findViewById(R.id.setting_am_account_id)
        philipsAccountView = findViewById(R.id.setting_philips_account_id)
        philipsSupportView = findViewById(R.id.setting_philips_support_id)
        deviceConnectionView = findViewById(R.id.setting_device_connection_id)
        faqView = findViewById(R.id.setting_faq_id)
        notificationView = findViewById(R.id.setting_notification_id)
        ongoingNotificationView = findViewById(R.id.setting_ongoing_notification_id)
        standardView = findViewById(R.id.setting_standard_id)
        displayView = findViewById(R.id.setting_display_id)
        permissionsView = findViewById(R.id.setting_permissions_id)
        adView = findViewById(R.id.setting_ad_id)
        privacyView = findViewById(R.id.setting_privacy_id)
        autoRefreshSwitch = findViewById(R.id.setting_autoRefresh_id)

        // Called only after every findViewById above, because it dereferences each entry with !!.
        bindArrowIcons()

        //handle click event
        amAccountView!!.setOnClickListener(this)
        philipsAccountView!!.setOnClickListener(this)
        philipsSupportView!!.setOnClickListener(this)
        deviceConnectionView!!.setOnClickListener(this)
        faqView!!.setOnClickListener(this)
        notificationView!!.setOnClickListener(this)
        ongoingNotificationView!!.setOnClickListener(this)
        standardView!!.setOnClickListener(this)
        displayView!!.setOnClickListener(this)
        adView!!.setOnClickListener(this)
        privacyView!!.setOnClickListener(this)

        //auto-refresh switch button
        prefs = Preferences.getInstance()
        // The stored value is set before the listener is attached on the next line, so this
        // initial assignment does not call onCheckedChanged and write the same value back.
        autoRefreshSwitch!!.isChecked = prefs!!.isAutoRefresh
        autoRefreshSwitch!!.setOnCheckedChangeListener(this)
        // The permissions entry gets a listener and is made visible only on API 23 and later; on
        // older versions it keeps the visibility the layout gives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionsView!!.setOnClickListener(this)
            permissionsView!!.visibility = View.VISIBLE
        }
        setTitle(R.string.Settings_Title)
        AppEvents.noOp(tag)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Listeners are cleared so the views stop holding a reference to this finished activity.
        amAccountView!!.setOnClickListener(null)
        philipsAccountView!!.setOnClickListener(null)
        philipsSupportView!!.setOnClickListener(null)
        faqView!!.setOnClickListener(null)
        deviceConnectionView!!.setOnClickListener(null)
        notificationView!!.setOnClickListener(null)
        ongoingNotificationView!!.setOnClickListener(null)
        standardView!!.setOnClickListener(null)
        displayView!!.setOnClickListener(null)
        permissionsView!!.setOnClickListener(null)
        adView!!.setOnClickListener(null)
        autoRefreshSwitch!!.setOnCheckedChangeListener(null)

        // After this point, any callback that uses one of these fields would fail on its !! null
        // check.
        toolbar = null
        amAccountView = null
        philipsAccountView = null
        philipsSupportView = null
        deviceConnectionView = null
        faqView = null
        notificationView = null
        ongoingNotificationView = null
        standardView = null
        displayView = null
        permissionsView = null
        adView = null
        autoRefreshSwitch = null
        prefs = null
    }

    private fun bindArrowIcons() {
        // A single drawable instance is shared by all eleven entries; if create returns null, no
        // end drawable is set. The relative setter puts it at the end side, which is the right in
        // left-to-right layouts and the left in right-to-left ones.
        val drawable = VectorDrawableCompat.create(resources, R.drawable.arrow_right_gray, theme)
        amAccountView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
        philipsAccountView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
        philipsSupportView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
        faqView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
        notificationView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
        ongoingNotificationView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
        standardView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
        displayView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
        permissionsView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
        adView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
        privacyView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Each toggle is saved at once, so no separate save step is needed on leaving the screen.
        prefs!!.setAutoRefresh(isChecked)
    }

    /**
     * support android M or later
     */
    private fun openAppSettings() {
        // NEW_TASK lets the system app-details page open in its own task.
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // Produces a package-scheme URI naming this app, so the settings page opens on this app's
        // details.
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    private fun openPhilipsHelp() {
        // If the app has no brand entry under that key, the tap does nothing.
        val brandBean = App.getInstance().getBrand("philips") ?: return
        FIWebActivity.launchSmart(this, brandBean.supportUrl, getString(R.string.Philips_PhilipsHelpSupport))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow acts like the back button; the item is still passed on to super.
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled result is dropped entirely, and super.onActivityResult is not called for it.
        if (resultCode == RESULT_CANCELED) return

        if (this.requestCode == requestCode) {
            // quitNow is checked before recreate. The kill is reported first because the process
            // ends right after; finishAffinity closes this task's activities, then killProcess
            // ends the app.
            if (data!!.getBooleanExtra("quitNow", false)) {
                //1. reportProcessKill
                AppEvents.reportProcessKill(applicationContext)

                //2.quit App
                finishAffinity()

                Process.killProcess(Process.myPid())
            } else if (data.getBooleanExtra("recreate", false)) {
                // Rebuilds this activity, so onCreate runs again and reapplies the theme through
                // applyNoActionBarTheme.
                recreate()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.setting_faq_id -> {
                val language = App.getInstance().languageTag
                // The current language tag fills the %s path segment, so the FAQ page matches the
                // app language; the page is opened with forceDark set to true.
                val url = String.format("https://help.example/app/%s/faq.html?type=android", language)
                FIWebActivity.launchSmart(this, url, getString(R.string.Settings_FAQ), true)
            }
            R.id.setting_am_account_id -> FIUserActivity.start(this)
            R.id.setting_philips_account_id -> PhilipsAccountActivity.launchManage(this)
            R.id.setting_philips_support_id -> openPhilipsHelp()
            R.id.setting_device_connection_id -> DevicesEditActivity.startDevicesEdit(this)
            R.id.setting_notification_id -> NotificationSettingActivity.start(this)
            R.id.setting_ongoing_notification_id -> OngoingNotificationActivity.start(this)
            R.id.setting_standard_id -> AQIStandardActivity.start(this)
            // The only entry started for a result; its reply is handled in onActivityResult.
            R.id.setting_display_id -> FIDisplaySetting.start(this, requestCode)
            R.id.setting_permissions_id -> openAppSettings()
            R.id.setting_ad_id -> FIRemoveADActivity.start(this)
            R.id.setting_privacy_id -> FIPrivacyActivity.start(this)
            else -> {
            }
        }
    }

    override fun onPause() {
        super.onPause()
        AppEvents.reportPageEnd(tag)
        AppEvents.reportPause(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so entries appear once a matching device or config exists, for
        // example after returning from device editing.
        updateAccountVisibility()
        AppEvents.reportPageStart(tag)
        AppEvents.reportResume(this)
    }

    private fun updateAccountVisibility() {
        // Below API 23 the account and support entries keep their layout visibility. This method
        // only ever sets them to visible and never hides them again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return

        //show account and support entries when a matching config or device exists
        if (App.getInstance().secondaryConfig != null ||
            AirDatabase.getInstance(applicationContext).hasType2Or4Device() ||
            AirDatabase.getInstance(applicationContext).hasType6Or7Device()) {
            philipsAccountView!!.visibility = View.VISIBLE
            philipsSupportView!!.visibility = View.VISIBLE
        }
    }

    companion object {
        fun start(act: Activity) {
            // The application context only names the target class; starting from the given
            // activity keeps the new screen in that activity's task.
            val intent = Intent(act.applicationContext, FISettingActivity::class.java)
            act.startActivity(intent)
        }
    }
}
