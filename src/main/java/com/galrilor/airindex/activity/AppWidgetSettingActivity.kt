/*
 * Configures one home screen widget instance: the widget id comes from the launching intent, the
 * user steps through flipper pages 0 to 2, and the choice is saved before the matching update call
 * redraws the widget. The result is set to canceled first and becomes OK with the widget id only
 * when a station is chosen at save time. settingsStore is created for that id in onCreate and
 * supplies the station items, the stored index and the stored theme. On each resume the stored
 * station, or item 1, is checked in the list, and page moves skip page 1 when the checked
 * station's label is "device".
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ViewFlipper
import androidx.appcompat.widget.Toolbar
import app.adapter.AirAppWidgetAdapter
import app.ads.AirWidgetSettings
import app.util2.ViewUtils
import com.galrilor.airindex.AirQualityWidget1x1
import com.galrilor.airindex.AirQualityWidget2x1
import com.galrilor.airindex.AirQualityWidget2x2
import com.galrilor.airindex.AirQualityWidget4x1
import com.galrilor.airindex.AirQualityWidget4x2
import com.galrilor.airindex.AppWidgetService
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.DataBean

class AppWidgetSettingActivity : DABasicActivity(), View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private var toolbar: Toolbar? = null

	private var flipper: ViewFlipper? = null
	private var nextInAnimation: Animation? = null
	private var nextOutAnimation: Animation? = null
	private var prevInAnimation: Animation? = null
	private var prevOutAnimation: Animation? = null

	private var nextMenuItem: MenuItem? = null

	// Theme
	private var lightView: View? = null
	private var darkView: View? = null
	private var translucentView:View? = null
	private var themeGroup: RadioGroup? = null
	/**
	 * Holds 1 for light, 3 for dark or 5 for translucent once a theme button is checked; it starts
	 * as the stored theme value.
	 */
	private var themeMode: Int = 0

	// Primary
	private var pollutionView: View? = null
	private var allergyView: View? = null
	private var primaryGroup: RadioGroup? = null

	// StationAdapter
	private var hintView: View? = null
	private var stationListView: ListView? = null
	private var stationAdapter: AirAppWidgetAdapter? = null

	private var settingsStore: AirWidgetSettings? = null
	private var stations: ArrayList<DataBean>? = null

	/**
	 * Stays INVALID_APPWIDGET_ID when the intent carries no id, which makes onCreate finish at
	 * once.
	 */
	private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

	/**
	 * Set by a list click or by restoreSelection; while null, saveAndFinish saves nothing and the
	 * result stays canceled.
	 */
	private var checkedStation: DataBean? = null
	/**
	 * Holds "pollution" or "allergy" once a primary button is checked; it starts as the stored
	 * index.
	 */
	private var primaryType: String? = null

	// Refreshes the widget through the update call that matches its provider class
	private fun updateWidget(stationId: String) {
		// A provider name that matches none of the five classes starts no update.
		val widgetName = settingsStore!!.getProviderClassName()
		if (TextUtils.equals(widgetName, AirQualityWidget1x1::class.java.name)) {
			AppWidgetService.startWidget1x1(this, stationId, appWidgetId)

		} else if (TextUtils.equals(widgetName, AirQualityWidget2x1::class.java.name)) {
			AppWidgetService.startWidget3x1(this, stationId, appWidgetId)

		} else if (TextUtils.equals(widgetName, AirQualityWidget2x2::class.java.name)) {
			AppWidgetService.startWidget3x3(this, stationId, appWidgetId)

		} else if (TextUtils.equals(widgetName, AirQualityWidget4x1::class.java.name)) {
			AppWidgetService.startWidgetMax1(this, stationId, appWidgetId)

		} else if (TextUtils.equals(widgetName, AirQualityWidget4x2::class.java.name)) {
			AppWidgetService.startWidgetMax2(this, stationId, appWidgetId)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		val extras = intent.extras
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
		}

		// Setting canceled first means that backing out, or finishing here, tells the host that
		// the widget was not configured.
		setResult(Activity.RESULT_CANCELED)
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish()
			return
		}

		// Every init call below reads settingsStore, so it must be created before them.
		this.settingsStore = AirWidgetSettings(applicationContext, appWidgetId)
		setContentView(R.layout.app_widget_setting)
		initToolbar()
		initFlipper()
		initStationList()
		initPrimaryGroup()
		initThemeGroup()
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.menu_next, menu)
		nextMenuItem = menu.findItem(R.id.menu_next_id)
		// stations is filled in onCreate; with no stations, Next is hidden and the user cannot
		// leave the list page.
		if (ViewUtils.isEmpty(stations)) nextMenuItem!!.isVisible = false
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when(item.itemId) {
			android.R.id.home -> onBackPressed()
			// Pages 0 and 1 move forward; on page 2, the last page, the same item saves and
			// finishes.
			R.id.menu_next_id -> if (flipper!!.displayedChild < 2) {
				showNextPage()

			} else {
				saveAndFinish()
			}
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onBackPressed() {
		// Back steps through the pages first and only leaves the activity from page 0.
		if (flipper!!.displayedChild > 0) {
			showPreviousPage()

		} else {
			super.onBackPressed()
		}
	}

	override fun onResume() {
		super.onResume()
		// This runs on every resume, so the stored station replaces any station clicked before the
		// activity was paused.
		restoreSelection()
	}

	override fun onDestroy() {
		super.onDestroy()
		// Nothing was set up when onCreate finished early
		if (settingsStore == null) return
		settingsStore!!.release()
		stationListView?.let {
			it.setAdapter(null)
			it.onItemClickListener = null
			stationAdapter!!.clear()

			stationListView = null
			stationAdapter = null
		}

		lightView!!.setOnClickListener(null)
		darkView!!.setOnClickListener(null)
		translucentView!!.setOnClickListener(null)
		pollutionView!!.setOnClickListener(null)
		allergyView!!.setOnClickListener(null)

		themeGroup!!.setOnCheckedChangeListener(null)
		primaryGroup!!.setOnCheckedChangeListener(null)

		stations?.clear()
		hintView = null
		stations = null
		nextMenuItem = null
		settingsStore = null
	}

	/**
	 * Each row view forwards its click to its radio button, and checking that button then reaches
	 * onCheckedChanged.
	 */
	override fun onClick(v: View) {
		when(v.id){
			R.id.appwidget_setting_theme_light -> checkRadioButton(themeGroup!!, R.id.appwidget_setting_theme_light_btn)
			R.id.appwidget_setting_theme_dark -> checkRadioButton(themeGroup!!, R.id.appwidget_setting_theme_dark_btn)
			R.id.appwidget_setting_theme_translucent -> checkRadioButton(themeGroup!!, R.id.appwidget_setting_theme_translucent_btn)
			R.id.appwidget_setting_primary_pollution -> checkRadioButton(primaryGroup!!, R.id.appwidget_setting_primary_pollution_btn)
			R.id.appwidget_setting_primary_allergy -> checkRadioButton(primaryGroup!!, R.id.appwidget_setting_primary_allergy_btn)
		}
	}

	/**
	 * One listener serves both groups because the button ids are distinct; each id sets only its
	 * own field.
	 */
	override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
		when(checkedId){
			R.id.appwidget_setting_theme_light_btn -> themeMode = 1
			R.id.appwidget_setting_theme_dark_btn -> themeMode = 3
			R.id.appwidget_setting_theme_translucent_btn -> themeMode = 5
			R.id.appwidget_setting_primary_pollution_btn -> primaryType = "pollution"
			R.id.appwidget_setting_primary_allergy_btn -> primaryType = "allergy"
		}
	}

	// Pre-requisites, Checked station is not null && appWidgetId is non zero
	private fun saveAndFinish(){
		if(checkedStation != null && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			settingsStore!!.saveWidgetConfig(appWidgetId, checkedStation!!, primaryType, themeMode)

			// The station's value is the station id passed to the widget update.
			val stationId = checkedStation!!.value
			updateWidget(stationId)

			val resultValue = Intent()
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
			setResult(Activity.RESULT_OK, resultValue)
		}

		// Finish runs in both cases; without a station, the canceled result from onCreate stands.
		finish()
	}

	private fun initToolbar(){
		toolbar = findViewById<Toolbar>(R.id.app_widget_setting_toolbar)
		setSupportActionBar(toolbar)

		// setSupportActionBar has just installed the toolbar, so supportActionBar is not null
		// here.
		supportActionBar!!.setDisplayHomeAsUpEnabled(true)
		supportActionBar!!.setDisplayShowTitleEnabled(false)
		setTitle(R.string.AppWidget_Setting_Title)
	}

	private fun initFlipper(){
		flipper = findViewById<ViewFlipper>(R.id.app_widget_setting_flipper)
		// The four animations are loaded once, and each page move swaps in the pair for its
		// direction.
		nextInAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_in_right)
		nextOutAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_out_left)
		prevInAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_in_left)
		prevOutAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_out_right)
	}

	private fun showPreviousPage(){
		flipper!!.inAnimation = prevInAnimation
		flipper!!.outAnimation = prevOutAnimation

		// A "device" station jumps straight to page 0, so from page 2 it skips page 1; any other
		// station, or none, steps back one page.
		if(checkedStation != null){
			// device
			if("device" == checkedStation!!.label){
				flipper!!.displayedChild = 0
			} else{
				flipper!!.showPrevious()
			}

		} else {
			flipper!!.showPrevious()
		}

		// After any backward move the page is 0 or 1, so the item reads Next again.
		nextMenuItem!!.setTitle(R.string.Common_Next)
	}

	private fun showNextPage(){
		flipper!!.inAnimation = nextInAnimation
		flipper!!.outAnimation = nextOutAnimation

		if(checkedStation != null){
			// device
			if("device" == checkedStation!!.label){
				// A "device" station jumps from page 0 straight to page 2 and skips page 1.
				flipper!!.displayedChild = 2
			} else{
				flipper!!.showNext()
			}

		} else {
			flipper!!.showNext()
		}

		// Only the last page relabels the item as Done, and there the next tap saves.
		if(flipper!!.displayedChild == 2){
			nextMenuItem!!.setTitle(R.string.Text_Done)
		}
	}

	private fun initStationList(){
		this.stations = settingsStore!!.buildItems()
		hintView = findViewById(R.id.appwidget_hint_id)
		stationListView = findViewById<ListView>(R.id.appwidget_setting_list)
		stationListView!!.emptyView = hintView
		stationAdapter = AirAppWidgetAdapter(stations, this)
		stationListView!!.adapter = stationAdapter

		// A click only records the station; restoreSelection may replace it on the next resume.
		stationListView!!.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
			checkedStation = stations!![position]
		}
	}



	private fun initPrimaryGroup(){
		primaryType = settingsStore!!.getIndex(appWidgetId)
		pollutionView = findViewById(R.id.appwidget_setting_primary_pollution)
		allergyView = findViewById(R.id.appwidget_setting_primary_allergy)
		primaryGroup = findViewById<RadioGroup>(R.id.appwidget_setting_primary_group)
		// Any stored value other than "allergy", including null, checks pollution. The listener is
		// attached after this check, so this first check does not reach onCheckedChanged.
		if("allergy" == primaryType){
			primaryGroup!!.check(R.id.appwidget_setting_primary_allergy_btn)
		} else{ // Pollution
			primaryGroup!!.check(R.id.appwidget_setting_primary_pollution_btn)
		}

		pollutionView!!.setOnClickListener(this)
		allergyView!!.setOnClickListener(this)
		primaryGroup!!.setOnCheckedChangeListener(this)
	}

	private fun initThemeGroup(){
		themeMode = settingsStore!!.getTheme(appWidgetId)
		lightView = findViewById(R.id.appwidget_setting_theme_light)
		darkView = findViewById(R.id.appwidget_setting_theme_dark)
		translucentView = findViewById(R.id.appwidget_setting_theme_translucent)
		themeGroup = findViewById<RadioGroup>(R.id.appwidget_setting_theme_group)
		// Stored 1 checks light and 5 checks translucent; any other value, such as 3 or 0, checks
		// dark.
		when(themeMode){
			1 -> themeGroup!!.check(R.id.appwidget_setting_theme_light_btn)
			5 -> themeGroup!!.check(R.id.appwidget_setting_theme_translucent_btn)
			else -> themeGroup!!.check(R.id.appwidget_setting_theme_dark_btn)
		}

		lightView!!.setOnClickListener(this)
		darkView!!.setOnClickListener(this)
		translucentView!!.setOnClickListener(this)
		themeGroup!!.setOnCheckedChangeListener(this)
	}

	private fun checkRadioButton(group: RadioGroup, id: Int){
		// The id must belong to a button inside this group, or the lookup has nothing to check.
		val button: RadioButton = group.findViewById(id)
		button.isChecked = true
	}

	private fun restoreSelection(){
		// A null default means that no station was stored for this widget.
		val stationId = AirWidgetSettings.loadWidgetName(applicationContext, appWidgetId, null)
		if (stationId == null){
			// With nothing stored, item 1 is preselected only when the list has at least two
			// items. For example, with three items, index 1 is checked; with one item, nothing
			// changes.
			if (stations!!.size > 1){
				stationListView!!.setItemChecked(1, true)
				checkedStation = stations!![1]
			}
			return
		}

		// The first station whose value equals the stored id is checked. When none matches, the
		// selection is left as it was.
		for((index, station) in stations!!.withIndex()){
			if(TextUtils.equals(stationId, station.value)){
				checkedStation = station
				stationListView!!.setItemChecked(index, true)
				return
			}
		}
	}

}
