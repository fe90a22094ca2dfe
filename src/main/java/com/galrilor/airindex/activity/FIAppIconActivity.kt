/*
 * Shows a screen for choosing among four launcher icons and applies the choice when the user
 * confirms. setUpIconViews reads the stored icon id, checks the matching radio button and wires
 * the rows and the group to this activity. Tapping a row checks its radio button, and
 * onCheckedChanged records the id in selectedIcon. The done item goes to confirmIconChange, which
 * goes back when nothing changed and otherwise shows a dialog. Its button runs one apply method,
 * which stores the id and enables exactly one of four launcher components, then returns RESULT_OK
 * to the caller.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.db.Preferences
import ads.AppEvents
import com.galrilor.airindex.R

/**
 * Implements both listener interfaces itself, so the icon rows and the radio group all report to
 * this one instance.
 */
class FIAppIconActivity : DABasicActivity(), View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private val TAG = "AppIconActivity"

    private var toolbar: Toolbar? = null
    private var defaultIconView: TextView? = null
    private var skyIconView: TextView? = null
    private var darkIconView: TextView? = null
    private var maskIconView: TextView? = null
    /**
     * The group's checked button is the single source of selectedIcon; the rows only check buttons
     * in it.
     */
    private var iconGroup: RadioGroup? = null

    /**
     * preferences
     */
    private var iconSettings: Preferences? = null

    // icon ids: 1 default, 2 dark, 3 sky, 4 mask
    private var initialIcon = 0
    /**
     * initialIcon is the stored value read when the screen opens and selectedIcon follows the
     * radio selection; confirmIconChange compares the two to decide whether anything needs
     * applying.
     */
    private var selectedIcon = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so whatever theme it applies is in place
        // before the layout inflates.
        applyAnimBottomTheme(themeMode)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appicon)

        // setup toolbar
        toolbar = findViewById<View>(R.id.display_icon_toolbar) as Toolbar
        setSupportActionBar(toolbar)
        // Non-null here because setSupportActionBar has just installed the toolbar as the action
        // bar.
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowTitleEnabled(false)
        // Sets the activity title even though the toolbar is told not to show it.
        setTitle(R.string.DisplaySettings_Icon)

        // setup view
        setUpIconViews()

        // done
        AppEvents.noOp(TAG)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        // Supplies the menu_done_id item that onOptionsItemSelected sends to confirmIconChange.
        inflater.inflate(R.menu.menu_done, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // null view
        defaultIconView!!.setOnClickListener(null)
        skyIconView!!.setOnClickListener(null)
        darkIconView!!.setOnClickListener(null)
        maskIconView!!.setOnClickListener(null)
        iconGroup!!.setOnCheckedChangeListener(null)
        iconSettings = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation closes the screen without applying or storing the selection and sets
            // no result.
            android.R.id.home -> finish()
            R.id.menu_done_id -> confirmIconChange()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        AppEvents.reportPageEnd(TAG)
        AppEvents.reportPause(this)
    }

    override fun onResume() {
        super.onResume()
        AppEvents.reportPageStart(TAG)
        AppEvents.reportResume(this)
    }

    /**
     * setup icon views and listeners
     */
    private fun setUpIconViews() {
        // Reads the stored icon id that every later comparison and apply step works from.
        iconSettings = Preferences.getInstance()
        initialIcon = iconSettings!!.appIcon
        selectedIcon = initialIcon

        // setup icon
        defaultIconView = findViewById(R.id.display_icon_default)
        skyIconView = findViewById(R.id.display_icon_sky)
        darkIconView = findViewById(R.id.display_icon_dark)
        maskIconView = findViewById(R.id.display_icon_mask)
        iconGroup = findViewById(R.id.display_icon_group)
        // Any value other than 2, 3 or 4 shows as the default icon; for example a stored 0 checks
        // the default button while initialIcon stays 0.
        when (initialIcon) {
            3 -> iconGroup!!.check(R.id.display_icon_sky_btn)
            2 -> iconGroup!!.check(R.id.display_icon_dark_btn)
            4 -> iconGroup!!.check(R.id.display_icon_mask_btn)
            else -> iconGroup!!.check(R.id.display_icon_default_btn)
        }
        // setup listener
        defaultIconView!!.setOnClickListener(this)
        skyIconView!!.setOnClickListener(this)
        darkIconView!!.setOnClickListener(this)
        maskIconView!!.setOnClickListener(this)
        iconGroup!!.setOnCheckedChangeListener(this)

        // set icons in TextView
        val res = resources
        // One pixel size shared by all four previews, so each drawable is a square of this many
        // pixels.
        val iconSize = res.getDimensionPixelSize(R.dimen.dip_40)

        // default icon
        var bitmap = BitmapFactory.decodeResource(res, R.drawable.app_icon)
        val defaultIcon = BitmapDrawable(res, bitmap)
        // The bounds must be set because setCompoundDrawablesRelative draws each drawable at its
        // own bounds; without them the preview would have no size.
        defaultIcon.setBounds(0, 0, iconSize, iconSize)
        // dark icon
        bitmap = BitmapFactory.decodeResource(res, R.drawable.app_icon_dark)
        val darkIcon = BitmapDrawable(res, bitmap)
        darkIcon.setBounds(0, 0, iconSize, iconSize)
        // sky icon
        bitmap = BitmapFactory.decodeResource(res, R.drawable.app_icon_sky)
        val skyIcon = BitmapDrawable(res, bitmap)
        skyIcon.setBounds(0, 0, iconSize, iconSize)
        // mask icon
        bitmap = BitmapFactory.decodeResource(res, R.drawable.app_icon_mask)
        val maskIcon = BitmapDrawable(res, bitmap)
        maskIcon.setBounds(0, 0, iconSize, iconSize)

        // set icon in text view
        defaultIconView!!.setCompoundDrawablesRelative(defaultIcon, null, null, null)
        darkIconView!!.setCompoundDrawablesRelative(darkIcon, null, null, null)
        skyIconView!!.setCompoundDrawablesRelative(skyIcon, null, null, null)
        maskIconView!!.setCompoundDrawablesRelative(maskIcon, null, null, null)
    }

    /**
     * confirm
     */
    private fun confirmIconChange() {
        // same as original
        if (selectedIcon == initialIcon) {
            onBackPressed()
            return
        }

        // The listener applies the icon, so applying happens only through this dialog's single
        // button.
        val btnListener: DialogInterface.OnClickListener = RebootClickListener()
        val dialog = android.app.AlertDialog.Builder(this)
            .setMessage(R.string.IconSettings_Reboot_Hint)
            .setPositiveButton(R.string.settings_quit_now, btnListener)
            .create()
        // Touching outside cannot dismiss it, though the back key still can, leaving the icon
        // unchanged.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * check radio button
     */
    private fun checkRadioButton(group: RadioGroup, buttonId: Int) {
        // Checking a button inside a RadioGroup unchecks the others and fires onCheckedChanged,
        // which is how a row tap updates selectedIcon.
        val button = group.findViewById<View>(buttonId) as RadioButton
        button.isChecked = true
    }

    /**
     * dark icon
     */
    private fun applyDarkIcon() {
        // Stores id 2 first, then switches the launcher components so that only the one for this
        // icon stays enabled.
        iconSettings!!.setAppIcon(2)
        val pm = applicationContext.packageManager
        val defaultComponentName = ComponentName(baseContext, "com.galrilor.airindex.MainActivity")
        val darkComponentName = ComponentName(baseContext, "com.galrilor.airindex.Dark")
        val skyComponentName = ComponentName(baseContext, "com.galrilor.airindex.Sky")
        val maskComponentName = ComponentName(baseContext, "com.galrilor.airindex.Mask")

        // The three other components are disabled before the dark one is enabled; DONT_KILL_APP
        // asks the system not to kill the running process for these changes.
        pm.setComponentEnabledSetting(
            defaultComponentName,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        pm.setComponentEnabledSetting(
            skyComponentName,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        pm.setComponentEnabledSetting(
            maskComponentName,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        pm.setComponentEnabledSetting(
            darkComponentName,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    /**
     * default icon
     */
    private fun applyDefaultIcon() {
        // Same sequence as applyDarkIcon, storing id 1 and enabling the MainActivity component
        // last.
        iconSettings!!.setAppIcon(1)
        val pm = applicationContext.packageManager
        val defaultComponentName = ComponentName(baseContext, "com.galrilor.airindex.MainActivity")
        val darkComponentName = ComponentName(baseContext, "com.galrilor.airindex.Dark")
        val skyComponentName = ComponentName(baseContext, "com.galrilor.airindex.Sky")
        val maskComponentName = ComponentName(baseContext, "com.galrilor.airindex.Mask")
        pm.setComponentEnabledSetting(
            darkComponentName,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        pm.setComponentEnabledSetting(
            skyComponentName,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        pm.setComponentEnabledSetting(
            maskComponentName,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        pm.setComponentEnabledSetting(
            defaultComponentName,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    /**
     * sky icon
     */
    private fun applySkyIcon() {
        // Same sequence as applyDarkIcon, storing id 3 and enabling the Sky component last.
        iconSettings!!.setAppIcon(3)
        val pm = applicationContext.packageManager
        val defaultComponentName = ComponentName(baseContext, "com.galrilor.airindex.MainActivity")
        val darkComponentName = ComponentName(baseContext, "com.galrilor.airindex.Dark")
        val skyComponentName = ComponentName(baseContext, "com.galrilor.airindex.Sky")
        val maskComponentName = ComponentName(baseContext, "com.galrilor.airindex.Mask")

        // default activity
        pm.setComponentEnabledSetting(
            defaultComponentName,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        // dark activity
        pm.setComponentEnabledSetting(
            darkComponentName,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        // mask activity
        pm.setComponentEnabledSetting(
            maskComponentName,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        // sky activity
        pm.setComponentEnabledSetting(
            skyComponentName,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    /**
     * mask icon
     */
    private fun applyMaskIcon() {
        // Same sequence as applyDarkIcon, storing id 4 and enabling the Mask component last.
        iconSettings!!.setAppIcon(4)
        val pm = applicationContext.packageManager
        val defaultComponentName = ComponentName(baseContext, "com.galrilor.airindex.MainActivity")
        val darkComponentName = ComponentName(baseContext, "com.galrilor.airindex.Dark")
        val skyComponentName = ComponentName(baseContext, "com.galrilor.airindex.Sky")
        val maskComponentName = ComponentName(baseContext, "com.galrilor.airindex.Mask")

        // default activity
        pm.setComponentEnabledSetting(
            defaultComponentName,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        // dark activity
        pm.setComponentEnabledSetting(
            darkComponentName,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        // sky activity
        pm.setComponentEnabledSetting(
            skyComponentName,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        // mask activity
        pm.setComponentEnabledSetting(
            maskComponentName,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    /**
     * implements OnCheckedChangeListener
     */
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        // Maps each button to the id scheme used by Preferences; any other id leaves selectedIcon
        // as it was.
        when (checkedId) {
            R.id.display_icon_dark_btn -> selectedIcon = 2
            R.id.display_icon_sky_btn -> selectedIcon = 3
            R.id.display_icon_mask_btn -> selectedIcon = 4
            R.id.display_icon_default_btn -> selectedIcon = 1
        }
    }

    /**
     * implements OnClickListener
     */
    override fun onClick(v: View) {
        // Routes a row tap to its radio button, so rows and buttons stay in step through the
        // group.
        when (v.id) {
            R.id.display_icon_default -> checkRadioButton(iconGroup!!, R.id.display_icon_default_btn)
            R.id.display_icon_sky -> checkRadioButton(iconGroup!!, R.id.display_icon_sky_btn)
            R.id.display_icon_dark -> checkRadioButton(iconGroup!!, R.id.display_icon_dark_btn)
            R.id.display_icon_mask -> checkRadioButton(iconGroup!!, R.id.display_icon_mask_btn)
        }
    }

    /**
     * apply the selected icon and quit
     */
    private inner class RebootClickListener : DialogInterface.OnClickListener {
        /**
         * The dialog only appears when selectedIcon differs from initialIcon, which happens only
         * after onCheckedChanged set it to 1 through 4, so exactly one branch below runs.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            // apply icon
            when (selectedIcon) {
                1 -> applyDefaultIcon()
                3 -> applySkyIcon()
                2 -> applyDarkIcon()
                4 -> applyMaskIcon()
            }

            // return and quit
            val intent = Intent()
            // The quitNow extra travels back to the caller through onActivityResult together with
            // RESULT_OK.
            intent.putExtra("quitNow", true)
            setResult(Activity.RESULT_OK, intent)
            dialog.dismiss()
            finish()
        }
    }

    companion object {
        /**
         * Starts the icon settings screen for a result.
         */
        @JvmStatic
        fun launch(activity: Activity, requestCode: Int) {
            // Started for a result, so the caller receives the result set by RebootClickListener
            // under the given requestCode.
            val intent = Intent(activity.applicationContext, FIAppIconActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
