/*
 * Hosts an AqiMapFragment that shows a map centred on a latitude and longitude at a zoom level,
 * all read from the launching intent. The companion LAUNCHER methods build that intent with the
 * "LAT", "LON", "LEVEL" and "TYPE" extras. onCreate reads those extras back and sets up the
 * toolbar, and only then calls initMap, so the fragment is built from the parsed values. Pause and
 * resume are reported to AppEvents.
 */
package com.galrilor.airindex.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.galrilor.airindex.R
import ads.AppEvents
import app.fragments.AqiMapFragment

class AirMapActivity : BasicActivity() {

    private var toolbar: Toolbar? = null
    private var mapFragment: AqiMapFragment? = null

    // Data
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    /**
     * onCreate sets this to 11.0 when the intent has no "LEVEL" extra, as when the activity is
     * started through startWithType or startFromFragment.
     */
    private var zoomLevel = 0f
    /**
     * onCreate sets this to the "TYPE" extra, or to "country" when that extra is null or empty; as
     * lateinit it must not be read before onCreate.
     */
    private lateinit var placeType: String

    private fun initMap() {
        showMapFragment()
    }

    private fun showMapFragment() {
        // A new fragment is made on each call from the current fields, so latitude, longitude and
        // zoomLevel must already be set.
        mapFragment = AqiMapFragment.newInstance(latitude, longitude, zoomLevel)
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        // replace removes any fragment already in the container, so only one map is shown;
        // executePendingTransactions then runs the commit at once instead of later on the main
        // loop.
        transaction.replace(R.id.fragment_container_id, mapFragment!!, "AQIMap")
        transaction.commit()
        fm.executePendingTransactions()
        AppEvents.noOp("AQIMap")
    }

    /**
     * Override
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so the window is built without an action bar,
        // which leaves that role to the layout's toolbar.
        applyNoActionBarTheme(themeMode)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_container)
        toolbar = findViewById(R.id.toolbar_id)
        // Data
        intent.apply {
            latitude = getDoubleExtra("LAT", 0.0)
            longitude = getDoubleExtra("LON", 0.0)
            zoomLevel = getFloatExtra("LEVEL", 11.0f)
            placeType = getStringExtra("TYPE").let {
                if (!it.isNullOrEmpty()) it else "country"
            }
        }
        // Action Bar
        setSupportActionBar(toolbar)
        // Relies on setSupportActionBar having just been given the toolbar; the title is set but
        // hidden by setDisplayShowTitleEnabled(false).
        supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
            setTitle(R.string.Map_Title)
        }
        initMap()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the reference so this field no longer holds the destroyed fragment.
        mapFragment = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow acts like the Back key.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        AppEvents.reportPause(this)
    }

    override fun onResume() {
        super.onResume()
        AppEvents.reportResume(this)
    }

    companion object LAUNCHER {
        fun start(ctx: Context, lat: Double, lon: Double, level: Float) {
            val intent = Intent(ctx, AirMapActivity::class.java)
            intent.putExtra("LAT", lat)
            intent.putExtra("LON", lon)
            intent.putExtra("LEVEL", level)
            ctx.startActivity(intent)
        }
        /**
         * No "LEVEL" is passed, so the map opens at the default zoom of 11.
         */
        fun startWithType(ctx: Context, lat: Double, lon: Double, placeType: String) {
            val intent = Intent(ctx, AirMapActivity::class.java)
            intent.putExtra("LAT", lat)
            intent.putExtra("LON", lon)
            intent.putExtra("TYPE", placeType)
            ctx.startActivity(intent)
        }
        /**
         * Starts through the fragment, and passes neither a zoom nor a type.
         */
        fun startFromFragment(fragment: Fragment, lat: Double, lon: Double) {
            val intent = Intent(fragment.context, AirMapActivity::class.java)
            intent.putExtra("LAT", lat)
            intent.putExtra("LON", lon)
            fragment.startActivity(intent)
        }
    }
}
