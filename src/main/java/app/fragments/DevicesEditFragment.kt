/*
 * Shows the stored devices in a swipeable, reorderable list so the user can edit them. Each
 * onStart reloads the list from DevicePresenter into the devices list that the adapter displays. A
 * swipe removes a row through onItemAction, a drag reorders rows through onItemMove, and a scanned
 * text result asks the presenter to follow a device, which answers through
 * callback.onFollowResult. Every change to devices is followed by an adapter notify call, and
 * changes are reported to DevicesEditActivity through setDevicesChanged. onDetach releases the
 * presenter and sets every field to null.
 */
package app.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads.DevicePresenter
import app.adapter.DeviceListEditAdapter
import app.ralreno.DimenSpaceDecoration
import app.util2.ViewUtils
import ads.AppEvents
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.activity.DevicesEditActivity
import com.galrilor.airindex.bean.DeviceBean
import com.galrilor.airindex.philips.FennoBexManager
import com.galrilor.airindex.widget.ToastHelper
import com.galrilor.airindex.widget.recycler.SlideRecyclerView

class DevicesEditFragment : BaseFragment(), SlideRecyclerView.TouchEventCallback {

    companion object {

    }

    /**
     * Set in onAttach and cleared in onDetach, so the many !! uses below are only valid between
     * those two calls.
     */
    private var activity: DevicesEditActivity? = null
    private var rootView: View? = null
    private var recyclerView: SlideRecyclerView? = null
    private var adapter: DeviceListEditAdapter? = null
    private var hintView: View? = null
    private var itemDecoration: DimenSpaceDecoration? = null
    private var presenter: DevicePresenter? = null
    private val requestCode: Int = 10
    /**
     * This list is handed to the adapter in onCreateView. The fragment edits it in place and then
     * notifies the adapter rather than giving the adapter a new list.
     */
    private var devices: ArrayList<DeviceBean>? = ArrayList()

    /**
     * DevicePresenter reports follow results and loading state through this object, which is
     * passed in when the presenter is built in onAttach.
     */
    private val callback = object : DevicePresenter.DeviceView {
        override fun onFollowResult(success: Boolean, bean: DeviceBean?) {
            if (!success) {
                ToastHelper.getToaster().show(R.string.device_follow_fail)
                return
            }
            // If a device with the same deviceId is already listed, the method returns without
            // adding it and without marking the list as changed.
            for (deviceBean in devices!!) {
                if (TextUtils.equals(deviceBean.deviceId, bean!!.deviceId)) {
                    return
                }
            }
            // The new device is appended at the end, the empty hint is hidden, and the activity is
            // told that the device list changed.
            devices!!.add(bean!!)
            ViewUtils.setVisibility(hintView, View.GONE)
            adapter!!.notifyDataSetChanged()
            activity!!.setDevicesChanged(true)
        }

        override fun showLoadingDialog() {
            activity!!.showLoadingDialog()
        }

        override fun dismissLoadingDialog() {
            activity!!.dismissLoadingDialog()
        }
    }

