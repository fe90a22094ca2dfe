/*
 * Lets the user pick a location on a map and returns it to the caller as an activity result.
 * onCreate installs one of two map fragments, chosen by ViewUtils.useMapFragment and both started
 * from the app's last known location, into the fragment container. Window focus changes are
 * forwarded to the fragment, and the Done menu item reads its latitude and longitude into the
 * result.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import app.util2.ViewUtils
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import io.bravotia.map.AmapLocationFragment
import io.bravotia.map.BaseLocationFragment
import io.bravotia.map.MapFragment

class LocationChooseActivity : DABasicActivity() {
    companion object Launcher{
        /**
         * The caller receives the result in onActivityResult under requestCode; leaving with back
         * or up sets no result, so the caller gets RESULT_CANCELED.
         */
        fun start(activity: Activity, requestCode: Int){
            val intent = Intent(activity.applicationContext, LocationChooseActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }
    }
    private var toolbar: Toolbar? = null
    private var mapFragment: BaseLocationFragment? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so the inflated toolbar
        // layout uses it.
        applyNoActionBarTheme(themeMode)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_container)
        setupToolbar()
        mapFragment = if (ViewUtils.useMapFragment(applicationContext))
            MapFragment(App.getInstance().lastLocation)
        else
            AmapLocationFragment(App.getInstance().lastLocation)
        val manager = supportFragmentManager
        val transaction = manager.beginTransaction()
        transaction.replace(R.id.fragment_container_id, mapFragment!!)
        transaction.commit()
        // Runs the replace immediately rather than later, so the fragment is attached by the time
        // focus callbacks reach it.
        manager.executePendingTransactions()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        toolbar = null
        mapFragment = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.menu_done_id->{
                returnLocation()
            }
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        mapFragment!!.updateMarkerPosition(hasFocus)
    }

    private fun setupToolbar(){
        toolbar = findViewById<Toolbar>(R.id.toolbar_id)
        setSupportActionBar(toolbar)
        getSupportActionBar()!!.apply {
            this.setDisplayHomeAsUpEnabled(true)
            this.setDisplayShowTitleEnabled(false)
        }
        setTitle(R.string.choose_locations)
    }

    private fun returnLocation(){
        val intent = Intent()
        // Result extras are keyed "lat" and "lon"; finish follows setResult so the caller sees
        // RESULT_OK with both values.
        intent.putExtra("lat", mapFragment!!.latitude)
        intent.putExtra("lon", mapFragment!!.longitude)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
