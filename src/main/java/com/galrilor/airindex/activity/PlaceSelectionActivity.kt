/*
 * Lets the user drill down through nested place lists and returns the chosen place to the caller
 * in the "PLACE" extra with RESULT_OK. The "ACTION" extra, "rank" or "map", decides where the root
 * list starts, which entries are filtered out during parsing and which click ends the selection.
 * Each drill-down adds a new PlacesFragment on top and hides the one below, and fragmentStack
 * tracks the same order for the title and duplicate checks. On Back, the stack and the fragment
 * back stack both pop. PlacesFragment calls back into this activity through
 * PlaceInteractionListener.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.PlaceBean
import ads.AppEvents
import app.api.PlacesResponse2
import app.fragments.PlacesFragment
import java.util.Stack

class PlaceSelectionActivity : BasicActivity(), PlacesFragment.PlaceInteractionListener {

    private val screenTag = "PlaceSelectionActivity"
    /**
     * onCreate sets this to a global entry with display mode 2 and no id, which is where the
     * "rank" root list starts.
     */
    private var selectedPlace: PlaceBean? = null
    private var action: String? = null
    private var currentFragment: PlacesFragment? = null
    /**
     * The top of the stack is the visible list; the stack is set to null in onDestroy, so it must
     * not be used after that.
     */
    private var fragmentStack: Stack<PlacesFragment>? = Stack()

    /**
     * Passes the place back to the caller that used startActivityForResult, then closes.
     */
    private fun returnPlace(place: PlaceBean) {
        val intent = Intent()
        intent.putExtra("PLACE", place)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Returns true for null and for any type other than "continent" or "country"; for example,
     * "city" gives true and "country" gives false.
     */
    private fun isNotRegionType(type: String?): Boolean {
        return type == null || ("continent" != type && "country" != type)
    }

    private fun setupRootFragment() {
        currentFragment = if ("rank" == action) {
            PlacesFragment.newInstance(selectedPlace)
        } else {
            PlacesFragment.newInstance(null)
        }
        // The root list is added without a back stack entry, so Back from the root finishes the
        // activity.
        showFragment(currentFragment!!, false)
    }

    private fun showFragment(fragment: PlacesFragment, addToBackStack: Boolean) {
        // Showing the fragment that is already on top does nothing, so repeated calls don't stack
        // it twice.
        if (!fragmentStack!!.isEmpty()) {
            val topFragment = fragmentStack!!.peek()
            if (topFragment === fragment) return
        }

        val transaction = supportFragmentManager.beginTransaction()
        // The fragment's hash code serves as both its tag and its back stack name.
        val code = fragment.hashCode().toString()
        if (!fragmentStack!!.isEmpty()) {
            val topFragment = fragmentStack!!.peek()
            // Hiding instead of replacing keeps the lower list and its state alive, so Back shows
            // it as it was.
            transaction.hide(topFragment)
        }
        transaction.add(R.id.fragment_container_id, fragment, code)
        fragmentStack!!.push(fragment)
        // The root list (addToBackStack false) is not put on the back stack, so Back from the root finishes
        // the activity.
        if (addToBackStack) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            transaction.addToBackStack(code)
        }
        transaction.commit()
    }

    override fun isPlaceSelectable(place: PlaceBean?): Boolean {
        // A place is selectable only when it is null or has an empty placeId.
        return place == null || TextUtils.isEmpty(place.placeId)
    }

    override fun isPlaceSaved(place: PlaceBean?): Boolean {
        return place != null
    }

    override fun getParseCallback(): PlacesResponse2.PlaceFilter? {
        // In rank mode, parsing keeps only the continent and country types; other modes apply no
        // filter.
        return if ("rank" == action) PlacesResponse2.PlaceFilter { type -> !isNotRegionType(type) } else null
    }

    override fun onPlaceClicked(position: Int, item: PlaceBean, parentPlace: PlaceBean?, searching: Boolean) {
        if ("rank" == action) {
            // In rank mode, a country or a display-mode-2 entry such as the global root ends the
            // selection; any other entry opens its children with the parent linked.
            if ("country" == item.type || 2 == item.displayMode) {
                returnPlace(item)
                return
            }
            item.setParentPlace(parentPlace)
            showFragment(PlacesFragment.newInstance(item), true)
        } else if ("map" == action) {
            // In map mode, a station or a display-mode-2 entry ends the selection; under any other
            // action value, clicks do nothing.
            if (item.isStation() || 2 == item.displayMode) {
                returnPlace(item)
                return
            }
            item.setParentPlace(parentPlace)
            showFragment(PlacesFragment.newInstance(item), true)
        }
    }

    override fun setTitle(title: String?) {
        // While only the root list is on the stack the title is cleared; deeper levels show the
        // given title.
        if (fragmentStack!!.size < 2) {
            super<BasicActivity>.setTitle(null as CharSequence?)
        } else {
            super<BasicActivity>.setTitle(title)
        }
    }

    // Override
    override fun onCreate(savedInstanceState: Bundle?) {
        applyNoActionBarTheme(themeMode)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_container)

        // Toolbar
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_id))
        supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }
        // Init
        selectedPlace = PlaceBean().apply {
            name = getString(R.string.rank_global)
            displayMode = 2
        }

        // Data
        action = intent.getStringExtra("ACTION")
        // On a fresh start the root list is added; after recreation the fragment manager already
        // holds the fragments, so the stack is rebuilt in the manager's order and its first entry
        // becomes currentFragment.
        if (savedInstanceState == null) {
            setupRootFragment()
        } else {
            supportFragmentManager.fragments.filterIsInstance<PlacesFragment>()
                .forEach { fragmentStack!!.push(it) }
            currentFragment = fragmentStack!!.firstOrNull()
        }

        // Analytics
        AppEvents.noOp(screenTag)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        AppEvents.reportPageStart(screenTag)
        AppEvents.reportResume(this)
    }

    override fun onPause() {
        super.onPause()
        AppEvents.reportPageEnd(screenTag)
        AppEvents.reportPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        fragmentStack!!.clear()
        fragmentStack = null
        currentFragment = null
    }

    override fun onBackPressed() {
        // The stack is popped before the fragment manager pops its back stack; at the root there
        // is no back stack entry, so super finishes the activity.
        if (!fragmentStack!!.isEmpty()) fragmentStack!!.pop()
        super.onBackPressed()
    }

    companion object LAUNCHER {
        /**
         * The result comes back to the fragment's onActivityResult with this requestCode.
         */
        fun startForResult(fragment: Fragment, requestCode: Int, action: String) {
            val intent = Intent(fragment.context, PlaceSelectionActivity::class.java)
            intent.putExtra("ACTION", action)
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
