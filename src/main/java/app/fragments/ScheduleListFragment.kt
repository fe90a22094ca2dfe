/*
 * Shows a device's schedules either as a swipeable list or as a weekly table, toggled by a radio
 * group that the fragment inserts into the host activity's toolbar. setSchedules keeps a flat copy
 * for the list and rebuilds seven per-day buckets for the table. Taps, swipes and the add menu are
 * forwarded to the host through OnScheduleCallback. The host must implement that interface and be
 * a PhilipsScheduleActivity. Views and listeners are released in onDestroyView, and data in
 * onDetach.
 */
package app.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.ScrollView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ScheduleAdapter
import app.ralreno.TapTouchListener
import app.util2.ViewUtils
import com.galrilor.airindex.R
import com.galrilor.airindex.activity.PhilipsScheduleActivity
import com.galrilor.airindex.widget.ScheduleTableView
import com.galrilor.airindex.widget.recycler.SlideRecyclerView
import io.bravotia.philips.model.ScheduleGroup

class ScheduleListFragment : Fragment(), RadioGroup.OnCheckedChangeListener {

    /**
     * Backs both the adapter and tap/swipe lookups, so list positions index into this list.
     */
    private val schedules = ArrayList<ScheduleGroup>()
    /**
     * Seven buckets are created once, and their order is rotated by setSchedules; the table
     * receives this same outer list.
     */
    private val schedulesByDay =
        ArrayList<ArrayList<ScheduleGroup>>().apply { repeat(7) { add(arrayListOf<ScheduleGroup>()) } }

    private var callback: OnScheduleCallback? = null
    private var emptyView: View? = null
    private var recyclerView: SlideRecyclerView? = null
    private var adapter: ScheduleAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    private var itemListener: ScheduleClickListener? = null
    private var touchCallback: ScheduleTouchCallback? = null
    private var scheduleTable: ScheduleTableView? = null
    private var tableScroll: ScrollView? = null
    private var tabView: View? = null
    private var radioGroup: RadioGroup? = null
    private var toolbar: Toolbar? = null

