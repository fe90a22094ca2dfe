/*
 * Lists sample devices inside DevicesEditActivity and opens a details screen for the one tapped.
 * populateAdapter takes the devices from the app-wide brand registry. When no registry exists yet,
 * it shows a loading dialog and runs ConfigLoadTask, and a successful result is stored as the
 * registry before populateAdapter runs again. Returning from the details screen with any result
 * except cancel marks the host's devices as changed. onDetach cancels a running load and drops the
 * views, adapter, list and activity, so the next attach starts over.
 */
package app.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import app.adapter.SampleMonitorAdapter
import ads.AppEvents
import app.api.BravoTiaApiClient
import app.util2.ViewUtils
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.activity.DevicesEditActivity
import com.galrilor.airindex.activity.MonitorDetailsActivity
import com.galrilor.airindex.bean.AppConfig
import com.galrilor.airindex.bean.DeviceBean

class SampleMonitorFragment : BaseFragment(), AdapterView.OnItemClickListener {

    override fun getScreenName(): String {
        return TAG
    }

    private var apiClient: BravoTiaApiClient? = null
    private var activity: DevicesEditActivity? = null
    private var listView: ListView? = null
    private var adapter: SampleMonitorAdapter? = null
    private var devices: ArrayList<DeviceBean>? = null
    /**
     * Kept so onDetach can cancel a load that is still in flight.
     */
    private var loadTask: AsyncTask<Void, Void, AppConfig>? = null
    /**
     * Matched in onActivityResult to pick out results of the details screen launched from
     * onItemClick.
     */
    private val requestCode = 30

    private fun cancelLoadTask() {
        // There is nothing to do when no task was started, or when it is already cancelled or
        // finished.
        if (loadTask == null || loadTask!!.isCancelled || loadTask!!.status == AsyncTask.Status.FINISHED) return
        loadTask!!.cancel(true)
        loadTask = null
    }

    private fun startLoadTask() {
        activity!!.showLoadingDialog()
        if (apiClient == null) {
            apiClient = BravoTiaApiClient.getInstance(
                activity!!.applicationContext
            )
        }
        loadTask = ConfigLoadTask().execute()
    }

    private fun populateAdapter() {
        // The list is copied from the registry only once per attach. Later calls hand the same
        // list to the adapter again.
        if (devices == null) {
            val config = App.getInstance().brandRegistry
            val sampleDevices = config?.sampleDevices
            if (sampleDevices != null)
                devices = ArrayList(sampleDevices)
            else if (config == null) {
                // After a successful load the registry is set, so the repeat call from
                // onPostExecute takes the branch above instead of loading again. After a failed
                // load nothing retries.
                startLoadTask()
                return
            }
        }
        if (adapter == null) {
            adapter = SampleMonitorAdapter(context, devices)
            listView!!.adapter = adapter
        } else adapter!!.setItems(devices)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != this.requestCode || resultCode == Activity.RESULT_CANCELED) return
        activity!!.setDevicesChanged(true)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException unless the host is a DevicesEditActivity, which the title,
        // loading dialog and change-flag calls depend on.
        activity = getActivity() as DevicesEditActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated once and reused across view recreations until onDetach sets it to null.
        if (listView == null) {
            listView = inflater.inflate(R.layout.fragment_sample_monitors, container, false) as ListView
        }
        return listView
    }

    override fun onDetach() {
        super.onDetach()
        cancelLoadTask()
        if (listView != null) {
            listView!!.onItemClickListener = null
            listView!!.adapter = null
        }
        if (adapter != null)
            adapter!!.clear()
        if (!ViewUtils.isNullOrEmpty(devices)) devices!!.clear()
        listView = null
        adapter = null
        devices = null
        activity = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) activity!!.setTitle(R.string.device_sample)
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        val device = adapter!!.getItem(position) ?: return

        AppEvents.trackApplianceViewSample(device.brandKey)

        // These fields are set on the adapter's own item object before it is passed to the details
        // screen.
        device.type = 1
        device.channel = "sample"
        MonitorDetailsActivity.startForResult(this, device, requestCode)
    }

    override fun onStart() {
        super.onStart()
        activity!!.setTitle(R.string.device_sample)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView!!.onItemClickListener = this
        populateAdapter()
    }

    private inner class ConfigLoadTask : AsyncTask<Void, Void, AppConfig>() {

        override fun doInBackground(vararg params: Void): AppConfig {
            // Runs off the main thread. onPostExecute checks the returned config for success
            // before using it.
            return apiClient!!.fetchConf("app", null)
        }

        override fun onPostExecute(parser: AppConfig) {
            if (!isCancelled && parser.isSuccess) {
                App.getInstance().setBrandRegistry(parser)
                populateAdapter()
            }
            // The dialog is dismissed whether or not the load succeeded. A failed load leaves the
            // list unfilled.
            activity!!.dismissLoadingDialog()
        }
    }

    companion object {
        private val TAG = "SampleMonitorFragment"
    }
}