    override fun getScreenName(): String = "DevicesEditFragment"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is built only while recyclerView is null, so a second onCreateView call returns
        // the same rootView with its adapter and decoration still attached.
        if (recyclerView == null) {
            val context = context!!
            rootView = inflater.inflate(R.layout.fragment_devices_edit, container, false)
            hintView = rootView!!.findViewById(R.id.editDeviceList_hint_id)
            val layoutManager = LinearLayoutManager(null, RecyclerView.VERTICAL, false)
            itemDecoration = DimenSpaceDecoration(context)
            adapter = DeviceListEditAdapter(context.applicationContext, devices)
            recyclerView = rootView!!.findViewById(R.id.editDeviceList_listView_id)
            recyclerView!!.setHasFixedSize(true)
            recyclerView!!.layoutManager = layoutManager
            recyclerView!!.addItemDecoration(itemDecoration!!)
            recyclerView!!.setTouchEventCallback(this)
            recyclerView!!.adapter = adapter
            recyclerView!!.enableSwipe()
        }
        return rootView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A new presenter is made on each attach, and onDetach releases it.
        activity = getActivity() as DevicesEditActivity?
        presenter = DevicePresenter(context, callback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without this call the framework would not call onCreateOptionsMenu, so the add item
        // would not appear.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_add_id) {
            // The add item leads to activity.showHome(true). The super result is returned for
            // every item, including this one.
            activity!!.showHome(true)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        activity!!.setTitle(R.string.edit_device_list)
        // The list is cleared before reloading so that repeated onStart calls do not stack
        // duplicate rows. The hint is then shown only when the reloaded list is empty.
        devices!!.clear()
        devices!!.addAll(presenter!!.getDevices())
        adapter!!.notifyDataSetChanged()
        if (ViewUtils.isEmpty(devices)) {
            ViewUtils.setVisibility(hintView, View.VISIBLE)
        } else {
            ViewUtils.setVisibility(hintView, View.GONE)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // The title is restored when the fragment is shown again after being hidden.
            activity!!.setTitle(R.string.edit_device_list)
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Teardown detaches the adapter, layout manager, touch callback and decoration from the
        // recycler before every field is set to null.
        if (presenter != null) {
            presenter!!.release()
        }
        if (devices != null) {
            devices!!.clear()
        }
        if (adapter != null) {
            adapter!!.clear()
        }
        if (recyclerView != null) {
            recyclerView!!.adapter = null
            recyclerView!!.layoutManager = null
            recyclerView!!.setTouchEventCallback(null)
            recyclerView!!.removeItemDecoration(itemDecoration!!)
        }
        itemDecoration = null
        presenter = null
        recyclerView = null
        adapter = null
        devices = null
        activity = null
    }

    /**
     * Called for a swiped row. The row is removed from devices first, and then the device type
     * picks the presenter call. For example, a bean of type 6 goes to deleteDevice, and the
     * DEVICE_DELETED broadcast carries its deviceId.
     */
    override fun onItemAction(itemView: View, position: Int) {
        // A position outside the list is ignored, so nothing is removed, broadcast or tracked.
        if (ViewUtils.isInvalidIndex(devices, position)) {
            return
        }
        val bean = devices!!.removeAt(position)
        adapter!!.notifyDataSetChanged()
        var broadcastAction: String = "com.galrilor.airindex.DEVICE_DELETED"

        // The device type decides the removal path. Type 3 also disconnects FennoBexManager and
        // sends FENNOBEX_DELETE instead of DEVICE_DELETED.
        when (bean.type) {
            2, 4 -> {
                presenter!!.unbindDevice(bean)
            }
            6, 7 -> {
                presenter!!.deleteDevice(bean)
            }
            3 -> {
                FennoBexManager.getInstance(App.getInstance()).disconnect()
                presenter!!.removeDevice(bean)
                broadcastAction = "com.galrilor.airindex.FENNOBEX_DELETE"
            }
            else -> {
                presenter!!.removeDevice(bean)
            }
        }
        // The hint is only shown here when the last row goes. It is never hidden in this method.
        if (ViewUtils.isEmpty(devices)) {
            ViewUtils.setVisibility(hintView, View.VISIBLE)
        }
        val intent = Intent(broadcastAction).apply {
            this.putExtra("deviceId", bean.deviceId)
        }
        activity!!.sendBroadcast(intent)
        AppEvents.trackDashboardDelete(bean.name)
    }

    /**
     * Called while a row is dragged. The presenter swaps the two entries in the shared list, the
     * adapter animates the move, and the bean now at toPosition is tracked by name.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        activity!!.setDevicesChanged(true)
        presenter!!.swapDevices(devices!!, fromPosition, toPosition)
        adapter!!.notifyItemMoved(fromPosition, toPosition)

        val bean = adapter!!.getItem(toPosition)
        if (bean != null) {
            AppEvents.trackDashboardMove(bean.name)
        }
        return true
    }

    /**
     * Every row may be swiped, whatever its type.
     */
    override fun canSwipe(viewHolder: RecyclerView.ViewHolder): Boolean {
        return true
    }

    /**
     * Only results with code 10, RESULT_OK and non-null data are handled here. Every other result
     * goes to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != this.requestCode
                || Activity.RESULT_OK != resultCode
                || data == null) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        // The device id is the text after the first slash. For example, "abc/123" gives index 3
        // and deviceId "123", and "a/b/c" gives "b/c". Text without a slash is dropped.
        val contents: String = data.getStringExtra("text")!!
        val index: Int = contents.indexOf("/")
        if (index == -1) {
            return
        }
        val deviceId: String = contents.substring(index + 1, contents.length)
        // The outcome comes back later through callback.onFollowResult.
        presenter!!.followDevice(deviceId)
    }
}
