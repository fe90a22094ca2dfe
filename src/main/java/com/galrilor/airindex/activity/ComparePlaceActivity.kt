/*
 * Lets the user browse places level by level, starting from the top list and drilling into a
 * tapped place's children, with a hint shown instead of the list when a load fails or returns
 * nothing. Each tap or back step asks PlacePickerPresenter to load places for a place id. The
 * presenter answers through showPlaces, which refills the shared places list that PlaceAdapter2
 * displays. A stack of earlier places lets back navigation reload the parent level before the
 * screen closes.
 */
package com.galrilor.airindex.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.PlaceAdapter2
import app.adapter.SimpleRecyclerAdapter
import app.ads.PlacePickerPresenter
import app.util2.Log2
import app.util2.ViewUtils
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.PlaceBean
import java.util.ArrayList
import java.util.Stack

class ComparePlaceActivity : DABasicActivity(), SimpleRecyclerAdapter.OnItemClickListener, PlacePickerPresenter.PlacesView{
    private var toolbar: Toolbar? = null
    private var hintView: TextView? = null
    private var placeList: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: PlaceAdapter2? = null
    private var presenter: PlacePickerPresenter? = null

    private var places: ArrayList<PlaceBean>? = null
    /**
     * Holds the place shown before each drill-down; a null entry stands for the top level, which
     * is loaded with a null id.
     */
    private var history: Stack<PlaceBean?>? = Stack()
    /**
     * Place whose children are currently listed, null at the top level.
     */
    private var currentPlace: PlaceBean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compare)
        initViews()
        setupView()
    }

    private fun initViews(){
        toolbar = findViewById<Toolbar>(R.id.compare_place_toolbar)
        hintView = findViewById<TextView>(R.id.compare_place_hint)
        placeList = findViewById<RecyclerView>(R.id.compare_place_list)
    }

    private fun setupView(){
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        layoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
        placeList!!.apply {
            setHasFixedSize(false)
            layoutManager = this@ComparePlaceActivity.layoutManager
        }
        // Created before the presenter starts loading, since showPlaces refills this list through
        // a non-null assertion.
        places = ArrayList()
        presenter = PlacePickerPresenter(applicationContext, this).apply {
            loadPlaces(null)
        }
    }

    private fun showHint(@StringRes msg: Int){
        hintView!!.setText(msg)
        ViewUtils.setViewVisibility(placeList, View.GONE)
        ViewUtils.setViewVisibility(hintView, View.VISIBLE)
    }

    private fun showList(){
        ViewUtils.setViewVisibility(placeList, View.VISIBLE)
        ViewUtils.setViewVisibility(hintView, View.GONE)
    }

    /**
     * Builds the adapter on the first filled load; later loads only notify it, because the adapter
     * was given this same places list.
     */
    private fun refreshAdapter(){
        if(adapter == null){
            adapter = PlaceAdapter2(places, this).apply {
                setOnItemClickListener(this@ComparePlaceActivity)
            }
            placeList!!.adapter = adapter
        }else{
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onItemClick(view: View, position: Int) {
        val bean = adapter!!.getItem(position)
        // Entries from the database or marked as stations have nothing to drill into, so the tap
        // is ignored.
        if(bean.fromDatabase || bean.isStation) return

        title = bean.name
        // The place being left is pushed before currentPlace changes; e.g. tapping A at the top,
        // then B, pushes null and then A.
        history!!.add(currentPlace)
        presenter!!.loadPlaces(bean.placeId)
        currentPlace = bean
    }

    override fun onBackPressed() {
        Log2.logVerbose(localClassName, String.format("size = %s", history!!.size))
        // Each back press pops and reloads one level: after two drill-downs the first back shows
        // A's children, the second the top list, and only the third closes the screen.
        if(history!!.size > 0){
            val bean = history!!.pop()
            title = bean?.name
            presenter!!.loadPlaces(bean?.placeId)
            currentPlace = bean
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Inside run, adapter and layoutManager refer to the RecyclerView's own properties, so
        // this unbinds them from the list.
        placeList?.run {
            this@ComparePlaceActivity.layoutManager!!.removeAllViews()
            adapter = null
            layoutManager = null
        }
        adapter?.clear()
        presenter?.release()

        places!!.clear()
        history!!.clear()
        places = null
        history = null
        currentPlace = null
        adapter = null
        placeList = null
        layoutManager = null
        toolbar = null
        hintView = null
        presenter = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId){
            android.R.id.home -> {
                // The up arrow takes the same path as back, so it also steps up one level before
                // leaving.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun showPlaces(success: Boolean, list: ArrayList<PlaceBean>?) {
        // A failed load shows the network failure hint and leaves places as it was.
        if(!success){
            showHint(R.string.network_obtain_data_fail)
            return
        }
        places!!.run{
            clear()
            // Null or empty results show the no-results hint, after places has already been
            // cleared.
            if(ViewUtils.isEmpty(list)){
                showHint(R.string.modify_places_no_results)
            }else{
                addAll(list!!)
                showList()
                refreshAdapter()
            }
        }
    }
}
