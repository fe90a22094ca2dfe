/*
 * Lets the user turn an ongoing notification on or off and pick the place it follows. The choice
 * is saved in Preferences as the value string of a DataBean row. The rows are the database place
 * items, with two built entries (CurrentCity, NearestStation) placed in front. The switch shows or
 * hides the list and checks or clears a row. Done then either stores the chosen value and
 * schedules updates, or clears the preference and cancels the alarm and notification. onResume
 * checks the row whose value matches the saved place.
 */
package com.galrilor.airindex.activity

import app.adapter.AirAppWidgetAdapter
import alarm.NotificationAlarmCanceller
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.ListView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.DataBean
import com.galrilor.airindex.scheduler.WidgetNotifier
import app.db.AirDatabase
import app.db.Preferences
import ads.AppEvents as Analytics
import ads.NotificationHelper

class OngoingNotificationActivity : DABasicActivity(),
    CompoundButton.OnCheckedChangeListener {

    private var toolbar: Toolbar? = null
    private var enableSwitch: SwitchCompat? = null
    private var placesList: ListView? = null
    private var placesAdapter: AirAppWidgetAdapter? = null
    private var places: ArrayList<DataBean>? = null
    private var savedPlace: String? = null
    private var database: AirDatabase? = null
    private var preferences: Preferences? = null
    private var app: App? = null

    private val tag = "OngoingNotification"

    companion object OngoingNotificationLauncher {

        fun start(activity: Activity) {
            activity.startActivity(
                Intent(activity.applicationContext, OngoingNotificationActivity::class.java))
        }
    }

    /**
     * savedPlace is read before the switch is set up, so the switch starts on exactly when a place
     * is stored.
     */
    private fun initView() {
        app = App.getInstance()
        database = AirDatabase.getInstance(app!!)
        preferences = Preferences.getInstance()
        savedPlace = preferences!!.getOngoingPlace()
        places = loadPlaces()

        //enableSwitch
        enableSwitch = findViewById(R.id.notificationSetting_switch_id)
        enableSwitch!!.isChecked = savedPlace != null
        // The listener is attached after isChecked is set, so the initial value does not fire
        // onCheckedChanged and overwrite the list selection.
        enableSwitch!!.setOnCheckedChangeListener(this)

        //places
        placesList = findViewById(R.id.notification_widget_setting_places)
        placesAdapter = AirAppWidgetAdapter(places, this)
        placesList!!.adapter = placesAdapter

        if (savedPlace == null) placesList!!.visibility = View.GONE
    }

    /**
     * Turning on checks row 0, the CurrentCity entry, as a default; turning off unchecks whichever
     * row was checked and hides the list.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            placesList!!.setItemChecked(0, true)
            placesList!!.visibility = View.VISIBLE
        } else {
            val position = placesList!!.checkedItemPosition
            placesList!!.setItemChecked(position, false)
            placesList!!.visibility = View.GONE
        }
    }

    private fun initToolbar() {
        toolbar = findViewById(R.id.notification_widget_setting_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        setTitle(R.string.OngoingNotification_Title)
    }

    /**
     * Each built entry is inserted at index 0, so the result is [CurrentCity, NearestStation,
     * database items...]. The value strings are what saveSelection stores and what
     * restoreSelection compares against.
     */
    private fun loadPlaces(): ArrayList<DataBean> {
        val places = database!!.getPlaceItems()

        //nearby place
        var item = DataBean()
        item.value = "NearestStation"
        item.unit = getString(R.string.Dashboard_Nearby)
        item.label = "place"
        item.count = 2
        places.add(0, item)

        //current city
        item = DataBean()
        item.value = "CurrentCity"
        item.unit = getString(R.string.current_city)
        item.label = "place"
        item.count = 2
        places.add(0, item)

        return places
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // uses it.
        applyNoActionBarTheme(themeMode)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ongoing_notification_setting)
        initToolbar()
        initView()

        //report
        Analytics.noOp(tag)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_done_id -> saveSelection()
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * If the adapter returns null for the checked position, the method returns without saving or
     * finishing. Otherwise the value is always written, but updates are rescheduled only when it
     * differs from the value loaded at startup. Turning the feature off clears the stored place
     * and cancels both the alarm and the shown notification.
     */
    private fun saveSelection() {
        if (enableSwitch!!.isChecked) {
            val position = placesList!!.checkedItemPosition
            val model = placesAdapter!!.getItem(position) as DataBean?
            if (model == null) return
            else {
                val selectedPlace = model.value
                preferences!!.setOngoingPlace(selectedPlace)
                if (model.value != savedPlace)
                //schedule updates
                    WidgetNotifier.scheduleUpdates(this, selectedPlace)
            }
        } else {
            preferences!!.clearOngoingPlace()
            NotificationAlarmCanceller.cancel(applicationContext)
            NotificationHelper.cancelNotification(applicationContext, 2048)
        }
        finish()
    }

    override fun onPause() {
        super.onPause()
        Analytics.reportPageEnd(tag)
        Analytics.reportPause(this)
    }

    override fun onResume() {
        super.onResume()
        Analytics.reportPageStart(tag)
        Analytics.reportResume(this)

        // This runs on every resume and uses savedPlace as loaded in initView.
        if (savedPlace != null) restoreSelection()
    }

    private fun restoreSelection() {
        // The first row whose value matches wins; if none matches, for example a removed place, no
        // row is checked.
        for ((index, bean) in places!!.withIndex()) {
            if (TextUtils.equals(savedPlace, bean.value)) {
                placesList!!.setItemChecked(index, true)
                break
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The switch listener is removed first so that tearing down the list cannot trigger
        // onCheckedChanged.
        enableSwitch!!.setOnCheckedChangeListener(null)

        if (placesList != null) {
            placesList!!.adapter = null
            placesAdapter!!.clear()
            placesList = null
            placesAdapter = null
        }
        enableSwitch = null
        database = null
        app = null
    }
}
