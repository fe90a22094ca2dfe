/*
 * Lets the user drill down through a hierarchy of places, one PlacesFragment per level, and
 * returns the chosen place to the caller. Each new level is added over the previous one, which is
 * hidden rather than removed. fragmentStack mirrors the visible levels, and back navigation,
 * titles and the duplicate check all consult it. Through PlaceInteractionListener the activity
 * also answers the fragments' questions: which levels to filter, which places are saved or
 * selectable, and what a click does. A chosen place goes back as "id" and "placeName" with
 * RESULT_OK.
 */
package com.galrilor.airindex.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import app.api.PlacesResponse2
import app.fragments.PlacesFragment
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.PlaceBean
import ads.AppEvents
import java.util.Stack

@StabilityInferred(parameters = 0)
class RankPlacesActivity : DABasicActivity(), PlacesFragment.PlaceInteractionListener {
    private val logTag = "RankPlacesActivity"
    private var toolbar: Toolbar? = null

    private var selectedPlace: PlaceBean? = null

    /**
     * Kept in step with the fragment back stack. Entries are pushed in showFragment, popped in
     * onBackPressed and rebuilt from the fragment manager after recreation.
     */
    private var fragmentStack: Stack<PlacesFragment>? = Stack()

    private var placesFragment: PlacesFragment? = null
    private fun returnPlace(place: PlaceBean) {
        val data = Intent()
        data.putExtra("id", place.placeId)
        data.putExtra("placeName", place.name)
        setResult(RESULT_OK, data)
        finish()
    }

    /**
     * A null level counts as selectable, while "continent" and "country" do not. For example,
     * "city" gives true and "country" gives false.
     */
    private fun isSelectableLevel(level: String?): Boolean {
        if (level == null) return true
        return level != "continent" && level != "country"
    }

    private fun showRootFragment() {
        placesFragment = PlacesFragment.newInstance(selectedPlace)
        showFragment(placesFragment!!, false)
    }

    /**
     * Showing the fragment already on top does nothing. The previous top is hidden before the
     * new one is added.
     */
    private fun showFragment(fragment: PlacesFragment, addToStack: Boolean) {
        var oldFragment: PlacesFragment? = null
        if (!fragmentStack!!.isEmpty()) {
            oldFragment = fragmentStack!!.peek()
            if (oldFragment === fragment) return
        }

        val manager = supportFragmentManager
        val transaction = manager.beginTransaction()
        // The fragment's hash code is used as its tag and also as the name of its back-stack
        // entry.
        val fragmentTag = fragment.hashCode().toString()
        if (oldFragment != null) transaction.hide(oldFragment)
        transaction.add(R.id.fragment_container_id, fragment, fragmentTag)
        fragmentStack!!.push(fragment)
        // The root is shown with addToStack false, so it has no back-stack entry. A back press on
        // the root empties fragmentStack, and super.onBackPressed then finishes the activity.
        if (addToStack) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            transaction.addToBackStack(fragmentTag)
        }
        transaction.commit()
    }

    //*************************  implements PlacesFragment.PlaceInteractionListener ********************************
    override fun getParseCallback(): PlacesResponse2.PlaceFilter? {
        // The filter returns true for the "continent" and "country" levels and false for every
        // other level, including null.
        return PlacesResponse2.PlaceFilter { level -> !isSelectableLevel(level) }
    }

    override fun isPlaceSaved(placeBean: PlaceBean?): Boolean {
        // Any non-null place counts as saved.
        return placeBean != null
    }

    override fun isPlaceSelectable(placeBean: PlaceBean?): Boolean {
        // A place is selectable when it is null or when its placeId is null or empty;
        // TextUtils.isEmpty treats null as empty.
        return placeBean == null || TextUtils.isEmpty(placeBean.placeId)
    }

    override fun onPlaceClicked(
        position: Int,
        place: PlaceBean,
        parent: PlaceBean?,
        searching: Boolean
    ) {
        // During a search, clicking a "city" opens a child list for it, while clicking a "country"
        // falls through and is returned.
        if (searching && place.type != "country") {
            val placesFragment = PlacesFragment.newInstance(place)
            showFragment(placesFragment, true)
            return
        }
        // With position 0 every clicked place is returned; otherwise non-countries open a child
        // list.
        if (position == 0 || place.type == "country") returnPlace(place)
        else {
            val newFragment = PlacesFragment.newInstance(place)
            showFragment(newFragment, true)
        }
    }

    override fun onBackPressed() {
        if (!fragmentStack!!.isEmpty()) {
            // The pop happens before super, so the stack loses its top level at the same moment
            // the fragment manager reverses that level's transaction.
            fragmentStack!!.pop()
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it is in place when the window is created.
        applyAnimBottomTheme(themeMode)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_container)
        toolbar = findViewById<Toolbar>(R.id.toolbar_id)
        setSupportActionBar(toolbar)
        supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }
        // The root level is a synthetic global place with displayMode 2. It must be assigned
        // before showRootFragment hands it to the first fragment.
        selectedPlace = PlaceBean().also {
            it.name = getString(R.string.rank_global)
            it.displayMode = 2
        }
        
        if (savedInstanceState == null) {
            showRootFragment()
        } else {
            // After recreation the fragment manager has already restored the fragments, so they
            // are only re-pushed in its list order, and the first one is kept as the root.
            supportFragmentManager.fragments.filterIsInstance<PlacesFragment>()
                .forEach { fragmentStack!!.push(it) }
            placesFragment = fragmentStack!!.firstOrNull()
        }
        AppEvents.noOp(logTag)
    }

    override fun onDestroy() {
        super.onDestroy()
        fragmentStack!!.clear()
        fragmentStack = null
        placesFragment = null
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

    override fun setTitle(title: String?) {
        // At the root level (stack size 0 or 1) no title is shown; deeper levels show the title
        // passed in.
        if (fragmentStack!!.size < 2) super.setTitle(null) else super.setTitle(title)
    }

    companion object RankPlacesLauncher {
        fun start(fragment: Fragment, requestCode: Int) {
            val intent =
                Intent(fragment.context, RankPlacesActivity::class.java).apply {
                }
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
