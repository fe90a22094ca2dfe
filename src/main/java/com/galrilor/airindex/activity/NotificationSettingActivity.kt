/*
 * Builds a notification settings screen whose list starts with a header of sound, pollution-alert
 * and allergy-alert controls, followed by one row per place subscription. The first two rows
 * (current city, nearby) are built here, and the rest come from the database. Every toggle, in the
 * header or in a row, goes through one shared checked-change listener that saves the change at
 * once to Preferences or to the database. The done menu item sends the pollution and allergy
 * states and a copy of the subscription list to the push-registration call on a background task.
 * The screen closes only when that response reports success, and onDestroy cancels a task that is
 * still running and releases the views, adapter and client.
 */
package com.galrilor.airindex.activity

import app.adapter.SubscriptionAdapter
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import cn.jpush.android.api.JPushInterface
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.PlaceSubscription
import com.galrilor.airindex.widget.ToastHelper
import app.api.BravoTiaApiClient
import app.api.ErrorResponse
import app.db.AirDatabase
import app.db.Preferences
import ads.AppEvents as Analytics
import app.util2.ViewUtils

class NotificationSettingActivity : DABasicActivity(), View.OnClickListener {
    private var toolbar: Toolbar? = null
    private var soundSwitch: SwitchCompat? = null
    private var soundSummary: TextView? = null
    private var pollutionSwitch: SwitchCompat? = null
    private var allergySwitch: SwitchCompat? = null
    private var subsList: ListView? = null
    private var headerLayout: LinearLayout? = null
    private var adapter: SubscriptionAdapter? = null
    private var httpClient: BravoTiaApiClient? = null
    private var database: AirDatabase? = null
    private var preferences: Preferences? = null
    private var subscriptions: ArrayList<PlaceSubscription>? = null
    private var registerTask: RegisterNotificationTask? = null

    private val tag = "NotificationSettingActivity"

    companion object NotificationSettingLauncher {
        fun start(activity: Activity) {
            activity.startActivity(
                Intent(activity.applicationContext, NotificationSettingActivity::class.java))
        }
    }

