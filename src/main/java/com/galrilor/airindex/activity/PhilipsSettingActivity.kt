/*
 * Shows and edits the settings of one air appliance, picked by the "id" and "type" extras that the
 * companion start method puts into the launching intent. onCreate first builds an AirDeviceBase
 * presenter from the type, then builds the views, showing each row only when a presenter check
 * allows it, and only then calls connectIfNeeded. The presenter reports back through the
 * StateListener callbacks, which update the notification switch, the preferred-index row and the
 * threshold radio groups. Taps and context-menu choices become presenter calls such as
 * applyCommand, setDescription, setName and renameDevice. onDestroy removes the listeners that
 * initViews set and detaches the presenter.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewStub
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.galrilor.airindex.R
import com.galrilor.airindex.widget.FITextView
import com.galrilor.airindex.widget.RadioGroup
import com.galrilor.airindex.widget.ToastHelper

import app.ads.AirDeviceBase
import app.ads.ApplianceDiagnostics
import app.ads.PhilipsAirDevice

import ads.AppEvents

import app.util2.ByteLimitTextWatcher
import app.util2.PathCharFilter
import app.util2.ViewUtils

class PhilipsSettingActivity : DABasicActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener, AirDeviceBase.StateListener {
    /**
     * Assigned in createPresenter before initViews runs, because initViews asks the presenter
     * which rows to show; touching it earlier throws, since it is lateinit.
     */
    private lateinit var presenter: AirDeviceBase
    /**
     * Created in initViews and attached to nameInput; onDestroy removes it, detaches it, then
     * nulls it.
     */
    private var nameWatcher : ByteLimitTextWatcher? = null
    private lateinit var applianceId: String
    /**
     * Read from the presenter in onCreate before initViews puts it into nameInput; saveName
     * compares against it so that an unchanged name leaves without a rename.
     */
    private var originalName: String? = null
    /**
     * The value 6 selects ApplianceDiagnostics; the value is also passed on to the schedule and
     * personalize screens.
     */
    private var applianceType = 0
    private var toolbar: Toolbar? = null
    private var nameInput: EditText? = null
    private var emailView: TextView? = null
    private var supportView: TextView? = null
    private var spamView: TextView? = null
    private var termsView: TextView? = null
    private var policyView: TextView? = null
    private var infoView: TextView? = null
    private var notificationSwitch: SwitchCompat? = null
    private var progressBar: ProgressBar? = null
    /**
     * Set only by the simple and purifier notification inflaters, so it stays null on the AirVibe
     * path.
     */
    private var thresholdLayout: LinearLayout? = null
    // Airvibe setting
    private var pm25Layout: LinearLayout? = null
    /**
     * Set only on the AirVibe path, like co2LevelGroup, which is why onDestroy null-checks
     * co2LevelGroup before using it.
     */
    private var co2Layout: LinearLayout? = null
    /**
     * Every notification inflater assigns this, so onDestroy and updateRadioSelection dereference
     * it with !!.
     */
    private var levelGroup: RadioGroup? = null
    private var co2LevelGroup: RadioGroup? = null
    private var preferredSection: View? = null
    private var preferredView: TextView? = null
    private var scheduleView: TextView? = null
    private var personalizeView: TextView? = null
    private var languageView: FITextView? = null


    private val tag = "PhilipsPurifierSettingActivity"
    /**
     * onActivityResult reacts only to a RESULT_OK result that carries this request code.
     */
    private val languageRequestCode = 0x01

    /**
     * The order of steps matters: the theme is applied before super.onCreate, the presenter must
     * exist before initViews, and connectIfNeeded comes last so that listener callbacks find the
     * views already built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        applyNoActionBarTheme(themeMode)
        super.onCreate(savedInstanceState)

        val intent = intent
        val id = intent.getStringExtra("id")
        // A missing "id" extra throws here, so callers must pass a non-null id through start.
        applianceId = id!!
        applianceType = intent.getIntExtra("type", 0)
        createPresenter(applianceType)

        originalName = presenter.getDeviceName()
        initViews()
        presenter.connectIfNeeded()

        AppEvents.noOp(tag)
    }

    /**
     * Both implementations get this activity as their StateListener; for example, start(act, id,
     * 6) gives ApplianceDiagnostics and any other type gives PhilipsAirDevice.
     */
    private fun createPresenter(type: Int) {
        presenter = if (6 == type) {
            ApplianceDiagnostics(applianceId, this)
        } else {
            PhilipsAirDevice(applianceId, this)
        }
    }

    /**
     * The Done item is inflated only when isReachable() is false; when it is true, initViews also
     * disables nameInput, so the name cannot be edited or saved.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (presenter.isReachable()) {
            return super.onCreateOptionsMenu(menu)
        }
        menuInflater.inflate(R.menu.menu_done, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * These menus open from onClick through showContextMenu, which works only for views passed to
     * registerForContextMenu. The preferred row inflates whatever menu resource
     * presenter.getFilterHours() returns.
     */
    override fun onCreateContextMenu(
        menu: ContextMenu,
        v: View,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        when(v.id){
            R.id.philipsSetting_preferred_id->{
                menu.setHeaderTitle(R.string.Philips_PreferredIndex)
                val inflater = menuInflater
                inflater.inflate(presenter.getFilterHours(), menu)
            }
            R.id.philipsSetting_language_id->{
                menu.setHeaderTitle(R.string.Philips_DeviceLanguage)
                val inflater = menuInflater
                inflater.inflate(R.menu.philips_language,menu)
            }
        }
    }

    /**
     * Each preferred item becomes a field value for setDescription: PM2.5 sends "pm25" on AirVibe
     * and "1" otherwise, CO2 sends "co2", and the others send "0", "2" or "3". Language items pass
     * their title and a code to setLanguage, and unknown ids fall through to super.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.philips_preferred_pm25_id -> {
                val act = "1"
                if ( presenter.isTypeAirVibe() ) setPreferred("pm25", R.string.pm25) else
                    setPreferred(act, R.string.pm25)
                return true
            }
            R.id.philips_preferred_co2_id -> {
                setPreferred("co2", R.string.co2_text)
                return true
            }
            R.id.philips_preferred_iai_id -> {
                setPreferred("0", R.string.indoor_allergen_index)
                return true
            }
            R.id.philips_preferred_tvoc_id -> {
                setPreferred("2", R.string.Philips_Gas)
                return true
            }
            R.id.philips_preferred_humidity_id -> {
                setPreferred("3", R.string.humidity)
                return true
            }
            R.id.philips_language_en->{
                setLanguage(item.title,"EN")
                return true
            }
            R.id.philips_language_cn->{
                setLanguage(item.title,"ZH_CH")
                return true
            }
        }
        return super.onContextItemSelected(item)
    }

    /**
     * Up navigation behaves like Back, and Done starts the rename flow in saveName.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.menu_done_id -> {
                saveName()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Page-end reporting uses the same tag as the page-start call in onResume, so the two calls
     * pair up.
     */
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

    /**
     * Context menus are unregistered under their own presenter checks: the preferred row when the
     * type is not fallback, the language row when diagnostics are supported. The !! calls assume
     * initViews ran, because every view here comes from the main layout.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!presenter.isTypeFallback()) {
            unregisterForContextMenu(preferredView)
        }
        if (presenter.supportsDiagnostics()) {
            unregisterForContextMenu(languageView)
        }
        spamView!!.setOnClickListener(null)
        emailView!!.setOnClickListener(null)
        supportView!!.setOnClickListener(null)
        termsView!!.setOnClickListener(null)
        policyView!!.setOnClickListener(null)
        scheduleView!!.setOnClickListener(null)
        personalizeView!!.setOnClickListener(null)
        languageView!!.setOnClickListener(null)
        infoView!!.setOnClickListener(null)
        // Clears the click listeners that setupRadioGroup set on each radio child.
        val count = levelGroup!!.childCount
        if (count > 0) {
            var i = 0
            while (i < count) {
                levelGroup!!.getChildAt(i).setOnClickListener(null)
                i++
            }
        }
        // Only the AirVibe layout has a CO2 group, so other types skip this block.
        if(co2LevelGroup != null) {
            val count2 = co2LevelGroup!!.childCount
            if (count2 > 0) {
                var i = 0
                while (i < count2) {
                    co2LevelGroup!!.getChildAt(i).setOnClickListener(null)
                    i++
                }
            }
        }
        // The switch and the name watcher are unhooked before presenter.detach, so that neither
        // listener still points at this activity once it is gone.
        notificationSwitch!!.setOnCheckedChangeListener(null)
        nameInput!!.removeTextChangedListener(nameWatcher)
        nameWatcher!!.detach()
        presenter.detach()
        notificationSwitch = null
        emailView = null
        supportView = null
        termsView = null
        policyView = null
        toolbar = null
        nameInput = null
        nameWatcher = null
    }

    /**
     * The four radio buttons share one handler. setupRadioGroup stored the command key in
     * contentDescription, and button positions 0 to 3 send the values 1 to 4; for example, radio2
     * in the CO2 group sends applyCommand("co2lvl", 3).
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.philipsSetting_spam_id -> PhilipsSpamActivity.start(this)

            R.id.philipsSetting_support_id -> openSupport()

            R.id.philipsSetting_terms_id -> openTerms()

            R.id.philipsSetting_policy_id -> openPolicy()

            R.id.philipsSetting_personalize_id -> PhilipsPersonalizeActivity.startForSettings(
                this,
                applianceId,
                applianceType
            )

            R.id.philipsSetting_schedule_id -> PhilipsScheduleActivity.start(
                this,
                applianceId,
                applianceType
            )

            // The preferred and language rows open the context menus that onCreateContextMenu
            // fills.
            R.id.philipsSetting_preferred_id -> v.showContextMenu()

            R.id.philipsSetting_language_id -> v.showContextMenu()

            // The info screen receives the appliance id, Wi-Fi SSID and version read from the
            // presenter at the time of the tap.
            R.id.philipsSetting_info_id -> PhilipsDeviceInfoActivity.startWithDetails(
                this,
                presenter.getApplianceId(),
                presenter.getWifiSsid(),
                presenter.getVersion()
            )

            R.id.philipsSetting_email_id -> sendEmail()

            R.id.philipsSetting_notification_radio0 -> {
                presenter.applyCommand(v.contentDescription.toString(), 1)
            }
            R.id.philipsSetting_notification_radio1 -> {
                presenter.applyCommand(v.contentDescription.toString(), 2)
            }
            R.id.philipsSetting_notification_radio2 -> {
                presenter.applyCommand(v.contentDescription.toString(), 3)
            }
            R.id.philipsSetting_notification_radio3 -> {
                presenter.applyCommand(v.contentDescription.toString(), 4)
            }
        }
    }

    /**
     * The result intent must carry a "name" extra, which becomes the right-hand text of the
     * language row.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(Activity.RESULT_OK == resultCode && languageRequestCode == requestCode) {
            languageView!!.setRightText(data!!.getStringExtra("name"))
        }
    }

    /**
     * Only user toggles reach this method, because updateSwitch detaches the listener while it
     * sets the checked state in code.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        AppEvents.trackPhilipsNotifications(isChecked)
        if (isChecked) {
            presenter.subscribe()
        } else {
            presenter.unsubscribe()
        }
    }

    /**
     * Closes the loading dialog that saveName showed; true finishes the screen, and false keeps it
     * open and shows the rename-failed message.
     */
    override fun onDeviceOffline(state: Boolean) {
        dismissLoadingDialog()
        if (state) {
            finish()
        } else {
            ToastHelper.showRes(R.string.name_modify_failed)
        }
    }

    /**
     * The early return covers calls made before initViews and after onDestroy, which nulls the
     * switch; the update itself is posted to the UI thread.
     */
    override fun onConnectionChanged(established: Boolean) {
        if (notificationSwitch == null) return
        runOnUiThread {
            updateSwitch(established)
        }
    }

    /**
     * A ready port reveals the preferred-index row through showPreferred.
     */
    override fun onPortReady() {
        showPreferred()
    }

    /**
     * A port error still calls updateRadioSelection, which shows the threshold layouts and checks
     * the radios from presenter values.
     */
    override fun onPortError() {
        updateRadioSelection()
    }


    //=== Private functions
    private fun initViews() {
        // The main layout must be set first, because every findViewById below and the toolbar
        // setup depend on it.
        setContentView(R.layout.philips_setting_layout)
        toolbar = this.findViewById(R.id.philipsSetting_toolbar_id)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowTitleEnabled(false)
        setTitle(R.string.Settings_Title)
        this.nameInput = this.findViewById(R.id.philipsSetting_name_id)
        this.preferredSection =
            this.findViewById(R.id.philipsSetting_preferredSection_id)
        this.preferredView = this.findViewById(R.id.philipsSetting_preferred_id)
        this.scheduleView = this.findViewById(R.id.philipsSetting_schedule_id)
        this.personalizeView = this.findViewById(R.id.philipsSetting_personalize_id)
        this.languageView = this.findViewById(R.id.philipsSetting_language_id)
        this.infoView = this.findViewById(R.id.philipsSetting_info_id)
        this.emailView = this.findViewById(R.id.philipsSetting_email_id)
        this.supportView = this.findViewById(R.id.philipsSetting_support_id)
        this.termsView = this.findViewById(R.id.philipsSetting_terms_id)
        this.policyView = this.findViewById(R.id.philipsSetting_policy_id)
        this.spamView = this.findViewById(R.id.philipsSetting_spam_id)
        this.notificationSwitch = this.findViewById(R.id.philipsSetting_switch_id)
        this.progressBar = this.findViewById(R.id.philipsSetting_notification_progress)
        this.spamView!!.setOnClickListener(this)
        this.emailView!!.setOnClickListener(this)
        this.supportView!!.setOnClickListener(this)
        this.termsView!!.setOnClickListener(this)
        this.policyView!!.setOnClickListener(this)

        // The watcher and the PathCharFilter are in place before setText, so the original name
        // passes through both of them as well.
        this.nameWatcher = ByteLimitTextWatcher(this.nameInput)
        val filters = arrayOf<InputFilter>(PathCharFilter())
        this.nameInput!!.addTextChangedListener(nameWatcher)
        this.nameInput!!.filters = filters
        nameInput!!.setText(originalName)

        // rightDrawable
        val right = VectorDrawableCompat.create(resources, R.drawable.arrow_right_gray, theme)
        this.emailView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, right, null)
        this.supportView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, right, null)
        this.termsView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, right, null)
        this.policyView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, right, null)
        this.spamView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, right, null)
        // When the presenter reports reachable, the name field and the preferred row are disabled
        // and the preferred row gets no arrow; otherwise it gets the arrow.
        if (presenter.isReachable()) {
            this.nameInput!!.isEnabled = false
            this.preferredView!!.isEnabled = false
        } else {
            this.preferredView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                right,
                null
            )
        }
        if (presenter.supportsFeedback()) {
            scheduleView!!.visibility = View.VISIBLE
            scheduleView!!.setOnClickListener(this)
            scheduleView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, right, null)
        }
        if (presenter.isAutoMode()) {
            personalizeView!!.setVisibility(View.VISIBLE)
            personalizeView!!.setOnClickListener(this)
            personalizeView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, right, null)
        }
        if (presenter.supportsDiagnostics()) {
            languageView!!.setRightText(presenter.getFirmwareLevel())
            languageView!!.visibility = View.VISIBLE
            languageView!!.setOnClickListener(this)
            languageView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                right,
                null
            )
            registerForContextMenu(languageView)
        }

        // Exactly one branch runs, and each branch inflates the same ViewStub, which can only be
        // inflated once.
        if (presenter.isTypeAirVibe()) {
            inflateAirVibeNotification()
        } else if (presenter.isTypeFallback()) {
            inflateSimpleNotification()
        } else {
            inflatePurifierNotification()
        }
        // Show the device info entry when an appliance id is available
        if (presenter.getApplianceId() != null) {
            infoView!!.visibility = View.VISIBLE
            infoView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, right, null)
            infoView!!.setOnClickListener(this)
        }
    }

    /**
     * Called from onPortReady, and also from the AirVibe inflater when the port is already ready.
     * The label is CO2 when isLocked2() is true and PM2.5 otherwise.
     */
    private fun showPreferred(){
        registerForContextMenu(preferredView)
        preferredView!!.setOnClickListener(this)
        ViewUtils.setVisibility(preferredView, View.VISIBLE)
        if (presenter.isLocked2()) {
            preferredView!!.setText(R.string.co2_text)
        } else {
            preferredView!!.setText(R.string.pm25)
        }
        ViewUtils.setVisibility(preferredSection, View.VISIBLE)
    }

    /**
     * Shows the chosen menu title on the row at once, then sends the language code, such as "EN",
     * through presenter.setName.
     */
    private fun setLanguage(title: CharSequence?, tag: String) {
        languageView!!.setRightText(title?.toString())
        presenter.setName(tag)
    }

    /**
     * The label changes at once, before the presenter is told the field name, so the row does not
     * wait for the device.
     */
    private fun setPreferred(fieldName: String, labelId: Int) {
        preferredView!!.setText(labelId)
        presenter.setDescription(fieldName)
    }

    /**
     * The input is trimmed first. If nothing is left, the screen stays open. If the result equals
     * originalName (for example "  Bedroom " against "Bedroom"), the screen just goes back.
     * Otherwise a loading dialog appears, and onDeviceOffline later closes it.
     */
    private fun saveName() {
        val input = nameInput!!.text.toString()
        var name = input.trim()
        if (TextUtils.isEmpty(name)) {
            return
        }
        if (TextUtils.equals(name, originalName)) {
            onBackPressed()
            return
        }

        showLoadingDialog()
        presenter.renameDevice(name)
    }

    /**
     * ACTION_SENDTO with a "mailto:" URI limits the chooser to mail apps. Subject and body come
     * from the presenter, and two support addresses are the recipients. If no app can handle the
     * intent, ActivityNotFoundException leads to a short toast.
     */
    private fun sendEmail() {
        val subject = presenter.getDiagnosticsTitle()
        val body = presenter.buildFeedback()
        try {
            val email = Intent(Intent.ACTION_SENDTO)
            email.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            email.data = Uri.parse("mailto:")
            email.putExtra(
                Intent.EXTRA_EMAIL, arrayOf(
                    getString(R.string.contact_philips_support_email),
                    getString(R.string.contact_galrilor_philips_support_email)
                )
            )
            email.putExtra(Intent.EXTRA_SUBJECT, subject)
            email.putExtra(Intent.EXTRA_TEXT, body)
            startActivity(email)
        } catch (e: ActivityNotFoundException) {
            ToastHelper.show(getString(R.string.open_email_fail), Toast.LENGTH_SHORT)
        }
    }

    /**
     * The string returned by getProductName is handed to ViewUtils.openUrl as the address to open.
     */
    private fun openSupport() {
        val url = presenter.getProductName()
        ViewUtils.openUrl(this, url)
    }

    /**
     * Opens the string from getSupportEmail through ViewUtils.openUrl, then records the privacy
     * analytics event.
     */
    private fun openPolicy() {
        val url = presenter.getSupportEmail()
        ViewUtils.openUrl(this, url)
        AppEvents.trackPhilipsPrivacy()
    }

    /**
     * Opens the string from getSupportPhone through ViewUtils.openUrl, then records the terms
     * analytics event.
     */
    private fun openTerms() {
        val url = presenter.getSupportPhone()
        ViewUtils.openUrl(this, url)
        AppEvents.trackPhilipsTerms()
    }

    //=== Notification UI
    private fun inflateAirVibeNotification() {
        // The AirVibe layout holds two threshold blocks that share child ids, so each lookup below
        // searches inside its own block layout.
        val viewStub = findViewById<ViewStub>(R.id.philipsSetting_notification_id)
        viewStub.layoutResource = R.layout.philips_setting_notification_airvibe
        val inflated = viewStub.inflate()

        pm25Layout =
            inflated.findViewById(R.id.philipsSetting_pm25_threshold_layout)
        var desc = pm25Layout!!.findViewById<TextView>(R.id.notifications_lbls_desc)
        desc.text =
            getString(R.string.notifications_indoor_reading_desc, getString(R.string.pm25))
        setupThresholdLabels(pm25Layout, R.string.pm25)
        // "pm25lvl" and, below, "co2lvl" become each radio's contentDescription and are used as
        // the command key in onClick.
        levelGroup = setupRadioGroup(pm25Layout, "pm25lvl")

        co2Layout =
            inflated.findViewById(R.id.philipsSetting_co2_threshold_layout)
        desc = co2Layout!!.findViewById(R.id.notifications_lbls_desc)
        desc.text =
            getString(R.string.notifications_indoor_reading_desc, getString(R.string.co2_text))
        setupThresholdLabels(co2Layout, R.string.co2_text)
        co2LevelGroup = setupRadioGroup(co2Layout, "co2lvl")

        // Radios are checked now only if a command port already exists; onPortError also calls
        // updateRadioSelection.
        if(presenter.hasCommandPort()) {
            updateRadioSelection()
        }

        if(presenter.checkPortReady()) {
            showPreferred()
        }
    }

    /**
     * The fallback type reuses the purifier layout and the "aqit" key but sets no labels or
     * titles, and shows no preferred row.
     */
    private fun inflateSimpleNotification() {
        val stubView = findViewById<ViewStub>(R.id.philipsSetting_notification_id)
        stubView.layoutResource = R.layout.philips_setting_notification_purifier
        val inflatedView = stubView.inflate()
        this.thresholdLayout =
            inflatedView.findViewById(R.id.philipsSetting_threshold_layout)
        this.levelGroup = setupRadioGroup(thresholdLayout, "aqit")

        if(presenter.hasCommandPort()) {
            updateRadioSelection()
        }
    }

    /**
     * Fills the fixed filter and panel texts, then the threshold block labelled as indoor air
     * quality level, with radios keyed "aqit".
     */
    private fun inflatePurifierNotification() {
        val stubView = findViewById<ViewStub>(R.id.philipsSetting_notification_id)
        stubView.layoutResource = R.layout.philips_setting_notification_purifier
        val inflatedView = stubView.inflate()
        // Title
        val descView =
            inflatedView.findViewById<TextView>(R.id.philipsSetting_filterDesc_id)
        val panelTitle =
            inflatedView.findViewById<TextView>(R.id.philipsSetting_panelTitle_id)
        val panelDesc =
            inflatedView.findViewById<TextView>(R.id.philipsSetting_panelDesc_id)
        descView.setText(R.string.notifications_filters_desc_comfort)
        panelTitle.setText(R.string.notification_error_title)
        panelDesc.setText(R.string.notification_error_desc)
        //Content
        thresholdLayout =
            inflatedView.findViewById(R.id.philipsSetting_threshold_layout)
        setupThresholdLabels(thresholdLayout, R.string.indoor_air_quality_level)
        levelGroup = setupRadioGroup(thresholdLayout, "aqit")

        // The preferred row becomes reachable here only for models that pass isSupportedModel.
        if (presenter.isSupportedModel()) {
            registerForContextMenu(preferredView)
            preferredView!!.setOnClickListener(this)
            ViewUtils.setVisibility(preferredSection, View.VISIBLE)
            ViewUtils.setVisibility(preferredView, View.VISIBLE)
        }

        if(presenter.hasCommandPort()) {
            updateRadioSelection()
            // The first true check picks the label: isLocked gives PM2.5, isPowerOn gives gas,
            // isOnline gives humidity, and otherwise the allergen index is shown.
            if(presenter.isLocked()){
                preferredView!!.setText(R.string.pm25)
            } else if(presenter.isPowerOn()) {
                preferredView!!.setText(R.string.Philips_Gas)
            } else if(presenter.isOnline()) {
                preferredView!!.setText(R.string.humidity)
            } else{
                preferredView!!.setText(R.string.indoor_allergen_index)
            }
        }
    }

    /**
     * Every child of the group gets this activity as its click listener and the key as
     * contentDescription, which onClick reads back. The layout must be non-null, because it is
     * dereferenced with !!.
     */
    private fun setupRadioGroup(
        layout: LinearLayout?,
        radioDescription: String
    ): RadioGroup {
        val radioGroup = layout!!.findViewById<RadioGroup>(R.id.philipsSetting_notification_radioGroup)
        val count = radioGroup.childCount
        if (count > 0) {
            var i = 0
            while (i < count) {
                val rb = radioGroup.getChildAt(i)
                rb.setOnClickListener(this)
                rb.contentDescription = radioDescription
                i++
            }
        }

        return radioGroup
    }

    /**
     * The four labels run from good to very poor, in the same order as radio0 to radio3, which
     * onClick maps to the values 1 to 4.
     */
    private fun setupThresholdLabels(
        thresholdLayout: LinearLayout?,
        titleId: Int
    ) {
        val titleView =
            thresholdLayout!!.findViewById<TextView>(R.id.philipsSetting_thresholdTitle_id)
        val good =
            thresholdLayout.findViewById<TextView>(R.id.philipsSetting_notification_label0)
        val fair =
            thresholdLayout.findViewById<TextView>(R.id.philipsSetting_notification_label1)
        val poor =
            thresholdLayout.findViewById<TextView>(R.id.philipsSetting_notification_label2)
        val poor_bad =
            thresholdLayout.findViewById<TextView>(R.id.philipsSetting_notification_label3)
        titleView.setText(titleId)
        good.setText(R.string.philips_air_good)
        fair.setText(R.string.philips_air_fair)
        poor.setText(R.string.philips_air_poor)
        poor_bad.setText(R.string.philips_air_very_poor)
    }

    /**
     * The progress bar is replaced by the switch only once presenter.isReady() is true; before
     * that both stay as they are.
     */
    private fun updateNotificationSwitch() {
        if (!presenter.isReady()) return
        ViewUtils.setVisibility(progressBar, View.GONE)
        ViewUtils.setVisibility(notificationSwitch, View.VISIBLE)
    }

    /**
     * Detaching the listener around the isChecked assignment keeps the change made in code from
     * calling subscribe or unsubscribe in onCheckedChanged.
     */
    private fun updateSwitch(established: Boolean) {
        notificationSwitch!!.setOnCheckedChangeListener(null)
        notificationSwitch!!.isChecked = established
        notificationSwitch!!.setOnCheckedChangeListener(this)
        updateNotificationSwitch()
    }

    /**
     * Only the layouts that the chosen inflater found are non-null, so each type shows just its
     * own blocks.
     */
    private fun showThresholdLayouts() {
        ViewUtils.setVisibility(thresholdLayout, View.VISIBLE)

        ViewUtils.setVisibility(pm25Layout, View.VISIBLE)
        ViewUtils.setVisibility(co2Layout, View.VISIBLE)
    }

    // Shows the threshold layouts and checks the radio buttons for the current levels
    private fun updateRadioSelection(){
        showThresholdLayouts()

        // Each stored level is reduced by one before check, mirroring onClick, which sends values
        // 1 to 4. For example, a speed of 3 becomes check(2), and on AirVibe getTimerMinutes and
        // getChildLock drive the PM2.5 and CO2 groups.
        if(presenter.isTypeAirVibe()){
            val mins = presenter.getTimerMinutes()
            levelGroup!!.check(mins - 1)
            val child_lock = presenter.getChildLock()
            co2LevelGroup!!.check(child_lock -1)
        } else {
            val speed = presenter.getSpeed()
            levelGroup!!.check(speed - 1)
        }
    }

    companion object{
        /**
         * Builds the intent against the application context and passes "type" and "id"; the id
         * must be non-null, because onCreate reads it with !!.
         */
        fun start(act: Activity, applianceId: String?, applianceType: Int) {
            val context = act.applicationContext
            val intent = Intent(context, PhilipsSettingActivity::class.java)
            intent.putExtra("type", applianceType)
            intent.putExtra("id", applianceId)
            act.startActivity(intent)
        }
	}
}
