/*
 * Shows an air quality help screen made of one list page and five detail pages, all swapped inside
 * a single fragment container. On a fresh start, onCreate sets up the toolbar and puts the list
 * fragment in the container with no back stack entry. Tapping a label on the list calls one of the
 * activity's show methods. That method builds the matching fragment once, from a type key stored
 * in its arguments, and hands it to replaceFragment, which records a back stack entry. The back
 * key and the toolbar's up arrow pop that entry to return to the list, and each page sets the
 * window title itself.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.galrilor.airindex.adapter.ColorLegendAdapter
import ads.AppEvents
import com.galrilor.airindex.R

class PhilipsAQIExplainActivity : DABasicActivity() {


    private var toolbar : Toolbar? = null
    /**
     * These fields cache the pages for this activity instance, so repeated taps reuse the same
     * fragment object. They start null again whenever the activity is recreated.
     */
    private var explainedListFragment: ExplainedListFragment? = null
    private var outdoorColorsFragment: ColorsExplainedFragment? = null
    private var indoorColorsFragment: ColorsExplainedFragment? = null
    private var indoorPollutantFragment: PollutantFragment? = null
    private var vitaShieldFragment: PollutantFragment? = null
    private var guardEnvironmentFragment: PollutantFragment? = null
    /**
     * This value is passed to AppEvents as the page name in onCreate, onPause and onResume.
     */
    private val TAG = PhilipsAQIExplainActivity::class.java.simpleName

    companion object {
        fun start(act: Activity) {
            // The screen is launched through the application context, and no extras are passed.
            act.startActivity(Intent(act.applicationContext, PhilipsAQIExplainActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate and setContentView, so the theme is in place before any
        // view is inflated.
        applyNoActionBarTheme(themeMode)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_container)
        setupToolbar()
        // This runs only on a fresh start. After recreation the fragment manager restores its own
        // fragments, and adding the list again would stack a second copy.
        if(savedInstanceState == null) {
            showExplainedList()
        }
        AppEvents.noOp(TAG)
    }

    override fun onDestroy() {
        super.onDestroy()
        toolbar = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        // The toolbar's up arrow arrives as android.R.id.home. It is handled like the back key, so
        // it pops a detail page, or closes the activity when the list is showing.
        if(itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // The page-end and pause reports here pair with the page-start and resume reports in
        // onResume, and both use TAG.
        AppEvents.reportPageEnd(TAG)
        AppEvents.reportPause(this)
    }

    override fun onResume() {
        super.onResume()
        AppEvents.reportPageStart(TAG)
        AppEvents.reportResume(this)
    }


    /**
     * Each show method follows the same pattern: build the fragment on first use, then replace the
     * current page with it. A back stack entry is named by the same tag as the fragment.
     */
    fun showGuardEnvironment() {
        if(guardEnvironmentFragment == null) {
            guardEnvironmentFragment = PollutantFragment.newInstance(PollutantFragment.KEY_GUARD_ENVIRONMENT)
        }
        replaceFragment(guardEnvironmentFragment!!, "guard_environment", true)
    }

    fun showIndoorColors() {
        if(indoorColorsFragment == null) {
            indoorColorsFragment = ColorsExplainedFragment.newInstance(ColorsExplainedFragment.KEY_INDOOR)
        }
        replaceFragment(indoorColorsFragment!!, "indoor", true)
    }

    fun showIndoorPollutant() {
        if(indoorPollutantFragment == null) {
            indoorPollutantFragment = PollutantFragment.newInstance(PollutantFragment.KEY_INDOOR_POLLUTANT)
        }
        replaceFragment(indoorPollutantFragment!!, "indoor_pollutant", true)
    }

    fun showOutdoorColors() {
        if(outdoorColorsFragment == null) {
            outdoorColorsFragment = ColorsExplainedFragment.newInstance(ColorsExplainedFragment.KEY_OUTDOOR)
        }
        replaceFragment(outdoorColorsFragment!!, "outdoor", true)
    }

    fun showVitaShield() {
        if(vitaShieldFragment == null) {
            vitaShieldFragment = PollutantFragment.newInstance(PollutantFragment.KEY_VITA_SHIELD)
        }
        replaceFragment(vitaShieldFragment!!, "vita_shield", true)
    }

    private fun setupToolbar() {
        toolbar = findViewById<Toolbar>(R.id.toolbar_id)
        setSupportActionBar(toolbar)
        val actionbar = supportActionBar!!
        // The up arrow is shown on every page, including the list.
        actionbar.setDisplayHomeAsUpEnabled(true)
        actionbar.setDisplayShowTitleEnabled(false)
    }

    private fun showExplainedList() {
        if(explainedListFragment == null) {
            explainedListFragment =  ExplainedListFragment()
        }
        // False because the list is the root page, so backing out of it finishes the activity
        // instead of leaving an empty container.
        replaceFragment(explainedListFragment!!, "airQualityExplained", false)
    }

    /**
     * Swaps whatever is in the container for the given fragment. When addToBackStack is true, a
     * later pop reverses the whole transaction.
     */
    private fun replaceFragment(fragment: Fragment, tag: String, addToBackStack: Boolean) {
        val fm = supportFragmentManager
        // The last element of fragments is taken as the page on screen. It is null when the
        // container is empty, as on first launch.
        val currentFragment = fm.fragments.run { if(size>0) get(size-1) else null }
        // if fragment is selected, no-op
        if(currentFragment != null) {
            // When the same instance is already shown, as after a double tap on a label, returning
            // here avoids a duplicate add and a second back stack entry.
            if(currentFragment == fragment) return
        }

        val ft = fm.beginTransaction()
        if(currentFragment != null) {
            // The old page is removed rather than hidden. Popping the entry therefore removes the
            // detail page and adds the list back, which runs the list's view creation again.
            ft.remove(currentFragment)
        }
        ft.add(R.id.fragment_container_id, fragment, tag)
        if(addToBackStack) {
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            ft.addToBackStack(tag)
        }
        // commit runs later on the main thread, so fm.fragments does not show this change until
        // then.
        ft.commit()
    }


    /**
     * List page with five labels, each forwarding its click to the host activity's matching show
     * method.
     */
    class ExplainedListFragment : Fragment(), View.OnClickListener {

        /**
         * Set in onAttach and cleared in onDetach. The cast in onAttach fails if this fragment is
         * attached to any other activity.
         */
        private var activity: PhilipsAQIExplainActivity? = null
        private var rootView : View? = null
        private var outdoorColorsLabel : TextView? = null
        private var indoorColorsLabel : TextView? = null
        private var indoorPollutantLabel : TextView? = null
        private var vitaShieldLabel : TextView? = null
        private var guardEnvironmentLabel : TextView? = null


        override fun onAttach(context: Context) {
            super.onAttach(context)
            activity = getActivity() as PhilipsAQIExplainActivity
        }

        override fun onClick(view: View) {
            when(view.id) {
                R.id.lbl_outdoor_colors_explained -> activity!!.showOutdoorColors()
                R.id.lbl_indoor_colors_explained -> activity!!.showIndoorColors()
                R.id.lbl_indoor_pollutant -> activity!!.showIndoorPollutant()
                R.id.lbl_vistashield -> activity!!.showVitaShield()
                R.id.lbl_guard_environment -> activity!!.showGuardEnvironment()
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // rootView is reused if onCreateView runs again before onDetach clears it, so the
            // labels keep the listeners they were given here.
            if(rootView == null) {
                val view = inflater.inflate(R.layout.philips_air_quality_explained, container, false)
                rootView = view
                outdoorColorsLabel = view.findViewById<TextView>(R.id.lbl_outdoor_colors_explained)
                indoorColorsLabel = view.findViewById<TextView>(R.id.lbl_indoor_colors_explained)
                indoorPollutantLabel = view.findViewById<TextView>(R.id.lbl_indoor_pollutant)
                vitaShieldLabel = view.findViewById<TextView>(R.id.lbl_vistashield)
                guardEnvironmentLabel = view.findViewById<TextView>(R.id.lbl_guard_environment)
                outdoorColorsLabel!!.setOnClickListener(this)
                indoorColorsLabel!!.setOnClickListener(this)
                indoorPollutantLabel!!.setOnClickListener(this)
                vitaShieldLabel!!.setOnClickListener(this)
                guardEnvironmentLabel!!.setOnClickListener(this)
            }
            return rootView
        }

        override fun onDetach() {
            super.onDetach()
            // Drops the listeners and every view and activity reference, so none of them outlives
            // the attachment.
            outdoorColorsLabel?.setOnClickListener(null)
            indoorColorsLabel?.setOnClickListener(null)
            indoorPollutantLabel?.setOnClickListener(null)
            vitaShieldLabel?.setOnClickListener(null)
            guardEnvironmentLabel?.setOnClickListener(null)
            outdoorColorsLabel = null
            indoorColorsLabel = null
            indoorPollutantLabel = null
            vitaShieldLabel = null
            guardEnvironmentLabel = null
            rootView = null
            activity = null
        }

        override fun onHiddenChanged(hidden: Boolean) {
            super.onHiddenChanged(hidden)
            // The title is set both when the page is shown again after being hidden and on every
            // start, so it returns whenever the list comes back on screen.
            if(!hidden) activity!!.setTitle(R.string.air_quality_explained)
        }

        override fun onStart() {
            super.onStart()
            activity!!.setTitle(R.string.air_quality_explained)
        }

    }

    /**
     * Detail page whose layout and title are both chosen by the type key read from its arguments.
     */
    class PollutantFragment : Fragment() {
        /**
         * Defaults to 11 (indoor pollutants) when no arguments are present.
         */
        private var pollutantType = KEY_INDOOR_POLLUTANT

        companion object Factory {
            private val KEY = "AIR_QUALITY_FRAGMENT"
            val KEY_INDOOR_POLLUTANT = 11
            val KEY_VITA_SHIELD = 12
            val KEY_GUARD_ENVIRONMENT = 13

            @JvmStatic
            fun newInstance(type: Int): PollutantFragment {
                val f = PollutantFragment()
                val b = Bundle()
                b.putInt(KEY, type)
                f.arguments = b
                return f
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val activity = getActivity()
            val bundle = getArguments()
            if(bundle != null) {
                // The type is read again on each view creation, so the arguments always win over
                // the default.
                pollutantType = bundle!!.getInt(KEY)
            }

            var view : View? = null
            // A type other than 11, 12 or 13 matches no branch, which leaves view null and the
            // page empty, and sets no title.
            when(pollutantType) {
                KEY_INDOOR_POLLUTANT -> {
                    view = inflater.inflate(R.layout.philips_air_indoor_pollutants_screen, container, false)
                    activity!!.setTitle(R.string.indoor_pollutants)
                }
                KEY_VITA_SHIELD -> {
                    view = inflater.inflate(R.layout.philips_air_vita_shield_technology_screen, container, false)
                    activity!!.setTitle(R.string.vistashield_ips_system)
                }
                KEY_GUARD_ENVIRONMENT -> {
                    view = inflater.inflate(R.layout.philips_air_guards_environment_screen, container, false)
                    activity!!.setTitle(R.string.guards_environment)
                }
            }

            return view
        }
    }

    /**
     * Legend page showing a collapsible list of levels. The rows come from parallel arrays for
     * either the indoor or the outdoor scale, handed to ColorLegendAdapter.
     */
    class ColorsExplainedFragment : Fragment() {

        /**
         * The four indoor arrays are parallel and must keep the same length and order, with index
         * 0 as the worst level. For example, index 0 pairs the very unhealthy label and
         * description with philips_circle_1 and the range "4+".
         */
        private val indoorColorResIds = intArrayOf(R.string.jaguar_indoor_air_very_unhealthy,
                R.string.jaguar_indoor_air_unhealthy, R.string.jaguar_indoor_air_moderate,
                R.string.jaguar_indoor_air_good)

        private val indoorDescriptionResIds = arrayOf(intArrayOf(R.string.indoor_very_unhealthy),
                intArrayOf(R.string.indoor_unhealthy), intArrayOf(R.string.indoor_moderate),
                intArrayOf(R.string.indoor_good))

        private val indoorIconResIds = intArrayOf(R.drawable.philips_circle_1,
                R.drawable.philips_circle_2, R.drawable.philips_circle_3, R.drawable.philips_circle_6)

        private val indoorRangeLabels = arrayOf("4+", "3-4", "2-3", "1-2")

        private val outdoorColorResIds = intArrayOf(R.string.jaguar_outdoor_hazardous,
                R.string.jaguar_outdoor_unhealthy, R.string.jaguar_outdoor_moderately_polluted,
                R.string.jaguar_outdoor_slightly_polluted, R.string.jaguar_indoor_air_moderate,
                R.string.jaguar_indoor_air_good)

        /**
         * Holds one inner array per level, each with one string id, in the same order as
         * outdoorColorResIds.
         */
        private val outdoorDescriptionResIds = arrayOf(intArrayOf(R.string.outdoor_hazardous),
                intArrayOf(R.string.outdoor_unhealthy),
                intArrayOf(R.string.outdoor_moderately_polluted),
                intArrayOf(R.string.outdoor_slightly_polluted),
                intArrayOf(R.string.outdoor_moderate), intArrayOf(R.string.outdoor_good))

        private val outdoorIconResIds = intArrayOf(R.drawable.philips_circle_1,
                R.drawable.philips_circle_2, R.drawable.philips_circle_3, R.drawable.philips_circle_4,
                R.drawable.philips_circle_5, R.drawable.philips_circle_6)

        /**
         * These six ranges run from highest to lowest to match the arrays above, so index 5 is
         * "0-50" with philips_circle_6.
         */
        private val outdoorRangeLabels = arrayOf("300+", "201-300", "151-200", "101-150", "51-100", "0-50")

        /**
         * Defaults to indoor (2) when the fragment has no arguments.
         */
        private var level = KEY_INDOOR
        private var rootView : View? = null
        private var colorsList : ExpandableListView? = null
        private var adapter: ColorLegendAdapter? = null

        companion object Factory {
            private val KEY = "KEY"
            val KEY_INDOOR = 2
            val KEY_OUTDOOR = 1

            @JvmStatic
            fun newInstance(i: Int): ColorsExplainedFragment {
                val fragment = ColorsExplainedFragment()
                val b = Bundle()
                b.putInt(KEY, i)
                fragment.arguments = b
                return fragment
            }
        }

        /**
         * Places the group expand arrow near the right edge, using fixed dp offsets converted to
         * pixels. For example, at density 2.0 and width 1080, left = (120 + 0.5).toInt() = 120 and
         * right = 60, which gives bounds 960 to 1020. Adding 0.5 before truncating rounds to the
         * nearest pixel.
         */
        private fun setIndicatorBoundsCompat() {
            val metrics = resources.displayMetrics
            val width = metrics.widthPixels
            val density = metrics.density
            val left = (60 * density + 0.5f).toInt()
            val right = (30 * density + 0.5f).toInt()
            // Before API 18 only the absolute setter exists. From API 18 the relative setter is
            // used, which mirrors the bounds in right-to-left layouts.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                colorsList!!.setIndicatorBounds(width - left, width - right)
            } else {
                colorsList!!.setIndicatorBoundsRelative(width - left, width - right)
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val bundle = getArguments()
            val activity = getActivity()
            if (bundle != null) {
                level = bundle.getInt(KEY)
            }

            // The view, adapter and title are built only when no view is cached. onDestroyView
            // clears the cache, so they are rebuilt each time the page's view is recreated.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.philips_air_quality_indication_layout, container, false)
                val lbl = rootView!!.findViewById<TextView>(R.id.color_explained_intro)
                colorsList = rootView!!.findViewById<View>(R.id.colors_list) as ExpandableListView

                // Any level other than KEY_INDOOR, including 1, takes the outdoor branch. Only the
                // indoor branch replaces the intro text, so the outdoor page keeps the text from
                // the layout.
                adapter =  if(level == KEY_INDOOR) {
                    lbl.setText(R.string.indoor_colors_explained_intro)
                    activity!!.setTitle(R.string.indoor_colors_explained)
                    ColorLegendAdapter(requireContext(), indoorColorResIds, indoorDescriptionResIds,
                            indoorIconResIds, indoorRangeLabels)

                } else {
                    activity!!.setTitle(R.string.outdoor_colors_explained)
                    ColorLegendAdapter(requireContext(), outdoorColorResIds, outdoorDescriptionResIds,
                            outdoorIconResIds, outdoorRangeLabels)
                }


                colorsList!!.setAdapter(adapter)

                // Must run after colorsList is assigned above, because it dereferences colorsList
                // with a non-null assertion.
                setIndicatorBoundsCompat()
            }

            return rootView
        }

        override fun onDestroyView() {
            super.onDestroyView()
            // Clearing these makes the next onCreateView build a fresh hierarchy instead of
            // returning a view from the destroyed one.
            rootView = null
            colorsList = null
            adapter = null
        }

    }
}