    /**
     * One listener instance serves both the header switches and the adapter rows, so
     * onSettingCheckedChanged has to tell them apart by which view fired.
     */
    private val checkedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked -> onSettingCheckedChanged(buttonView, isChecked) }

    private fun onSettingCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Header switches are matched by reference; any other button is taken to be a list row
        // that carries its adapter position as an Int tag under R.id.item_position.
        if (buttonView === soundSwitch) {
            preferences!!.setSoundEnabled(isChecked)
        } else if (buttonView === pollutionSwitch) {
            preferences!!.setPollutionAlertEnabled(isChecked)
        } else if (buttonView === allergySwitch) {
            preferences!!.setAllergyAlertEnabled(isChecked)
        } else {
            // The tag is an adapter index, so the header view does not shift it; the cast throws
            // if a row has no Int tag.
            val tag = buttonView.getTag(R.id.item_position) as Int
            val placeSub = adapter!!.getItem(tag) as PlaceSubscription
            placeSub.subscribed = isChecked
            // Positions 0 and 1 are the two rows loadSubscriptions puts in front (current city,
            // then nearby), and their state lives in Preferences; positions 2 and up are database
            // places. For example, turning row 1 off calls setNearbySubscribed(false) and leaves
            // the database untouched, while row 2 is written with updatePlaceSubscription.
            when (tag) {
                0 -> preferences!!.setCurrentCitySubscribed(isChecked)
                1 -> preferences!!.setNearbySubscribed(isChecked)
                else -> {
                    //updating place subscription
                    database!!.updatePlaceSubscription(placeSub)
                }
            }
        }
    }

    private fun setupHeader() {
        // The header is inflated against subsList, so onCreate must assign subsList before calling
        // this method.
        headerLayout = ViewUtils.inflate(this, subsList, R.layout.subscription_header_layout) as LinearLayout
        val sound = headerLayout!!.findViewById<View>(R.id.notificationSetting_sound_id)
        pollutionSwitch = headerLayout!!.findViewById<View>(R.id.notificationSetting_pollution_id) as SwitchCompat
        allergySwitch = headerLayout!!.findViewById<View>(R.id.notificationSetting_allergy_id) as SwitchCompat

        // The layout may provide either a switch or a text view under the sound id. A switch
        // stores the sound preference directly, while a text view gets an arrow and opens the
        // system notification settings through onClick.
        if (sound is SwitchCompat) {
            soundSwitch = sound
            soundSwitch!!.isChecked = preferences!!.isSoundEnabled()
            soundSwitch!!.setOnCheckedChangeListener(checkedChangeListener)
        } else {
            val drawableArrow = VectorDrawableCompat.create(resources, R.drawable.arrow_right_gray, theme)
            soundSummary = sound as TextView
            soundSummary!!.setOnClickListener(this)
            soundSummary!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null, null, drawableArrow, null)
        }

        //pollution settings
        pollutionSwitch!!.isChecked = preferences!!.isPollutionAlertEnabled()
        pollutionSwitch!!.setOnCheckedChangeListener(checkedChangeListener)

        //allergy settings
        allergySwitch!!.isChecked = preferences!!.isAllergyAlertEnabled()
        allergySwitch!!.setOnCheckedChangeListener(checkedChangeListener)

        //setup header
        subsList!!.addHeaderView(headerLayout)
    }

    /**
     * The theme is applied ahead of super.onCreate and setContentView so the inflated views use
     * it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        applyAnimBottomTheme(themeMode)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_setting)

        //setup toolbar
        toolbar = findViewById<View>(R.id.notificationSetting_toolbar_id) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        setTitle(R.string.Settings_Notification)

        //get preferences
        preferences = Preferences.getInstance()

        //setup list
        subsList = findViewById<View>(R.id.notificationSetting_subsList_id) as ListView
        // setupHeader reads preferences for the initial switch states, so preferences must be
        // assigned before this call.
        setupHeader()

        //load subscription
        subscriptions = loadSubscriptions()

        //setup list adapter
        adapter = SubscriptionAdapter(this, subscriptions, checkedChangeListener)
        subsList!!.adapter = adapter

        //report
        Analytics.noOp(tag)
    }

    /**
     * Also assigns the database field that onSettingCheckedChanged later uses. Both built entries
     * are inserted at index 0, so the one added last ends up first, giving [current city, nearby,
     * database places...]. An id stays null when App has no default or current place.
     */
    private fun loadSubscriptions(): ArrayList<PlaceSubscription> {
        database = AirDatabase.getInstance(this)
        val places = database!!.getPlaceModels()
        val app = App.getInstance()

        //nearby place
        var subscription = PlaceSubscription()
        subscription.subscribed = preferences!!.isNearbySubscribed()
        subscription.id = app.defaultPlace?.placeId
        subscription.name = getString(R.string.Dashboard_Nearby)
        places.add(0, subscription)

        //current city
        subscription = PlaceSubscription()
        subscription.subscribed = preferences!!.isCurrentCitySubscribed()
        subscription.id = app.currentPlace?.placeId
        subscription.name = getString(R.string.current_city)
        places.add(0, subscription)
        return places
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Done starts registration but does not finish the screen; onPostExecute does that
            // once the response reports success.
            R.id.menu_done_id -> registerNotification()
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Before Android O the intent opens the app details page through a package URI; from O onward
     * it opens the app's notification settings with the package extra. Any exception from
     * startActivity is swallowed, so the tap then does nothing.
     */
    private fun openNotificationSettings() {
        try {
            val intent = Intent()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", packageName, null)
            } else {
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            }
            startActivity(intent)
        } catch (e: Exception) {
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.notificationSetting_sound_id -> openNotificationSettings()
            else -> {}
        }
    }

    /**
     * httpClient is created on first use and then reused. The loading dialog shown here is
     * dismissed in onPostExecute, and each press makes a new task that replaces registerTask.
     */
    private fun registerNotification() {
        if (httpClient == null) httpClient = BravoTiaApiClient.getInstance(applicationContext)
        //show loading
        showLoadingDialog()

        val task = RegisterNotificationTask()
        registerTask = task
        // Argument order matters: doInBackground reads params[0] as pollution and params[1] as
        // allergy.
        task.execute(pollutionSwitch!!.isChecked, allergySwitch!!.isChecked)
    }

    private inner class RegisterNotificationTask : AsyncTask<Boolean, Void, ErrorResponse>() {
        // Taken on the main thread when the task is created, so the background thread does not
        // read activity state that onDestroy releases.
        private val client = httpClient
        /**
         * This copies the list but not its items, so rows toggled while the request runs still
         * change the same PlaceSubscription objects.
         */
        private val subs = subscriptions?.let { ArrayList(it) }
        override fun doInBackground(vararg params: Boolean?): ErrorResponse {
            val registrationID = JPushInterface.getRegistrationID(applicationContext)
            // client is non-null here because registerNotification assigns httpClient before
            // building the task; null params are sent as false.
            return client!!.registerPush(registrationID, params[0] ?: false, params[1] ?: false, subs, null)
        }

        /**
         * The dialog is dismissed on both outcomes; on failure the screen stays open so the user
         * can press done again.
         */
        override fun onPostExecute(parser: ErrorResponse) {
            dismissLoadingDialog()
            if (parser.isSuccess()) finish()
            else ToastHelper.show(R.string.network_connection_fail)
        }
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
    }

    /**
     * The task is cancelled only while it is still running; a cancelled AsyncTask does not reach
     * onPostExecute, so the dialog code and finish do not run on a destroyed activity.
     */
    private fun cancelRegisterTask() {
        if(registerTask == null) return
        if(!registerTask!!.isCancelled && registerTask!!.status != AsyncTask.Status.FINISHED) {
            registerTask!!.cancel(true)
            registerTask = null
        }
    }

    /**
     * Listeners are removed and the header and adapter detached before the fields are nulled, so
     * the list holds no views or callbacks from this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelRegisterTask()
        soundSummary?.setOnClickListener(null)
        soundSwitch?.setOnCheckedChangeListener(null)
        adapter!!.clear()
        subsList!!.removeHeaderView(headerLayout)
        subsList!!.adapter = null
        soundSwitch = null
        headerLayout = null
        adapter = null
        subsList = null
        toolbar = null
        httpClient = null
    }
}
