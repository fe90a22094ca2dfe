/*
 * Hosts two swappable pages in a frame container built in code: a sign-in page and an account
 * profile page. Which page opens first depends on whether the device sync manager reports a user,
 * and the "scenes" extra decides how the flow ends. In the "login" scene the activity finishes
 * with a result carrying a "skip" flag; otherwise it moves on to the profile page. Both fragments
 * cast their host to this activity in onAttach and read its accountManager and scenes, so they
 * only work inside it. Sign-in runs in this order: credentials come in, local devices are
 * registered and refreshed, the privacy page opens, and the manager login runs only when that page
 * returns.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.philips.PhilipsServiceManager
import app.ads.DeviceSyncManager
import app.image.ImageLoader
import ads.AppEvents
import io.bravotia.philips.ur.PhilipsUrClient

/**
 * 功能：Philips帐户管理页
 */
class PhilipsAccountActivity : DABasicActivity(), DeviceSyncManager.LoadingView2 {

    /**
     * Created lazily on first use and reused on later switches; onDestroy clears both.
     */
    private var loginFragment: LoginFragment? = null
    private var profileFragment: ProfileFragment? = null
    /**
     * Created in onCreate with this activity as the loading view and released in onDestroy; the
     * fragments dereference it with !!, so they may only use it between those two calls.
     */
    private var accountManager: DeviceSyncManager? = null
    /**
     * Every check compares against "login" only, so a missing extra (null) behaves the same as
     * "manage".
     */
    private var scenes: String? = null   // "manage" | "login"
    private val logTag = "PhilipsAccount"

    /**
     * Hides the visible fragment, then shows the one already registered under the tag, or adds the
     * given instance under that tag if none exists. Example: the first switch from login to
     * profile hides "Login" and adds "Profile"; switching back hides "Profile" and re-shows
     * "Login" without adding it again.
     */
    private fun switchFragment(fragment: Fragment, tag: String, addToBackStack: Boolean) {
        val current = currentFragment()
        // Identity check, so asking for the page already on screen commits no transaction.
        if (current === fragment) {
            return
        }

        // Looks up by tag, not by instance, so a fragment the manager restored after recreation is
        // found and shown even when the field holds a fresh instance.
        val previousFragment = supportFragmentManager.findFragmentByTag(tag)
        val transaction = supportFragmentManager.beginTransaction()
        if (current != null) {
            transaction.hide(current)
        }

        if (previousFragment != null) {
            transaction.show(previousFragment)
        } else {
            transaction.add(R.id.fragment_container_id, fragment, tag)
        }

        // Both callers pass false, so no back stack entry is made, and back or up leaves the
        // activity instead of returning to the other page.
        if (addToBackStack) {
            transaction.addToBackStack(tag)
            // fragment open transition
            transaction.setTransition(4097)
        }
        transaction.commit()

        // Runs the commit at once, so the next currentFragment() call sees the new hidden states
        // and the target fragment's onCreate has already run.
        supportFragmentManager.executePendingTransactions()
    }

    /**
     * The last entry in the fragment list that is not hidden counts as the visible one. No such
     * entry gives null, and then nothing is handed to the transaction for a current fragment.
     */
    private fun currentFragment(): Fragment? {
        val fragments = supportFragmentManager.fragments
        return fragments.lastOrNull { !it.isHidden }
    }

    private fun showLoginPage() {
        // The transparent bar colours need API 21; the layout flags below are set on every
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(Color.TRANSPARENT)
            window.setNavigationBarColor(Color.TRANSPARENT)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        val decorView = window.decorView
        // Plain assignment replaces all earlier flags, including those set by showProfilePage, and
        // lets the login layout draw under both system bars.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

        if (loginFragment == null) {
            loginFragment = LoginFragment()
        }
        switchFragment(loginFragment!!, "Login", false)
    }

    private fun showProfilePage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The same colour is used for both bars.
            val statusBarColor = resolveColorAttr(R.attr.colorPrimary)
            window.setStatusBarColor(statusBarColor)

