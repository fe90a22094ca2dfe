/*
 * Lists the device models of one brand, with defaultModel at the top, and sends the user's pick on
 * to DevicesEditActivity. The brand comes from setBrand, or from its saved key after the fragment
 * is recreated, and it must be set before onViewCreated and onStart because both read it with !!.
 * The FennoBex brand key keeps only the models that pass FennoBexUtils. Any other brand shows all
 * of its models. A click on a FennoBex model opens the FennoBex connect screen. A click for
 * "origins" opens showLaserEgg, and if indexConfig is missing it opens a login activity first and
 * continues in onActivityResult.
 */
package app.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import app.adapter.PhilipsModelAdapter
import app.util2.ViewUtils
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.activity.DevicesEditActivity
import com.galrilor.airindex.activity.FIUserActivity
import com.galrilor.airindex.bean.BrandBean
import com.galrilor.airindex.bean.DeviceModelBean
import com.galrilor.airindex.philips.FennoBexUtils

class ModelsFragment : BaseFragment(), AdapterView.OnItemClickListener {

    companion object {
        /**
         * Public to read, but it can only be set inside this class.
         */
        var TAG: String = "ModelsFragment"
            private set
    }

    /**
     * One instance is made per fragment and reused as row 0 on every rebuild of the list.
     */
    private var defaultModel: DeviceModelBean = DeviceModelBean()
    /**
     * Kept across recreation through the saved state, and across the login round trip, so
     * onActivityResult can resume with it.
     */
    private var selectedModel: DeviceModelBean? = null
    private var brand: BrandBean? = null

    private var activity: DevicesEditActivity? = null
    private var rootView: View? = null
    private var hintView: TextView? = null
    private var listView: ListView? = null
    private var adapter: PhilipsModelAdapter? = null
    private var models: ArrayList<DeviceModelBean>? = null

    private val requestCode: Int = 40

    override fun getScreenName(): String = TAG

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The hint is the ListView's empty view, so it shows whenever the adapter is null or
        // empty. This includes the case where a setup method returns early because there are no
        // models.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_philips_model_choose, container, false)
            hintView = rootView!!.findViewById(R.id.philipsModel_hint_id)
            listView = rootView!!.findViewById(R.id.philipsModel_list_id)
            listView!!.emptyView = hintView
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView!!.onItemClickListener = this
        // defaultModel is always row 0. Its name holds the device_model label.
        defaultModel.name = getString(R.string.device_model)
        // The "philips" brand is filtered to FennoBex models. Any other brand shows all of its
        // models.
        if ("philips" == brand!!.key) {
            setupPhilipsModels()
        } else {
            setupOriginModels()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must be a DevicesEditActivity.
        this.activity = context as DevicesEditActivity?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the brand is looked up again by its saved key. On a first creation brand
        // stays as setBrand left it.
        if (savedInstanceState != null) {
            val brandKey = savedInstanceState.getString("brand")
            brand = App.getInstance().getBrand(brandKey)
            selectedModel = savedInstanceState.getParcelable("model")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving needs brand to be non-null.
        outState.putString("brand", brand!!.key)
        outState.putParcelable("model", selectedModel)
    }

    override fun onStart() {
        super.onStart()
        updateTitle()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            return
        }
        updateTitle()
    }

    /**
     * rootView is set to null here, so the next onCreateView inflates a new layout.
     */
    override fun onDetach() {
        super.onDetach()
        if (listView != null) {
            listView!!.emptyView = null
            listView!!.adapter = null
        }
        if (adapter != null) {
            adapter!!.clear()
        }
        listView = null
        adapter = null
        activity = null
        brand = null
        rootView = null
        hintView = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This runs before onDetach, which sets listView to null, so listView is still non-null at
        // this point.
        listView!!.onItemClickListener = null
    }

    override fun onItemClick(adapterView: AdapterView<*>?, view: View, pos: Int, id: Long) {
        // A row for which the adapter returns null is ignored. Brands other than the two keys
        // checked below only record selectedModel.
        val item = adapter!!.getItem(pos) ?: return

        selectedModel = item
        if ("philips" == brand!!.key) {
            activity!!.showFennoBexConnect(brand, item)
            return
        }
        if ("origins" == brand!!.key) {
            val config = App.getInstance().indexConfig
            if (config == null) {
                // show login page
                FIUserActivity.startForResult(this, brand!!.key, requestCode)
            } else {
                activity!!.showLaserEgg(brand!!, selectedModel!!)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than RESULT_CANCELED from the login request continues with the
        // model picked before login.
        if (Activity.RESULT_CANCELED != resultCode && requestCode == this.requestCode) {
            activity!!.showLaserEgg(brand!!, selectedModel!!)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun setupPhilipsModels() {
        // If the brand has no models, the method returns before showModels, so the list and
        // adapter stay as they were.
        val dbModels = brand!!.models
        if (ViewUtils.isEmpty(dbModels)) {
            return
        }
        val notSupport = getString(R.string.not_support)
        val models = arrayListOf<DeviceModelBean>()
        models.add(defaultModel)

        for (item in dbModels!!) {
            // Only models that pass both FennoBex checks are kept.
            if (!FennoBexUtils.isFennoBex(item.model) || !FennoBexUtils.isFennoBexModel(item.model)) {
                continue
            }
            models.add(item)

            // For Android4.2-
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if ("FennoBex" != item.model) {
                    // This changes the bean held in brand.models itself, so the "not supported"
                    // description stays on it after this list is gone.
                    item.description = notSupport
                }
            }
        }
        showModels(models)
    }

    private fun setupOriginModels() {
        val dbModels = brand!!.models
        if (ViewUtils.isEmpty(dbModels)) {
            return
        }
        // The models are copied into a new ArrayList so that inserting defaultModel leaves
        // brand.models unchanged. For example, [A, B] becomes [default, A, B].
        val models = ArrayList<DeviceModelBean>(dbModels!!)
        models.add(0, defaultModel)
        showModels(models)
    }

    /**
     * The first call keeps the given list as models. Later calls refill that same list in place
     * and hand it to the adapter through setItems.
     */
    private fun showModels(mModels: ArrayList<DeviceModelBean>) {
        if (models == null) {
            models = mModels
        } else {
            models!!.clear()
            models!!.addAll(mModels)
        }
        if (adapter == null) {
            adapter = PhilipsModelAdapter(activity!!, models)
            listView!!.adapter = adapter
        } else {
            adapter!!.setItems(models)
        }
    }

    private fun updateTitle() {
        if ("philips" == brand!!.key) {
            activity!!.setTitle(R.string.Philips_CarPurifierType)
        } else {
            activity!!.setTitle(R.string.Philips_Products_Monitor)
        }
    }

    /**
     * Must be called before the view is created. onViewCreated, updateTitle and
     * onSaveInstanceState all read brand with !!.
     */
    fun setBrand(brand: BrandBean?) {
        this.brand = brand
    }
}
