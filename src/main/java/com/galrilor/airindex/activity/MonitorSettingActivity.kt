/*
 * Edits a monitoring device's name, location, sharing flag and remark, sends the edits through the
 * API client and hands a result back to the launching activity. Callers go through start, which
 * passes the DeviceBean and an action string; onCreate reads both before bindViews fills the form
 * from the bean. A location comes back from LocationChooseActivity in onActivityResult, and the
 * close button clears it back to 0,0. The done menu item validates the name and runs
 * SaveDeviceTask, which sends the edits, updates and stores the bean on success, then sets the
 * result and finishes.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.api.BravoTiaApiClient
import app.api.DeviceResponse
import app.appliance.DeviceRegistry
import app.db.AirDatabase
import ads.AppEvents
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.DeviceBean
import com.galrilor.airindex.widget.ToastHelper
import org.json.JSONException
import org.json.JSONObject

class MonitorSettingActivity : DABasicActivity(),
    View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private var device: DeviceBean? = null
    private var action: String? = null
    private var toolbar: Toolbar? = null
    private var nameEdit: EditText? = null
    private var locationInfoText: TextView? = null
    private var choosePlaceText: TextView? = null
    private var closeButton: View? = null
    private var sharingSwitch: SwitchCompat? = null
    private var allowSeeText: TextView? = null
    private var remarkHintText: TextView? = null
    private var remarkEdit: EditText? = null
    private var locationFormat: String? = null
    /**
     * Request code used when launching LocationChooseActivity from onClick.
     */
    private val requestCode = 1
    /**
     * A latitude and longitude both at 0.0 mean "no location" throughout this class, in bindViews,
     * in the close handler and in the saved JSON.
     */
    private var latitude = 0.0
    private var longitude = 0.0
    /**
     * Mirrors the enabled state of the close button; it stays false until a real location is
     * loaded or chosen.
     */
    private var closeEnabled = false

    companion object Launcher {
        fun start(act: Activity, requestCode: Int, bean: DeviceBean?, action: String?) {
            // A null bean launches nothing, so onCreate can expect the "object" extra that
            // setupToolbar and bindViews dereference with !!.
            if (bean == null) return
            val intent = Intent(act.applicationContext, MonitorSettingActivity::class.java)
            intent.putExtra("object", bean)
            intent.putExtra("action", action)
            act.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        applyNoActionBarTheme(themeMode)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_monitor_setting)
        val intent = intent
        // Must be read before setupToolbar and bindViews, which both use device with !!.
        device = intent.getParcelableExtra("object")
        action = intent.getStringExtra("action")
        locationFormat = getString(R.string.device_locations_info)
        setupToolbar()
        bindViews()
        AppEvents.noOp(logTag)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Listeners are detached while the fields are still non-null; nulling first would make
        // these !! calls throw.
        sharingSwitch!!.setOnCheckedChangeListener(null)
        choosePlaceText!!.setOnClickListener(null)
        closeButton!!.setOnClickListener(null)
        device = null
        closeButton = null
        choosePlaceText = null
        sharingSwitch = null
        nameEdit = null
        locationInfoText = null
        allowSeeText = null
        remarkHintText = null
        remarkEdit = null
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.menu_done, menu)
        return super.onCreateOptionsMenu(menu)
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

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            // Saving only starts the task; the activity finishes later in onPostExecute on
            // success.
            R.id.menu_done_id -> saveDevice()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any non-cancelled result with data counts as a new location; a missing "lat" or "lon"
        // extra keeps the current value as its default.
        if (data != null && resultCode != Activity.RESULT_CANCELED) {
            closeEnabled = true
            closeButton!!.isEnabled = closeEnabled
            latitude = data.getDoubleExtra("lat", latitude)
            longitude = data.getDoubleExtra("lon", longitude)
            showLocation(latitude, longitude)
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Only the remark views follow the switch here; its checked state is read again when
        // settingsJson builds sharing_enabled.
        if (isChecked) {
            setViewVisibility(remarkHintText, View.VISIBLE)
            setViewVisibility(remarkEdit, View.VISIBLE)
        } else {
            setViewVisibility(remarkHintText, View.GONE)
            setViewVisibility(remarkEdit, View.GONE)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.deviceResult_choose_place_id -> LocationChooseActivity.start(this, this.requestCode)
            R.id.deviceResult_close_btn_id -> {
                // Resetting both coordinates to 0.0 marks the location as cleared, and the
                // disabled button stays so until onActivityResult delivers a new one.
                closeEnabled = false
                longitude = 0.0
                latitude = 0.0
                closeButton!!.isEnabled = closeEnabled
                locationInfoText!!.text =
                    String.format(locationFormat!!, getString(R.string.close_location_text))
            }
        }
    }

    private fun setupToolbar() {
        toolbar = this.findViewById<View>(R.id.deviceSetting_toolbar_id) as Toolbar
        this.setSupportActionBar(toolbar)
        val ab = supportActionBar
        ab!!.setDisplayHomeAsUpEnabled(true)
        ab.setDisplayShowTitleEnabled(false)
        title = device!!.name
    }

    private fun bindViews() {
        nameEdit = findViewById<View>(R.id.deviceResult_name_id) as EditText
        choosePlaceText = findViewById<View>(R.id.deviceResult_choose_place_id) as TextView
        closeButton = findViewById(R.id.deviceResult_close_btn_id)
        locationInfoText = findViewById<View>(R.id.deviceResult_locationsInfo_id) as TextView
        sharingSwitch = findViewById<View>(R.id.deviceResult_switch_id) as SwitchCompat
        allowSeeText = findViewById<View>(R.id.deviceResult_allowSee_id) as TextView
        remarkHintText = findViewById<View>(R.id.deviceResult_remarkHint_id) as TextView
        remarkEdit = findViewById<View>(R.id.deviceResult_remarkEdit_id) as EditText
        // Only a value of exactly 1 counts as sharing; any other value leaves the switch off and
        // hides the remark views.
        if (device!!.sharingEnabled == 1) {
            sharingSwitch!!.isChecked = true

            //visible
            setViewVisibility(remarkHintText, View.VISIBLE)
            setViewVisibility(remarkEdit, View.VISIBLE)
        } else {
            //gone
            setViewVisibility(remarkHintText, View.GONE)
            setViewVisibility(remarkEdit, View.GONE)
            sharingSwitch!!.isChecked = false
        }
        // The listener is attached after the initial checked state is set, so that setup does not
        // fire onCheckedChanged; the visibility above is set by hand instead.
        sharingSwitch!!.setOnCheckedChangeListener(this)
        closeButton!!.setOnClickListener(this)
        choosePlaceText!!.setOnClickListener(this)
        val arrow = VectorDrawableCompat.create(
            this.resources,
            R.drawable.arrow_right_gray, theme
        )
        choosePlaceText!!
            .setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrow, null)
        nameEdit!!.setText(device!!.name)
        allowSeeText!!.text = getString(R.string.device_allow_see_hint, device!!.followers)
        latitude = device!!.latitude
        longitude = device!!.longitude
        // Both coordinates must be zero to count as cleared: for example 0.0,0.0 shows the closed
        // text, while 31.2,0.0 is shown as a location.
        if (longitude == 0.0 && latitude == 0.0) {
            closeButton!!.isEnabled = closeEnabled
            locationInfoText!!.text =
                String.format(locationFormat!!, getString(R.string.close_location_text))
        } else {
            closeEnabled = true
            closeButton!!.isEnabled = closeEnabled
            showLocation(latitude, longitude)
        }
        remarkEdit!!.append(device!!.description)
    }

    private fun saveDevice() {
        // Trimming means a name of only spaces is treated as empty and no request is sent.
        val name = nameEdit!!.text.toString().trim()
        if (TextUtils.isEmpty(name)) {
            ToastHelper.show(R.string.device_specify_name)
            return
        }
        showLoadingDialog()
        SaveDeviceTask().execute()
    }

    private fun showLocation(lat: Double, lon: Double) {
        // The coordinates go on a new line inside the format string; 25.0 and 121.5 become "\n25.0
        // , 121.5".
        locationInfoText!!.text = String.format(locationFormat!!, String.format("\n%s , %s", lat, lon))
    }

    private inner class SaveDeviceTask: AsyncTask<Void, Void, DeviceResponse>() {

        // Captured on the main thread when the task is created, while the views are still bound.
        private val bean = device
        /**
         * Both fields are taken from the activity's current state when the task is constructed in
         * saveDevice, before any background work starts.
         */
        private val json = settingsJson

        override fun doInBackground(vararg params: Void): DeviceResponse? {
            val response = BravoTiaApiClient.getInstance(applicationContext)
                .fetchDeviceInfo(json)
            // On success the server's copy overwrites the descriptive fields, while the
            // coordinates always come from this activity's fields, and the merged bean is then
            // stored in AirDatabase.
            if (response.isSuccess()) {
                val persist = response.getDevice()
                if (null != persist) {
                    bean!!.brandKey = persist.brandKey
                    bean.displayBrandModel = persist.displayBrandModel
                    bean.name = persist.name
                    bean.description = persist.description
                    bean.followers = persist.followers
                    bean.sharingEnabled = persist.sharingEnabled
                }
                bean!!.latitude = latitude
                bean.longitude = longitude
                AirDatabase.getInstance(applicationContext).saveDevice(bean)
            }
            return response
        }

        override fun onPostExecute(result: DeviceResponse?) {
            dismissLoadingDialog()
            // The loading dialog is dismissed in every case; on failure the activity stays open so
            // the user can retry.
            if (result == null || !result.isSuccess()) {
                ToastHelper.show(R.string.network_connection_fail)
                return
            }
            // For "add" the caller gets RESULT_OK with no data after the registry and event calls;
            // any other action returns the server's device under "object", the same key used to
            // launch.
            if ("add" == action) {
                val registry = DeviceRegistry.getInstance(application)
                registry.getDetail(bean)
                AppEvents.trackMonitorSetupDone(bean!!.brandKey)
                setResult(Activity.RESULT_OK)
            } else {
                val intent = Intent()
                intent.putExtra("object", result.getDevice())
                setResult(Activity.RESULT_OK, intent)
            }
            finish()
        }
    }

    /**
     * Builds a body of the form {"device_id", "access_key", "info": {lat, lon, display_name,
     * display_description, display_brand_model, sharing_enabled}}, with sharing_enabled 1 or 0
     * from the switch; a JSONException yields null after printing the trace.
     */
    private val settingsJson: String? get() {
        return try {
            val name = nameEdit!!.text.toString().trim()
            val remark = remarkEdit!!.text.toString().trim()

            val _json = JSONObject()
            _json.put("lat", latitude)
            _json.put("lon", longitude)
            _json.put("display_name", name)
            _json.put("display_description", remark)
            _json.put("display_brand_model", device!!.displayBrandModel)
            _json.put("sharing_enabled", if (sharingSwitch!!.isChecked) 1 else 0)

            JSONObject().apply {
                put("device_id", device!!.deviceId)
                put("access_key", device!!.accessKey)
                put("info", _json)
            }.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Tag passed to AppEvents in onCreate, onResume and onPause.
     */
    private val logTag = "MonitorSettingActivity"

}