            window.setNavigationBarColor(statusBarColor)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }

        val decorView = window.decorView
        // Only LAYOUT_STABLE is kept, so the fullscreen layout flags from the login page are
        // dropped. The light icon flags are added only when the lightBar_Auto resource is true.
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (resources.getBoolean(R.bool.lightBar_Auto)) {
            flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        decorView.systemUiVisibility = flags
        if (profileFragment == null) {
            profileFragment = ProfileFragment()
        }
        switchFragment(profileFragment!!, "Profile", false)
    }

    /**
     * In the "login" scene this finishes with RESULT_OK and skip set to the inverse of enabled:
     * enabled true gives skip false. In any other scene it switches to the profile page.
     */
    override fun setLoginEnabled(enabled: Boolean) {
        if ("login" == scenes) {
            val data = Intent()
            data.putExtra("skip", !enabled)
            setResult(RESULT_OK, data)
            finish()
        } else {
            showProfilePage()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The container id must exist before switchFragment adds a fragment to it, so the view is
        // set before any page is shown.
        val contentView = FrameLayout(this)
        contentView.layoutParams = ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        contentView.id = R.id.fragment_container_id
        setContentView(contentView)

        // 获取调用场景
        scenes = intent.getStringExtra("scenes")
        accountManager = DeviceSyncManager(this, applicationContext)

        // Needs the manager built on the line above it.
        if (accountManager!!.hasUser()) {
            showProfilePage()
        } else {
            showLoginPage()
        }
        AppEvents.noOp(logTag)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the manager and the shared registration client instance, then drops the
        // references so the fragments cannot reach them afterwards.
        accountManager!!.release()
        PhilipsUrClient.getInstance()?.release()
        accountManager = null
        loginFragment = null
        profileFragment = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            // The up arrow enabled by the profile toolbar is handled like a back press.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> false
        }
    }

    override fun onPause() {
        super.onPause()
        // Page end and pause are reported as the counterparts of the start and resume calls in
        // onResume.
        AppEvents.reportPageEnd(logTag)
        AppEvents.reportPause(this)
    }

    override fun onResume() {
        super.onResume()
        AppEvents.reportPageStart(logTag)
        AppEvents.reportResume(this)
    }

    override fun onStop() {
        super.onStop()
        // Closes any loading dialog opened by the login button once the activity is no longer
        // visible.
        dismissLoadingDialog()
    }

    class LoginFragment : Fragment(), View.OnClickListener {
        private var loginButton: AppCompatButton? = null
        private var logoView: ImageView? = null
        private var skipButton: TextView? = null
        /**
         * Set by the cast in onAttach and cleared in onDetach.
         */
        private var activity: PhilipsAccountActivity? = null
        private var userId: String? = null
        private var accessToken: String? = null
        /**
         * Saved and restored with the credentials. When it is true at onStart it triggers one
         * manager login and is reset first, so the login does not repeat.
         */
        private var doAccountSync = false
        /**
         * These two codes tell apart results from the sign-in activity and from the privacy page.
         */
        private val requestCodeLogin = 10
        private val requestCodePrivacy = 11

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // A sign-in result other than RESULT_OK does nothing, leaving this page in place. An
            // OK result must carry both "id" and "token", because the !! calls throw otherwise.
            if (requestCode == requestCodeLogin) {
                if (Activity.RESULT_OK == resultCode) {
                    val id = data!!.getStringExtra("id")!!
                    val token = data.getStringExtra("token")!!
                    loginWithCredentials(id, token)
                    // 是否显示隐私授权
                    PhilipsPrivacyActivity.startForResult(this, requestCodePrivacy)
                }
            } else if (requestCode == requestCodePrivacy) {
                // Runs for any privacy result code and uses the credentials stored by
                // loginWithCredentials.
                activity!!.accountManager!!.login(userId, accessToken)
            }
            super.onActivityResult(requestCode, resultCode, data)
        }

        override fun onAttach(context: Context) {
            super.onAttach(context)
            // Attaching this fragment to any other host throws ClassCastException.
            activity = context as PhilipsAccountActivity
        }

        override fun onClick(v: View) {
            when (v.id) {
                R.id.user_philips_login_btn -> {
                    // The dialog opens before either branch runs; onStop in the activity dismisses
                    // it.
                    activity!!.showLoadingDialog()
                    val pur = PhilipsServiceManager.getInstance().getUserRegistration(activity!!.applicationContext)
                    // An existing registration session supplies the id and token directly, which
                    // skips the sign-in activity.
                    if (pur.isLoggedIn()) {
                        // 登录成功
                        val id: String = pur.userId
                        val token: String = pur.accessToken
                        loginWithCredentials(id, token)
                        // 是否显示隐私授权
                        PhilipsPrivacyActivity.startForResult(this, requestCodePrivacy)
                    } else {
                        // 未登录，UR登录
                        PhilipsURActivity.start(this, requestCodeLogin)
                    }
                }
                R.id.user_philips_skip -> {
                    finishWithSkip()
                }
            }
        }

        /**
         * Keeps the credentials for the later login, then registers local devices under the user
         * id and refreshes the device list.
         */
        private fun loginWithCredentials(userId: String?, accessToken: String?) {
            this.userId = userId
            this.accessToken = accessToken
            val deviceManager = activity!!.accountManager!!
            deviceManager.addLocalDevices(this.userId)
            deviceManager.refreshDevices()
            // The account login itself runs once, when the privacy page returns its result, so
            // the pending-login flag is not set here.
        }

        /**
         * Produces the same result as setLoginEnabled(false) in the "login" scene: RESULT_OK with
         * skip true.
         */
        private fun finishWithSkip() {
            AppEvents.trackApplianceLoginSkip("philips")
            val data = Intent().apply {
                putExtra("skip", true)
            }
            activity!!.setResult(Activity.RESULT_OK, data)
            activity!!.finish()
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            if (savedInstanceState != null) {
                // Each key falls back to the current field value when it is absent from the
                // bundle.
                userId = savedInstanceState.getString("UserId", userId)
                accessToken = savedInstanceState.getString("Token", accessToken)
                doAccountSync = savedInstanceState.getBoolean("DoAccountSync", doAccountSync)
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(R.layout.activity_philips_user_login, container, false)
            loginButton = view.findViewById(R.id.user_philips_login_btn)
            logoView = view.findViewById(R.id.user_philips_logo)
            skipButton = view.findViewById(R.id.user_philips_skip)
            return view
        }

        override fun onDestroyView() {
            super.onDestroyView()
            loginButton!!.setOnClickListener(null)
            skipButton!!.setOnClickListener(null)
            loginButton = null
        }

        override fun onDetach() {
            super.onDetach()
            // The credentials are cleared together with the host reference.
            activity = null
            accessToken = null
            userId = null
        }

        override fun onSaveInstanceState(outState: Bundle) {
            super.onSaveInstanceState(outState)
            // Keeps the credentials and the pending flag across recreation, so a privacy result
            // that arrives after a restart can still log in.
            outState.putString("UserId", userId)
            outState.putString("Token", accessToken)
            outState.putBoolean("DoAccountSync", doAccountSync)
        }

        override fun onStart() {
            super.onStart()
            if (doAccountSync) {
                doAccountSync = false
                activity!!.accountManager!!.login(userId, accessToken)
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            loginButton!!.setOnClickListener(this)

            // Outside the "login" scene the skip view keeps its layout visibility and gets no
            // listener.
            if ("login" == activity!!.scenes) {
                skipButton!!.setOnClickListener(this)
                skipButton!!.visibility = View.VISIBLE
            }
            // 显示品牌logo
            val brand = App.getInstance().getBrand("philips")
            // The logo loads only when the app has a brand entry for this key.
            if (brand != null) {
                ImageLoader.getInstance().display(logoView, brand.logoUrl)
            }
        }
    }

    class ProfileFragment : Fragment(), View.OnClickListener {
        private var activity: PhilipsAccountActivity? = null
        /**
         * Time of the last accepted click, in milliseconds; clicks that are ignored do not update
         * it.
         */
        private var lastClickTime: Long = 0L
        private var avatarView: ImageView? = null
        private var spamRow: View? = null
        private var logoutButton: View? = null
        private var privacyView: TextView? = null
        private var logoView: ImageView? = null

        override fun onAttach(context: Context) {
            super.onAttach(context)
            activity = context as PhilipsAccountActivity
        }

        override fun onClick(v: View) {
            // 避免多次点击
            val currentClickTime = System.currentTimeMillis()
            // Example: clicks at 1000 and 1500 ms are 500 apart, so the second is ignored; a click
            // at 1900 is 900 after the accepted one and is handled.
            if (currentClickTime - lastClickTime < 800) {
                return
            }
            lastClickTime = currentClickTime

            when (v.id) {
                R.id.user_delete_account_btn-> {
                    deleteAccount()
                }
                R.id.user_philips_logout_btn -> {
                    // Local devices are removed before the logout, the device list is reloaded
                    // afterwards, and then the login page replaces this one.
                    val deviceManager = activity!!.accountManager!!
                    deviceManager.removeLocalDevices()
                    deviceManager.logout()
                    deviceManager.loadPhilipsDevices()
                    activity!!.showLoginPage()
                }
                R.id.user_philips_spam_id-> {
                    PhilipsSpamActivity.start(activity!!)
                }
                R.id.user_philips_privacy_id-> {
                    PhilipsPrivacyActivity.startForResult(this, 0)
                }
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            // Reads the host's scenes before super.onCreate, which relies on onAttach having set
            // activity. The menu exists only in the "login" scene.
            if ("login" == activity!!.scenes) {
                setHasOptionsMenu(true)
            }
            super.onCreate(savedInstanceState)
        }

        override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
            inflater.inflate(R.menu.menu_next, menu)
        }

        override fun onCreateView(inflater: LayoutInflater,
                                  container: ViewGroup?,
                                  savedInstanceState: Bundle?
        ): View? {

            val rootView = inflater.inflate(R.layout.activity_philips_user_profile, container, false)
            avatarView = rootView.findViewById(R.id.user_avatarView_id)
            val nickNameView = rootView.findViewById<TextView>(R.id.user_nickname_id)

            logoutButton = rootView.findViewById(R.id.user_philips_logout_btn)
            logoView = rootView.findViewById(R.id.user_philips_logo)
            spamRow = rootView.findViewById(R.id.user_philips_spam_id)
            privacyView = rootView.findViewById(R.id.user_philips_privacy_id)
            // 设置toolbar
            val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar_id)
            // The toolbar becomes the support action bar with an up arrow, which the activity
            // treats as back.
            val activity = (getActivity() as AppCompatActivity?)!!
            activity.setSupportActionBar(toolbar)
            val actionBar = activity.supportActionBar!!
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setTitle(R.string.Settings_SyncPhilips)

            return rootView
        }

        private fun deleteAccount() {}

        override fun onDestroyView() {
            super.onDestroyView()
            spamRow!!.setOnClickListener(null)
            avatarView!!.setImageBitmap(null)
            avatarView!!.contentDescription = null
            logoutButton!!.setOnClickListener(null)

            avatarView = null
            logoutButton = null
            spamRow = null
        }

        override fun onDetach() {
            super.onDetach()
            activity = null
        }

        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            return if(item.itemId == R.id.menu_next_id) {
                // The item exists only in the "login" scene, where this call finishes the activity
                // with skip set to true.
                activity!!.setLoginEnabled(false)
                true
            } else {
                false
            }
        }

        override fun onStart() {
            super.onStart()
            // Refreshes the registration session every time the page becomes visible.
            PhilipsServiceManager.getInstance().getUserRegistration(activity!!.applicationContext).refresh()
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            spamRow!!.setOnClickListener(this)
            logoutButton!!.setOnClickListener(this)
            privacyView!!.setOnClickListener(this)

            // loads drawable
            val arrowDrawable = VectorDrawableCompat.create(resources, R.drawable.arrow_right_gray, activity!!.theme)
            privacyView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowDrawable, null)

            // 显示品牌logo
            val brand = App.getInstance().getBrand("philips")
            if (brand != null) {
                ImageLoader.getInstance().display(logoView, brand.logoUrl)
            }
        }
    }

    companion object Companion2 {

        /**
         * Starts the activity from the fragment, so the result with the "skip" extra is delivered
         * back to that fragment.
         */
        fun launchLogin(fragment: Fragment, requestCode: Int) {
            val context = fragment.context

            val intent = Intent(context, PhilipsAccountActivity::class.java)
            intent.putExtra("scenes", "login")

            fragment.startActivityForResult(intent, requestCode)
        }

        /**
         * Starts the activity in the "manage" scene without asking for a result.
         */
        fun launchManage(act: Activity) {
            val context = act.applicationContext

            val intent = Intent(context, PhilipsAccountActivity::class.java)
            intent.putExtra("scenes", "manage")
            act.startActivity(intent)
        }

    }
}