    fun setSchedules(giveScheduleList: ArrayList<ScheduleGroup>?) {
        schedules.clear()
        if (giveScheduleList != null)
            schedules.addAll(giveScheduleList)
        // The adapter is given the caller's list (possibly null), while schedules holds a copy.
        adapter?.setItems(giveScheduleList)

        // The empty placeholder is shown only in list mode with no schedules; calendar mode never
        // shows it.
        if (radioGroup?.checkedRadioButtonId == R.id.schedule_list_btn
            && schedules.isEmpty()) {
            emptyView?.visibility = View.VISIBLE
        } else {
            emptyView?.visibility = View.GONE
        }
        // schedule table
        for (day in schedulesByDay) day.clear()
        if (giveScheduleList != null) {
            for (schedule in giveScheduleList) {
                // Type 0 schedules and schedules with no power-on item are left out of the table
                // but still appear in the list.
                if (schedule.type == 0) continue
                schedule.getPowerOnItem()?.run {
                    for (day in 0..6) {
                        // A schedule marked every day is added to all seven buckets; otherwise it
                        // goes only to the days where hasDay is true.
                        if (isEveryDay() || hasDay(day))
                            schedulesByDay[day].add(schedule)
                    }
                }
            }
            // 把第一天移到最后
            schedulesByDay.removeAt(0).let { schedulesByDay.add(it) }
        }
        scheduleTable?.setSchedulesList(schedulesByDay)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast when the host cannot receive schedule events.
        callback = if (context is OnScheduleCallback) context
        else throw RuntimeException(context.toString() + " must implement OnScheduleCallback")
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        when(checkedId) {
            R.id.schedule_list_btn -> {
                ViewUtils.setVisibility(tableScroll, View.GONE)
                ViewUtils.setVisibility(scheduleTable, View.GONE)
                // Only shows the placeholder; it is not hidden here when schedules exist, which
                // relies on setSchedules and the calendar branch having hidden it.
                if (schedules.isEmpty())
                    ViewUtils.setVisibility(emptyView, View.VISIBLE)
                ViewUtils.setVisibility(recyclerView, View.VISIBLE)
            }
            R.id.schedule_calendar_btn -> {
                ViewUtils.setVisibility(emptyView, View.GONE)
                ViewUtils.setVisibility(recyclerView, View.GONE)
                ViewUtils.setVisibility(tableScroll, View.VISIBLE)
                ViewUtils.setVisibility(scheduleTable, View.VISIBLE)
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        setHasOptionsMenu(true)
        super.onCreate(bundle)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_philips_schedules, group, false)
        recyclerView = view.findViewById(R.id.schedule_list_recycler_id)
        emptyView = view.findViewById(R.id.schedule_empty_layout_id)
        scheduleTable = view.findViewById(R.id.schedule_table)
        tableScroll = view.findViewById(R.id.schedule_table_scroll)

        // Requires the host to be PhilipsScheduleActivity, whose toolbar holds the tab switcher.
        val scheduleActivity = (activity as PhilipsScheduleActivity?)!!
        toolbar = scheduleActivity.toolbar
        // 添加切换标签
        if (tabView == null) {
            tabView =
                inflater.inflate(R.layout.fragment_philips_schedules_tab, toolbar, false)
            radioGroup = tabView!!.findViewById(R.id.schedule_radio_group)
            toolbar!!.addView(tabView)
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The toolbar belongs to the activity and outlives this view, so the tab must be removed
        // explicitly. The non-null assertions below assume onViewCreated has run.
        toolbar!!.removeView(tabView)
        adapter?.clear()
        layoutManager!!.removeAllViews()
        recyclerView!!.layoutManager = null
        recyclerView!!.adapter = null
        recyclerView!!.setTouchEventCallback(null)
        recyclerView!!.removeOnItemTouchListener(itemListener!!)
        scheduleTable!!.setItemClickListener(null)
        toolbar = null
        tabView = null
        layoutManager = null
        adapter = null
        touchCallback = null
        itemListener = null
    }

    override fun onDetach() {
        super.onDetach()
        for (day in schedulesByDay) day.clear()
        schedules.clear()
        callback = null
    }

    /**
     * Hiding the fragment does not hide toolbar children, so the tab's visibility follows the
     * fragment here.
     */
    override fun onHiddenChanged(hidden: Boolean) =
        ViewUtils.setVisibility(tabView, if (hidden) View.GONE else View.VISIBLE)

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_add_id) {
            callback!!.onAddSchedule()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // The adapter wraps the schedules list itself, so later setSchedules calls change the data
        // it reads.
        layoutManager = LinearLayoutManager(null, RecyclerView.VERTICAL, false)
        adapter = ScheduleAdapter(schedules, context)
        scheduleTable!!.setSchedulesList(schedulesByDay)
        itemListener = ScheduleClickListener(requireContext().applicationContext)
        touchCallback = ScheduleTouchCallback()

        recyclerView!!.setHasFixedSize(true)
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.adapter = adapter
        recyclerView!!.setTouchEventCallback(touchCallback)
        recyclerView!!.addOnItemTouchListener(itemListener!!)
        scheduleTable!!.setItemClickListener(itemListener)

        // 监听 tab click
        radioGroup!!.setOnCheckedChangeListener(this)
    }

    /**
     * Handles both table cell clicks and list taps, and forwards the chosen schedule for editing.
     */
    private inner class ScheduleClickListener(context: Context?) : TapTouchListener(context),
        ScheduleTableView.OnItemClickListener {

        override fun onItemClick(scheduleGroup: ScheduleGroup) {
            callback!!.onScheduleEdit(scheduleGroup)
        }

        override fun onItemTap(itemView: View, position: Int): Boolean {
            // Assumes adapter positions match the order of schedules.
            val schedule = schedules[position]
            callback!!.onScheduleEdit(schedule)
            return true
        }
    }

    private inner class ScheduleTouchCallback : SlideRecyclerView.TouchEventCallback {
        /**
         * A completed swipe action asks the host to delete the schedule; the local list is
         * unchanged until setSchedules is called again.
         */
        override fun onItemAction(view: View?, position: Int) {
            val schedule = schedules[position]
            callback!!.deleteSchedule(schedule)
        }

        override fun canSwipe(viewHolder: RecyclerView.ViewHolder) = true

        /**
         * Returning false means items cannot be reordered by dragging.
         */
        override fun onItemMove(fromPosition: Int, toPosition: Int) = false
    }

    /**
     * Contract the host activity must implement to edit, add and delete schedules.
     */
    interface OnScheduleCallback {
        fun onScheduleEdit(schedule: ScheduleGroup)
        fun onAddSchedule()
        fun deleteSchedule(schedule: ScheduleGroup)
    }

}
