/*
 * Lets the user pick one of three product kinds for a brand inside a DevicesEditActivity host, and
 * sends each pick to a sign-in screen, an agreement screen or the appliance list. A purifier or
 * monitor click may start PhilipsAccountActivity for a result; onActivityResult then calls
 * navigateWithAgreement, which may start PhilipsAgreementActivity, whose own result finally calls
 * showPhilipsAppliances. The brand must come from setBrand before the fragment is created, or from
 * the id saved in onSaveInstanceState. The inflated view and its buttons are kept across
 * onCreateView calls and dropped in onDetach.
 */
package app.fragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.activity.DevicesEditActivity
import com.galrilor.airindex.activity.FIUserActivity
import com.galrilor.airindex.activity.FIWebActivity
import com.galrilor.airindex.activity.PhilipsAccountActivity
import com.galrilor.airindex.activity.PhilipsAgreementActivity
import com.galrilor.airindex.bean.BrandBean
import app.db.Preferences
import app.image.ImageLoader
import app.util2.Log2
import app.util2.ViewUtils

class PhilipsProductsFragment: BaseFragment(), OnClickListener {

    /**
     * Restored in onCreate by id through App.getBrand when the fragment is recreated; the support
     * menu and agreement paths dereference it with !!.
     */
    private var brand: BrandBean? = null
    /**
     * The cast throws if the host is not a DevicesEditActivity; every navigation step goes through
     * this reference.
     */
    private var activity: DevicesEditActivity? = null

    private var view: View? = null
    private var purifierButton: AppCompatButton? = null
    private var monitorButton: AppCompatButton? = null
    private var carButton: AppCompatButton? = null
    private var image: ImageView? = null

    /**
     * Each flow sends one of these codes and reads it back in onActivityResult: purifier uses 60
     * then 63 with state "philips", monitor uses 61 then 64 with "philips_airvibe", and the car
     * button uses 62.
     */
    private val accountRequest = 60
    private val monitorAccountRequest = 61
    private val userRequest = 62
    private val agreementRequest = 63
    private val airvibeAgreementRequest = 64

    fun setBrand(brand: BrandBean?) {
        this.brand = brand
    }

    override fun getScreenName(): String {
        return TAG
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = getActivity() as DevicesEditActivity?
    }

