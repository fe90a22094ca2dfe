/*
 * Shows a list of places passed in by the caller and opens the detail screen for whichever place
 * is tapped. start packs the list and a title into the intent. onCreate unpacks them, binds the
 * list to a PlaceAdapter3 in a vertical RecyclerView and registers the activity as the click
 * listener. onDestroy detaches and clears the adapter and drops the view references.
 */
package com.galrilor.airindex.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.compose.runtime.internal.StabilityInferred
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.PlaceAdapter3
import app.adapter.SimpleRecyclerAdapter
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.PlaceBean
import ads.AppEvents
import java.util.ArrayList

@StabilityInferred(parameters = 0)
class StationsActivity : DABasicActivity(), SimpleRecyclerAdapter.OnItemClickListener {
    private val logTag = "StationsActivity"
    private var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: PlaceAdapter3? = null

    override fun onItemClick(view: View, position: Int) {
        // position is the index reported by the adapter's click callback, and the item at that
        // index is opened in FIPlaceDetailActivity.
        val place = adapter!!.getItem(position)
        FIPlaceDetailActivity.startWithPlace(this, place)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyNoActionBarTheme(themeMode)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stations_layout)
        val toolbar: Toolbar? = findViewById(R.id.places_toolbar_id)
        setSupportActionBar(toolbar)
        supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }

        // The keys "list" and "placeName" match those written by start. If there is no list extra,
        // this yields null, and the null is passed on to the adapter as it is.
        val data = intent.getParcelableArrayListExtra<PlaceBean>("list")
        title = intent.getStringExtra("placeName")
        recyclerView = findViewById(R.id.places_recyclerView_id)
        // A fixed size lets RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView!!.setHasFixedSize(true)
        layoutManager = LinearLayoutManager(null, LinearLayoutManager.VERTICAL, false)
        recyclerView!!.setLayoutManager(layoutManager)
        adapter = PlaceAdapter3(data, this)
        adapter!!.setOnItemClickListener(this)
        recyclerView!!.setAdapter(adapter)
        AppEvents.noOp(logTag)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Views are removed and the adapter is detached before the adapter is cleared, so the
        // RecyclerView no longer references it.
        layoutManager!!.removeAllViews()
        recyclerView!!.setAdapter(null)
        if (adapter != null) {
            adapter!!.clear()
            adapter = null
        }
        recyclerView = null
        layoutManager = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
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

    companion object StationsLauncher {
        /**
         * Uses a plain startActivity, so nothing is returned to the caller. A null list or name is
         * stored as a null extra.
         */
        fun start(context: Context, list: ArrayList<PlaceBean>?, placeName: String?) {
            val intent =
                Intent(context, StationsActivity::class.java).apply {
                    putExtra("list", list)
                    putExtra("placeName", placeName)
                }
            context.startActivity(intent)
        }
    }
}
