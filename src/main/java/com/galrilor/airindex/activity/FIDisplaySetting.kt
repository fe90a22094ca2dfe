/*
 * Shows and edits display preferences: switch toggles are saved and broadcast at once, while the
 * unit, map and theme radio groups only change pending fields that are written when the done menu
 * item is tapped. onCreate reads Preferences into each control before attaching listeners, so the
 * initial state is not treated as a user change. Row views forward taps to their radio buttons,
 * and the radio handler records the matching value. A theme change is not applied here; the screen
 * returns a "recreate" extra so the caller can rebuild itself. Language and icon pickers are
 * started for result, and their "quitNow" extra is passed back up to the caller.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.galrilor.airindex.App
import com.galrilor.airindex.R

import kotlin.jvm.JvmStatic

import ads.AppEvents
import app.db.Preferences
import app.util2.ViewUtils

/**
 * One instance is the listener for switches, row clicks and radio groups, so each handler uses
 * view or button ids to tell the sources apart.
 */
class FIDisplaySetting : DABasicActivity(), CompoundButton.OnCheckedChangeListener,
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    
    /**
     * Key passed to AppEvents for the page, report start and page end, so the same string must be
     * used in onCreate, onResume and onPause.
     */
    private val pageName: String = "DisplaySetting"
    private lateinit var preferences: Preferences
    /**
     * Pending theme code: 1 light, 2 sky, 3 dark, 4 colorful, 6 auto. It is loaded from
     * Preferences and only saved through App when done is tapped.
     */
    private var themeMode = 0
    /**
     * Pending provider, either "aMap" or "googleMap". It is written to Preferences on every done
     * tap, even if unchanged.
     */
    private var mapProvider: String? = null
    /**
     * The two request codes let onActivityResult recognise results from the language and icon
     * pickers.
     */
    private val languageRequestCode = 1
    private val iconRequestCode = 2
    private lateinit var applianceSwitch: SwitchCompat
    private lateinit var nearbySwitch: SwitchCompat
    private lateinit var timeSwitch: SwitchCompat
    private lateinit var adviceSwitch: SwitchCompat
    private lateinit var mapGroup: RadioGroup
    private lateinit var amapView: View
    private lateinit var googleMapView: View
    
    private lateinit var themeGroup: RadioGroup
    private lateinit var themeAutoView: View
    private lateinit var themeLightView: View
    private lateinit var themeSkyView: View
    private lateinit var themeDarkView: View
    private lateinit var themeColorfulView: View
    
    private lateinit var toolbar: Toolbar
    private lateinit var iconButton: TextView
    private lateinit var languageView: TextView
    /**
     * Created once in onCreate before the icon and language rows are set up; if it is null, those
     * rows show no end arrow.
     */
    private var arrowDrawable: VectorDrawableCompat? = null
    
    /**
     * Stores icon code 2, then disables the other three launcher components and enables Dark last.
     * DONT_KILL_APP keeps the process running while the component states change.
     */
    private fun applyDarkIcon() {
        preferences.setAppIcon(2)
        val pm = applicationContext.packageManager
        val home = ComponentName(baseContext, "com.galrilor.airindex.MainActivity")
        val dark = ComponentName(baseContext, "com.galrilor.airindex.Dark")
        val sky = ComponentName(baseContext, "com.galrilor.airindex.Sky")
        val mask = ComponentName(baseContext, "com.galrilor.airindex.Mask")

        pm.setComponentEnabledSetting(home, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        pm.setComponentEnabledSetting(sky, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        pm.setComponentEnabledSetting(mask, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        pm.setComponentEnabledSetting(dark, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    }
    
    /**
     * Same pattern as applyDarkIcon, but stores code 3 and leaves only the Sky component enabled.
     */
    private fun applySkyIcon() {
        preferences.setAppIcon(3)
        val pm = applicationContext.packageManager
        val home = ComponentName(baseContext, "com.galrilor.airindex.MainActivity")
        val dark = ComponentName(baseContext, "com.galrilor.airindex.Dark")
        val sky = ComponentName(baseContext, "com.galrilor.airindex.Sky")
        val mask = ComponentName(baseContext, "com.galrilor.airindex.Mask")

        pm.setComponentEnabledSetting(home, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        pm.setComponentEnabledSetting(dark, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        pm.setComponentEnabledSetting(mask, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        pm.setComponentEnabledSetting(sky, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    }
    
    /**
     * Restores the default icon with code 1 by disabling the three alternatives and enabling
     * MainActivity again.
     */
    private fun applyDefaultIcon() {
        preferences.setAppIcon(1)
        val pm = applicationContext.packageManager
        val home = ComponentName(baseContext, "com.galrilor.airindex.MainActivity")
        val dark = ComponentName(baseContext, "com.galrilor.airindex.Dark")
        val sky = ComponentName(baseContext, "com.galrilor.airindex.Sky")
        val mask = ComponentName(baseContext, "com.galrilor.airindex.Mask")

        pm.setComponentEnabledSetting(dark, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        pm.setComponentEnabledSetting(sky, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        pm.setComponentEnabledSetting(mask, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        pm.setComponentEnabledSetting(home, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    }
    
    /**
     * Stores code 4 and leaves only the Mask component enabled, using the same order of disabling
     * first.
     */
    private fun applyMaskIcon() {
        preferences.setAppIcon(4)
        val pm = applicationContext.packageManager
        val home = ComponentName(baseContext, "com.galrilor.airindex.MainActivity")
        val dark = ComponentName(baseContext, "com.galrilor.airindex.Dark")
        val sky = ComponentName(baseContext, "com.galrilor.airindex.Sky")
        val mask = ComponentName(baseContext, "com.galrilor.airindex.Mask")

        pm.setComponentEnabledSetting(home, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        pm.setComponentEnabledSetting(dark, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        pm.setComponentEnabledSetting(sky, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        pm.setComponentEnabledSetting(mask, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    }
    
    /**
     * Checking a button makes the RadioGroup uncheck its siblings and call
     * onCheckedChanged(RadioGroup, Int), which updates the pending field. The id must name a
     * RadioButton inside the group, or the cast fails.
     */
    private fun checkRadioButton(group: RadioGroup, id : Int) {
        (group.findViewById<View>(id) as RadioButton).isChecked = true
    }
    
    /**
     * Pending unit, "Metric" or "Imperial". It stays null if nothing is stored and the user never
     * taps a unit, so it still matches a null stored value on done.
     */
    private var unitSystem : String? = null
    private lateinit var metricUnitView : View
    private lateinit var imperialUnitView : View
    private lateinit var unitGroup : RadioGroup
    
    /**
     * Cancelled results return early, even before super. For either picker, a true "quitNow" extra
     * finishes this screen with RESULT_OK and the same Intent, so the flag reaches this screen's
     * caller.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(resultCode == Activity.RESULT_CANCELED) {
            return
        }

        if((languageRequestCode == requestCode || iconRequestCode == requestCode)) {
            val quit = data?.getBooleanExtra("quitNow",false) ?: false
            if(quit) {
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }
    
    /**
     * Unlike the radio groups, each switch is saved immediately and does not wait for done. The
     * nearby switch sends its own action with the new state in "action"; the other three share the
     * DISPLAY broadcast.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when(buttonView.id) {
            R.id.display_advice_switch -> {
                preferences.setDisplayAdvice(isChecked)
                sendBroadcast(Intent("com.galrilor.airindex.DISPLAY"))
            }
            R.id.display_appliances_switch -> {
                preferences.setDisplayAppliances(isChecked)
                sendBroadcast(Intent("com.galrilor.airindex.DISPLAY"))
            }
            R.id.display_nearby_switch -> {
                preferences.setDisplayNearby(isChecked)
                val intent = Intent("com.galrilor.airindex.Nearby")
                intent.putExtra("action",isChecked)
                sendBroadcast(intent)
            }
            R.id.display_time_switch -> {
                preferences.setDisplayTime(isChecked)
                sendBroadcast(Intent("com.galrilor.airindex.DISPLAY"))
            }
        }
    }
    
    /**
     * Tapping a row checks its radio button, so the whole row acts as the choice. The language and
     * icon rows start pickers whose results come back through onActivityResult.
     */
    override fun onClick(v: View) {
        when(v.id) {
            R.id.display_unit_metric -> checkRadioButton(unitGroup, R.id.display_unit_metric_btn)
            R.id.display_unit_imperial -> checkRadioButton(unitGroup, R.id.display_unit_imperial_btn)
            R.id.display_map_amap -> checkRadioButton(mapGroup, R.id.display_map_amap_btn)
            R.id.display_map_google -> checkRadioButton(mapGroup, R.id.display_map_google_btn)
            R.id.display_theme_auto -> checkRadioButton(themeGroup, R.id.display_theme_auto_btn)
            R.id.display_theme_light -> checkRadioButton(themeGroup, R.id.display_theme_light_btn)
            R.id.display_theme_sky -> checkRadioButton(themeGroup, R.id.display_theme_sky_btn)
            R.id.display_theme_dark -> checkRadioButton(themeGroup, R.id.display_theme_dark_btn)
            R.id.display_theme_colorful -> checkRadioButton(themeGroup, R.id.display_theme_colorful_btn)
            R.id.display_language -> FILanguageActivity.startForResult(this, languageRequestCode)
            R.id.display_icon_btn -> FIAppIconActivity.launch(this, iconRequestCode)
        }
    }

    /**
     * The !! calls depend on setSupportActionBar having just set an action bar from the toolbar.
     */
    private fun setupToolbar() {
        toolbar = findViewById(R.id.display_toolbar_id)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        setTitle(R.string.DisplaySettings_Title)
    }

    /**
     * The switches are set from Preferences before the listener is attached, so setting isChecked
     * here neither saves a value nor sends a broadcast.
     */
    private fun setupSwitches() {
        applianceSwitch = findViewById(R.id.display_appliances_switch)
        nearbySwitch = findViewById(R.id.display_nearby_switch)
        timeSwitch = findViewById(R.id.display_time_switch)
        adviceSwitch = findViewById(R.id.display_advice_switch)

        applianceSwitch.isChecked = preferences.isDisplayAppliances()
        nearbySwitch.isChecked = preferences.isDisplayNearby()
        timeSwitch.isChecked = preferences.isDisplayTime()
        adviceSwitch.isChecked = preferences.isDisplayAdvice()

        applianceSwitch.setOnCheckedChangeListener(this)
        nearbySwitch.setOnCheckedChangeListener(this)
        timeSwitch.setOnCheckedChangeListener(this)
        adviceSwitch.setOnCheckedChangeListener(this)
    }

    /**
     * Stored codes without a branch, such as 0 or 5, check the light button. themeMode keeps the
     * stored code, because the group listener is attached only after the check.
     */
    private fun setupThemeSelection() {
        themeMode = preferences.getThemeMode()
        themeAutoView = findViewById(R.id.display_theme_auto)
        themeLightView = findViewById(R.id.display_theme_light)
        themeSkyView = findViewById(R.id.display_theme_sky)
        themeDarkView = findViewById(R.id.display_theme_dark)
        themeColorfulView = findViewById(R.id.display_theme_colorful)
        themeGroup = findViewById(R.id.display_theme_group)

        when (themeMode) {
            1 -> themeGroup.check(R.id.display_theme_light_btn)
            2 -> themeGroup.check(R.id.display_theme_sky_btn)
            3 -> themeGroup.check(R.id.display_theme_dark_btn)
            4 -> themeGroup.check(R.id.display_theme_colorful_btn)
            6 -> themeGroup.check(R.id.display_theme_auto_btn)
            else -> themeGroup.check(R.id.display_theme_light_btn)
        }

        themeAutoView.setOnClickListener(this)
        themeLightView.setOnClickListener(this)
        themeSkyView.setOnClickListener(this)
        themeDarkView.setOnClickListener(this)
        themeColorfulView.setOnClickListener(this)
        themeGroup.setOnCheckedChangeListener(this)

        // The auto row and its button are made visible only on API 24 (N) and later; on older
        // versions they keep the visibility set in the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            themeAutoView.visibility = View.VISIBLE
            findViewById<View>(R.id.display_theme_auto_btn).visibility = View.VISIBLE
        }
    }

    /**
     * A stored provider wins. If none is stored, ViewUtils.useGoogleMap chooses the default. Any
     * value other than "aMap" checks the Google button.
     */
    private fun setupMapSelection() {
        amapView = findViewById(R.id.display_map_amap)
        googleMapView = findViewById(R.id.display_map_google)
        mapGroup = findViewById(R.id.display_map_group)
        mapProvider = preferences.getMapProvider() ?: if (ViewUtils.useGoogleMap(applicationContext)) "googleMap" else "aMap"

        if ("aMap" == mapProvider) {
            mapGroup.check(R.id.display_map_amap_btn)
        } else {
            mapGroup.check(R.id.display_map_google_btn)
        }

        amapView.setOnClickListener(this)
        googleMapView.setOnClickListener(this)
        mapGroup.setOnCheckedChangeListener(this)
    }

    /**
     * Any stored value other than "Metric", null included, checks the imperial button. Because the
     * listener is attached afterwards, unitSystem stays at the stored value: for a stored null,
     * the field stays null and done sees no change.
     */
    private fun setupUnitSelection() {
        metricUnitView = findViewById(R.id.display_unit_metric)
        imperialUnitView = findViewById(R.id.display_unit_imperial)
        unitGroup = findViewById(R.id.display_unit_group)

        unitSystem = preferences.getUnitSystem()
        if("Metric" == unitSystem) {
            unitGroup.check(R.id.display_unit_metric_btn)
        } else {
            unitGroup.check(R.id.display_unit_imperial_btn)
        }

        metricUnitView.setOnClickListener(this)
        imperialUnitView.setOnClickListener(this)
        unitGroup.setOnCheckedChangeListener(this)
    }

    private fun setupIconButton() {
        iconButton = findViewById(R.id.display_icon_btn)
        iconButton.setOnClickListener(this)
        iconButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowDrawable, null)
    }

    private fun setupLanguageRow() {
        languageView = findViewById(R.id.display_language)
        languageView.setOnClickListener(this)
        languageView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowDrawable, null)
    }
    
    /**
     * The theme is applied before super.onCreate so it takes effect before the window is built.
     * preferences and arrowDrawable must be set before the setup helpers, which read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        applyAnimBottomTheme(getThemeMode())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_display_setting)
        preferences = Preferences.getInstance()
        arrowDrawable = VectorDrawableCompat.create(resources, R.drawable.arrow_right_gray, theme)

        setupToolbar()
        setupSwitches()
        setupUnitSelection()
        setupMapSelection()
        setupThemeSelection()
        setupIconButton()
        setupLanguageRow()

        // report page
        AppEvents.noOp(pageName)
    }
    
    /**
     * Adds the done item that onOptionsItemSelected treats as save.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return super.onCreateOptionsMenu(menu)
    }
    
    /**
     * Removes the listeners set during setup from the switches, rows and groups named here.
     */
    override fun onDestroy() {
        super.onDestroy()
        applianceSwitch.setOnCheckedChangeListener(null)
        timeSwitch.setOnCheckedChangeListener(null)
        adviceSwitch.setOnCheckedChangeListener(null)
        metricUnitView.setOnClickListener(null)
        imperialUnitView.setOnClickListener(null)
        unitGroup.setOnCheckedChangeListener(null)
        amapView.setOnClickListener(null)
        googleMapView.setOnClickListener(null)
        mapGroup.setOnCheckedChangeListener(null)

        themeAutoView.setOnClickListener(null)
        themeLightView.setOnClickListener(null)
        themeSkyView.setOnClickListener(null)
        themeDarkView.setOnClickListener(null)
        themeColorfulView.setOnClickListener(null)
        themeGroup.setOnCheckedChangeListener(null)

        iconButton.setOnClickListener(null)

        languageView.setOnClickListener(null)
    }
    
    /**
     * Up finishes without saving anything. Done saves the pending choices, then finishes, and
     * super still runs afterwards.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.menu_done_id -> {
                // save setting
                val app = App.getInstance()
                // The unit is saved only if it differs from the stored one. On a change,
                // autoLocate is set to true only for "Metric", and a DISPLAY broadcast tells
                // listeners to refresh.
                val oldUnit = preferences.getUnitSystem()
                if(oldUnit != unitSystem) {
                    preferences.setUnitSystem(unitSystem)
                    app.autoLocate = "Metric" == unitSystem
                    sendBroadcast(Intent("com.galrilor.airindex.DISPLAY"))
                }
                preferences.setMapProvider(mapProvider)

                // If the theme is unchanged, the screen finishes with no result set. Otherwise the
                // new mode goes to App and the caller gets RESULT_OK with "recreate" = true.
                // Example: stored 1, sky picked sets themeMode to 2, so the caller is asked to
                // recreate.
                val oldTheme = getThemeMode()
                if(oldTheme == themeMode) {
                    finish()
                } else {
                    app.setThemeMode(themeMode)
                    // Ask the caller to recreate
                    val intent = Intent()
                    intent.putExtra("recreate",true)
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }
    
    /**
     * Ends the page report started in onResume, so each start has a matching end.
     */
    override fun onPause() {
        super.onPause()
        AppEvents.reportPageEnd(pageName)
        AppEvents.reportPause(this)
    }
    
    override fun onResume() {
        super.onResume()
        AppEvents.reportPageStart(pageName)
        AppEvents.reportResume(this)
    }
    
    /**
     * One handler serves every group because each button id is distinct. Unit, map and theme ids
     * only change pending fields, while the icon ids change the launcher component as soon as they
     * are checked.
     */
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        when(checkedId) {
            R.id.display_unit_metric_btn -> unitSystem = "Metric"
            R.id.display_unit_imperial_btn -> unitSystem = "Imperial"
            R.id.display_map_amap_btn -> mapProvider = "aMap"
            R.id.display_map_google_btn -> mapProvider = "googleMap"
            R.id.display_theme_light_btn -> themeMode = 1
            R.id.display_theme_sky_btn -> themeMode = 2
            R.id.display_theme_dark_btn -> themeMode = 3
            R.id.display_theme_colorful_btn -> themeMode = 4
            R.id.display_theme_auto_btn -> themeMode = 6
            R.id.display_icon_default_btn -> applyDefaultIcon()
            R.id.display_icon_dark_btn -> applyDarkIcon()
            R.id.display_icon_sky_btn -> applySkyIcon()
            R.id.display_icon_mask_btn -> applyMaskIcon()
        }
    }

    /**
     * Opens this screen for result. The caller receives either the "recreate" extra after a theme
     * change or a "quitNow" passed back from a picker.
     */
    companion object Launcher {
        @JvmStatic
        fun start(act: Activity, requestCode: Int) {
            val intent = Intent(act.applicationContext, FIDisplaySetting::class.java)
            act.startActivityForResult(intent, requestCode)
        }
    }
}
