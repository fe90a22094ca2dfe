/*
 * Lets the user manage saved places in a swipeable list whose rows are backed by the shared
 * `places` list, filled from PlaceManager and shown through PlaceAdapter. A swipe calls
 * onItemAction, which removes the place from the list, the adapter and the manager, then
 * broadcasts PLACES_CHANGED at once. A drag calls onItemMove, and the add menu opens
 * FIPlacesActivity, whose non-cancelled result reloads the list. Moves and additions only set
 * placesChanged, which onDestroy turns into one broadcast on exit. The `!!` accesses in the
 * callbacks assume they run between onCreate and onDestroy, since onDestroy nulls every field.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.PlaceAdapter
import app.ads.PlaceManager
import app.ralreno.DimenSpaceDecoration
import app.util2.ViewUtils
import ads.AppEvents
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.PlaceBean
import com.galrilor.airindex.widget.recycler.SlideRecyclerView

class FIPlacesEditActivity : DABasicActivity(), SlideRecyclerView.TouchEventCallback {
	private var recyclerView: SlideRecyclerView? = null
	private var itemDecoration: DimenSpaceDecoration? = null
	private var adapter: PlaceAdapter? = null
	private var placeManager: PlaceManager? = null
	/**
	 * Set by moves and by accepted results from FIPlacesActivity, and read once in onDestroy.
	 * Deletions leave it unchanged because they broadcast right away.
	 */
	private var placesChanged: Boolean = false
	private val tag = "PlacesEditActivity"
	/**
	 * Passed to FIPlacesActivity.startForResult and matched again in onActivityResult.
	 */
	private val requestCode = 1
	/**
	 * The one list instance handed to PlaceAdapter. reloadPlaces refills it in place rather than
	 * replacing it, so a plain notifyDataSetChanged is enough to refresh the rows.
	 */
	private var places: ArrayList<PlaceBean>? = ArrayList()

	companion object {
		fun start(context: Context) {
			val intent = Intent(context, FIPlacesEditActivity::class.java)
			context.startActivity(intent)
		}
	}


	override fun onCreate(savedInstanceState: Bundle?) {
		// The theme is applied before super.onCreate and setContentView so the views inflate with
		// it.
		applyNoActionBarTheme(themeMode)
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_places_edit)

		// Toolbar
		val toolbar = findViewById<Toolbar>(R.id.placesEdit_toolBar_id)
		setSupportActionBar(toolbar)
		val actionBar = supportActionBar!! // May throw NullPointerException
		actionBar.setDisplayHomeAsUpEnabled(true) // 显示ToolBar返回
		actionBar.setDisplayShowTitleEnabled(false) // 不显示标题
		setTitle(R.string.Dashboard_SavedPlaces)

		itemDecoration = DimenSpaceDecoration(applicationContext)
		val layoutManager = LinearLayoutManager(null, LinearLayoutManager.VERTICAL, false)
		recyclerView = findViewById<SlideRecyclerView>(R.id.placesEdit_recyclerView_id)
		recyclerView!!.setHasFixedSize(true)
		recyclerView!!.layoutManager = layoutManager
		recyclerView!!.addItemDecoration(itemDecoration!!)
		// Routes swipe, drag and canSwipe callbacks to this activity.
		recyclerView!!.setTouchEventCallback(this)
		recyclerView!!.enableSwipe()

		placeManager = PlaceManager(applicationContext)
		reloadPlaces()
		AppEvents.noOp(tag)
	}

	/**
	 * Clears `places` first, so a null or empty result from listPlaces leaves the list empty. The
	 * first call creates the adapter and attaches it; later calls, after an add, only signal a
	 * full data change.
	 */
	private fun reloadPlaces() {
		val list = placeManager!!.listPlaces()
		places!!.clear()
		if (list != null && list!!.isNotEmpty()) {
			places!!.addAll(list)
		}

		if (adapter == null) {
			adapter = PlaceAdapter(applicationContext, places)
			recyclerView!!.adapter = adapter
		} else {
			adapter!!.notifyDataSetChanged()
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		// One broadcast covers every move and addition made while the screen was open.
		if ( placesChanged ) {
			sendBroadcast(Intent("com.galrilor.airindex.PLACES_CHANGED"))
		}

		// Releases the adapter and manager, then detaches everything the recycler view was given
		// in onCreate, including this activity as its callback.
		adapter?.clear()
		placeManager!!.close()
		recyclerView!!.adapter = null
		recyclerView!!.layoutManager = null
		recyclerView!!.setTouchEventCallback(null)
		recyclerView!!.removeItemDecoration(itemDecoration!!)

		places?.clear()
		itemDecoration = null
		recyclerView = null
		adapter = null
		places = null
		placeManager = null
	}


	override fun onResume() {
		super.onResume()
		AppEvents.reportPageStart(tag)
		AppEvents.reportResume(this)
	}

	override fun onPause() {
		super.onPause()
		AppEvents.reportPageEnd(tag)
		AppEvents.reportPause(this)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.menu_add, menu)
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			android.R.id.home // 识别 home键的返回键;
			-> onBackPressed()
			R.id.menu_add_id-> FIPlacesActivity.startForResult(this, requestCode)
		}
		return super.onOptionsItemSelected(item)
	}

	/**
	 * Removes the swiped place and announces the change.
	 */
	override fun onItemAction(itemView: View, position: Int) {
		// Returns early on a position that ViewUtils reports as outside `places`, before any
		// removal.
		if ( ViewUtils.isOutOfRange(places, position) ) return
		// The place is removed from the list before notifyItemRemoved so the adapter count already
		// matches. For example, with 3 places, a swipe at position 1 leaves 2 and animates that
		// row out.
		val place = places!!.removeAt(position)
		adapter!!.notifyItemRemoved(position)
		placeManager!!.removePlace(place)

		sendBroadcast(Intent("com.galrilor.airindex.PLACES_CHANGED"))
		// Tracking is skipped for places with an empty or null name.
		if ( !TextUtils.isEmpty(place.name) ) {
			AppEvents.trackDashboardDelete(place.name)
		}
	}

	/**
	 * @return 是否`支持`或`需要`左滑删除
	 */
	override fun canSwipe(viewHolder: RecyclerView.ViewHolder): Boolean {
		return true
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// A cancelled result is ignored whatever its request code.
		if ( resultCode == Activity.RESULT_CANCELED ) return
		if ( requestCode == this.requestCode ) {
			placesChanged = true
			reloadPlaces()
		}
	}

	/**
	 * @return true 如果item移动
	 */
	override fun onItemMove(fromIndex: Int, toIndex: Int): Boolean {
		placesChanged = true
		// movePlace receives the shared list, and the adapter row is then moved. The event reports
		// whichever item the adapter now holds at toIndex.
		placeManager!!.movePlace(places!!, fromIndex, toIndex)
		adapter!!.notifyItemMoved(fromIndex, toIndex)

		val item = adapter!!.getItem(toIndex)
		if ( item != null ) {
			AppEvents.trackDashboardMove(item.name)
		}
		// Always true, so every drag step is accepted.
		return true
	}
}