    /**
     * The brand is restored before the menu decision, so the support item only appears when a
     * brand with a non-empty supportUrl exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            val cfKey = savedInstanceState.getString("brand", null)
            brand = App.getInstance().getBrand(cfKey)
        }
        if (brand != null && !ViewUtils.isEmpty(brand!!.supportUrl)) {
            setHasOptionsMenu(true)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (brand != null) {
            outState.putString("brand", brand!!.id)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // The view is inflated only once while attached, so returning from the back stack reuses
        // the same widgets; listeners are set again on every call.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_philips_products, container, false)
            purifierButton = view!!.findViewById<View>(R.id.philips_products_purifier_btn) as AppCompatButton
            monitorButton = view!!.findViewById<View>(R.id.philips_products_monitor_btn) as AppCompatButton
            carButton = view!!.findViewById<View>(R.id.philips_products_car_btn) as AppCompatButton
            image = view!!.findViewById<View>(R.id.philips_products_image) as ImageView
        }
        purifierButton!!.setOnClickListener(this)
        monitorButton!!.setOnClickListener(this)
        carButton!!.setOnClickListener(this)

        if (brand != null) {
            ImageLoader.getInstance().display(image, brand!!.logoUrl)
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        activity!!.title = ""
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            activity!!.title = ""
        }
    }

    /**
     * Clearing listeners and references here makes the next attach inflate a fresh layout.
     */
    override fun onDetach() {
        super.onDetach()
        if (view == null) {
            return
        }

        purifierButton!!.setOnClickListener(null)
        monitorButton!!.setOnClickListener(null)
        carButton!!.setOnClickListener(null)

        carButton = null
        monitorButton = null
        purifierButton = null
        image = null
        view = null
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.philips_products_purifier_btn -> openPurifier()
            R.id.philips_products_monitor_btn -> openMonitor()
            R.id.philips_products_car_btn -> {
                // With no index config the user screen opens first, and its result (userRequest)
                // opens the same brand fragment as the direct path.
                if (App.getInstance().indexConfig == null) {
                    FIUserActivity.startForResult(this, userRequest)
                } else {
                    activity!!.showBrandFragment(brand, "philips_fennobex")
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_support, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_support_id) {
            FIWebActivity.launchSmart(activity!!, brand!!.supportUrl, getString(R.string.help_support))
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log2.logVerbose("PhilipsProducts", String.format("onActivityResult(%s , %s)", requestCode, resultCode))
        // Zero is the cancelled result code, so a cancelled login, agreement or user screen leaves
        // the user on this page.
        if (resultCode == 0) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        when (requestCode) {
            userRequest -> {
                activity!!.showBrandFragment(brand, "philips_fennobex")
            }
            accountRequest -> {
                // The "skip" extra defaults to false when missing, which skips the agreement and
                // opens the appliances directly; the !! means a result with no Intent throws.
                val needShowAgreement = data!!.getBooleanExtra("skip", false)
                navigateWithAgreement(needShowAgreement, "philips", agreementRequest)
            }
            monitorAccountRequest -> {
                val needShowAgreement = data!!.getBooleanExtra("skip", false)
                navigateWithAgreement(needShowAgreement, "philips_airvibe", airvibeAgreementRequest)
            }
            agreementRequest -> {
                activity!!.showPhilipsAppliances(brand, "philips")
            }
            airvibeAgreementRequest -> {
                activity!!.showPhilipsAppliances(brand, "philips_airvibe")
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // Login is needed on Android M and above while no secondary config is set.
    private val needPhilipsLogin: Boolean
        get() = App.getInstance().secondaryConfig == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    /**
     * Below Lollipop only the dialog shows; from Lollipop up to but not including M no login is
     * asked; on M and above a missing secondary config starts the login.
     */
    private fun openPurifier() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (needPhilipsLogin) {
                PhilipsAccountActivity.launchLogin(this, accountRequest)
            } else {
                activity!!.showPhilipsAppliances(brand, "philips")
            }
        } else {
            showNotSupportedDialog()
        }
    }

    private fun openMonitor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (needPhilipsLogin) {
                PhilipsAccountActivity.launchLogin(this, monitorAccountRequest)
            } else {
                activity!!.showPhilipsAppliances(brand, "philips_airvibe")
            }
        } else showNotSupportedDialog()
    }

    /**
     * The dialog has a single button with no listener, so it only closes.
     */
    protected fun showNotSupportedDialog() {
        val builder = AlertDialog.Builder(activity!!)
        builder.setMessage(R.string.Philips_NotSupport)
        builder.setPositiveButton(R.string.Text_GotIt, null)
        val dialog: Dialog = builder.create()
        dialog.show()
    }

    /**
     * The agreement is shown only when the flag is true, Preferences says it is not yet accepted
     * and the brand has a terms or privacy URL. Example: flag true, not accepted, termsUrl empty,
     * privacyPolicyUrl set, requestIndex 64 starts the agreement screen; its result then opens
     * appliances with "philips_airvibe".
     */
    private fun navigateWithAgreement(needShowAgreement: Boolean, nextPageState: String, requestIndex: Int) {
        if (!needShowAgreement) {
            activity!!.showPhilipsAppliances(brand, nextPageState)
        } else if (!Preferences.getInstance().isAgreementAccepted()
            && (!TextUtils.isEmpty(brand!!.termsUrl)
                    || !TextUtils.isEmpty(brand!!.privacyPolicyUrl))) {
            PhilipsAgreementActivity.startForResult(this, requestIndex)
        } else {
            activity!!.showPhilipsAppliances(brand, nextPageState)
        }
    }

    /**
     * TAG backs both getScreenName and the public tagName.
     */
    companion object {
        private var TAG = "PhilipsProductsFragment"
        val tagName: String
            get() = TAG
    }
}
