/*
 * Shows a list of DeviceBean entries in a ListView backed by SampleMonitorAdapter, hosted by a
 * DevicesEditActivity that is captured in onAttach. The list must be supplied through setDevices
 * before onStart, which pushes it into the adapter, and tapping a row passes that row's item to
 * the activity's openMonitorSetting. The list view, adapter and click listener are built once per
 * view and dropped in onDestroyView, so the next onCreateView rebuilds all three.
 */
package app.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import app.adapter.SampleMonitorAdapter
import com.galrilor.airindex.R
import com.galrilor.airindex.activity.DevicesEditActivity
import com.galrilor.airindex.bean.DeviceBean

class MonitorsFragment : BaseFragment() {
    private var activity: DevicesEditActivity? = null
    private var devices: java.util.ArrayList<DeviceBean>? = null

    private var listView: ListView? = null
    private var adapter: SampleMonitorAdapter? = null
    private var itemClickListener: AdapterView.OnItemClickListener? = AdapterView.OnItemClickListener { parent, view, i, l -> handleItemClick(parent, view, i, l) }

    fun setDevices(array: java.util.ArrayList<DeviceBean>?) {
        devices = array
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException under any other host activity; every later activity!!
        // call relies on this reference being set here.
        activity = context as DevicesEditActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // An existing ListView is returned as is; once onDestroyView clears listView, a fresh one
        // is inflated.
        if(listView == null) {
            val view = inflater.inflate(R.layout.fragment_sample_monitors, container, false)
            // The layout's root view must itself be a ListView or this cast fails.
            listView = view as ListView
            // The field initializer sets the listener, but onDestroyView nulls it, so later views
            // recreate it here.
            if(itemClickListener == null) {
                itemClickListener = AdapterView.OnItemClickListener { parent, view, i, l -> handleItemClick(parent, view, i, l) }
            }
            listView!!.onItemClickListener = itemClickListener
            if(adapter == null) {
                // The adapter starts with no items; data arrives in onStart through setItems.
                adapter = SampleMonitorAdapter(activity!!.applicationContext, null)
                listView!!.adapter = adapter
            }
        }
        return listView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        listView?.let {
            it.onItemClickListener = null
            it.adapter = null
        }
        listView = null
        adapter = null
        itemClickListener = null
    }

    override fun onDetach() {
        super.onDetach()
        activity = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Restores the title when the fragment is shown again after being hidden.
        if(!hidden) activity!!.setTitle(R.string.devices_title)
    }

    override fun onStart() {
        super.onStart()
        activity!!.setTitle(R.string.devices_title)
        // This runs on every start, so the adapter gets whatever list setDevices last stored,
        // including null.
        adapter!!.setItems(devices)
    }

    private fun handleItemClick(parent: AdapterView<*>, view : View, position:Int, id: Long) {
        val item = adapter!!.getItem(position)
        // Taps on rows whose adapter item is null are ignored.
        when(item == null) {
            true -> return
            false -> {}
        }
        activity!!.openMonitorSetting(item!!)
    }

    override fun getScreenName() = TAG

    companion object {
        private val TAG = "MonitorsFragment"
    }
}
