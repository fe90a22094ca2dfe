/*
 * Lets the user link an account through an OAuth page shown in a WebView, then loads that
 * account's devices and hands them to the hosting activity. The WebView client catches the success
 * redirect, parses the tokens from its query string and posts a message to LoadHandler.
 * LoadHandler calls startDeviceLoad, which starts DeviceLoadTask. The task posts a JSON body with
 * the tokens and user info, tags each returned device, and routes the result on the main thread.
 * The views are inflated once and cleared in onDetach, and the task checks for that cleared state
 * before using the activity.
 */
package app.fragments

import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.ViewFlipper
import app.api.BravoTiaApiClient
import app.api.DeviceListResponse
import app.image.ImageLoader
import app.util2.ViewUtils
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.activity.DevicesEditActivity
import com.galrilor.airindex.widget.ToastHelper
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import org.json.JSONException
import org.json.JSONObject

class IkairAddDeviceFragment : BaseDeviceFragment(), View.OnClickListener {
    private var activity: DevicesEditActivity? = null
    private var flipper: ViewFlipper? = null
    private var webView: WebView? = null

    /**
     * Opened from the link button through ViewUtils.openUrl.
     */
    private val storeUrl: String = "http://a.app.qq.com/o/simple.jsp?pkgname=com.ikair.ikair"
    /**
     * Requests response_type=token, so the tokens arrive in the redirect URL that the WebView
     * client intercepts.
     */
    private val oauthUrl: String = "https://oauth.ikair.com/account?client_id=" + ikair_clientId + "&response_type=token&state=abc"

    /**
     * Written by the WebView client on the success redirect and read when the request body is
     * built; stays null if the redirect omits it.
     */
    private var accessToken: String? = null
    private var refreshToken: String? = null

    /**
     * Held between onCreateOptionsMenu and onDestroyOptionsMenu so Next can be hidden once the
     * flipper leaves its first child.
     */
    private var nextMenuItem: MenuItem? = null
    private var linkButton: Button? = null
    /**
     * Created in onCreate, so it posts to that thread's looper; the load runs in a later message
     * instead of inside the WebView callback.
     */
    private var handler: Handler? = null

    private var apiClient: BravoTiaApiClient? = null

    // 拦截Oauth回调
    private val webViewClient: WebViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // 空, 忽略
            if (TextUtils.isEmpty(url))
                return false
            // 获取Oauth2.0信息
            if (url.startsWith("http://oauth.ikair.com/success.htm?")) {
                // For "...success.htm?access_token=a%2Bb&refresh_token=r" this yields two pairs,
                // and accessToken becomes "a+b" after decoding. Keys match case-insensitively, and
                // a repeated key keeps its last value.
                val param: String = url.substring(url.indexOf("?") + 1, url.length)
                val kvs: Array<String> = param.split("&").toTypedArray()
                val length = kvs.size - 1
                for (index in 0..length) {
                    val kv: Array<String> = kvs[index].split("=").toTypedArray()
                    if (kv[0].equals("access_token", true)) {
                        accessToken = urlDecode(kv[1])
                    } else if (kv[0].equals("refresh_token", true)) {
                        refreshToken = urlDecode(kv[1])
                    }
                }
                // 开始加载设备
                handler!!.sendEmptyMessage(1)
                return true
            }
            // Every other URL, including the login page's own navigation, loads normally.
            return false
        }
    }

    private val chromeClient: WebChromeClient = WebChromeClient()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Title changes, the loading dialog and result routing all go through this activity
        // reference.
        activity = getActivity() as DevicesEditActivity?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
        if (handler == null) {
            handler = LoadHandler()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates only on the first call; later calls reuse the same flipper and WebView with its
        // current page.
        if (flipper == null) {
            flipper = inflater.inflate(R.layout.fragment_ikair, container, false) as ViewFlipper
            linkButton = flipper!!.findViewById(R.id.deviceHint_linkBtn_id) as Button?
            val appIcon: ImageView? = flipper!!.findViewById(R.id.deviceHint_appIcon_id) as ImageView?
            ImageLoader.getInstance().display(appIcon, getBrand()!!.appIconUrl)
            // WebView
            initWebView()
            linkButton!!.setOnClickListener(this)
        }
        linkButton!!.setText(R.string.ikair_app)
        return flipper
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // Sets the title again when the fragment is shown after being hidden, because onStart
            // does not run for a show.
            activity!!.setTitle(getBrand()!!.name)
        }
    }

    override fun onStart() {
        super.onStart()
        activity!!.setTitle(getBrand()!!.name)
    }

    override fun onDestroyOptionsMenu() {
        nextMenuItem = null
    }

    override fun onDetach() {
        super.onDetach()
        // The WebView is detached from its clients and removed from its parent before destroy is
        // called.
        if (webView!=null) {
            webView!!.webChromeClient = null
            webView!!.stopLoading()
            webView!!.removeAllViews()
            flipper!!.removeView(webView)
            webView!!.destroy()
            flipper!!.removeAllViews()
        }

        // Clearing these fields lets a later attach rebuild the views, and any task still running
        // sees a null activity.
        linkButton!!.setOnClickListener(null)
        linkButton =null
        flipper = null
        webView = null
        activity = null
        apiClient = null
        handler = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_next_id -> {
                // Only moves forward from the first child; pressing Next again just keeps the item
                // hidden.
                if (flipper!!.displayedChild == 0)
                    flipper!!.showNext()
                if (nextMenuItem != null)
                    nextMenuItem!!.isVisible = false
            }
            else -> return false
        }
        return true
    }

    // Menu
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_next, menu)
        // Takes the first item of the inflated menu as the Next action.
        nextMenuItem = menu.getItem(0)

        val current: Int = flipper!!.displayedChild
        // When the menu is rebuilt after the flipper has advanced, Next stays hidden.
        if (nextMenuItem != null && current > 0) {
            nextMenuItem!!.isVisible = false
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.deviceHint_linkBtn_id -> ViewUtils.openUrl(requireContext(), storeUrl)
        }
    }

    override fun getScreenName(): String {
        return "IkairFragment"
    }

    // 开始加载设备
    private fun startDeviceLoad() {
        // This dialog is dismissed in onPostExecute, unless the fragment was detached before the
        // result arrived.
        activity!!.showLoadingDialog()

        // Must be set before the task is built, because DeviceLoadTask copies apiClient into its
        // own field when it is constructed.
        if (apiClient == null) {
            apiClient = BravoTiaApiClient.getInstance(activity!!.applicationContext)
        }
        // UDID
        val udid: String = App.getInstance().apiToken!!
        // 开始加载设备
        DeviceLoadTask(udid).execute()
    }

    // Load
    private inner class LoadHandler : Handler() {
        override fun handleMessage(msg: Message) {
            this@IkairAddDeviceFragment.startDeviceLoad()
        }
    }

    private inner class DeviceLoadTask(private val udid: String) : AsyncTask<Void, Void, DeviceListResponse>() {

        /**
         * Copied at construction, so clearing apiClient in onDetach does not affect a fetch
         * already running.
         */
        private val client: BravoTiaApiClient? = apiClient

        /**
         * Builds {"brand", "vendor_params": {tokens}, "user_info": {lat, lon, idfv, app_version,
         * device_type, device_name, device_os}}. lat and lon are added only when a last location
         * exists. A null token removes its key from vendor_params. A JSONException returns null,
         * and fetchDevice receives that null.
         */
        private fun buildRequestBody(): String? {
            try {
                // vendor_params
                val vendorParams = JSONObject()
                vendorParams.put("access_token", accessToken)
                vendorParams.put("refresh_token", refreshToken)

                // user_info
                val userInfo = JSONObject()
                // location
                val loc = App.getInstance().lastLocation
                if (loc != null) {
                    userInfo.put("lat", loc.latitude)
                    userInfo.put("lon", loc.longitude)
                }
                // idfv
                userInfo.put("idfv", udid)
                // app_version
                userInfo.put("app_version", "4.7.4")
                // device_type
                userInfo.put("device_type", "Android")
                // device_name
                userInfo.put("device_name", String.format("%s %s", Build.BRAND, Build.MODEL))
                // device_os
                userInfo.put("device_os", Build.VERSION.RELEASE)

                // root
                val root = JSONObject()
                root.put("brand", getBrand()!!.key)
                root.put("vendor_params", vendorParams)
                root.put("user_info", userInfo)
                return root.toString()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return null
        }

        override fun doInBackground(vararg params: Void?): DeviceListResponse {
            // On success, each device gets the brand, this idfv and type 1 while still on the
            // background thread.
            val parser: DeviceListResponse = client!!.fetchDevice(buildRequestBody())
            // 成功时设置Devices
            if (parser.isSuccess) {
                for (device in parser.devices) {
                    device.applyBrand(getBrand())
                    device.idfv = udid
                    device.type = 1
                }
            }
            return parser
        }

        override fun onPostExecute(parser: DeviceListResponse) {
            // Reads the fragment's field, which onDetach sets to null; a result that arrives after
            // detach is reset and dropped.
            val activity = activity
            if (activity == null) {
                parser.reset()
                return
            }
            activity.dismissLoadingDialog()

            // WebView返回页面
            val webView = webView
            // Steps the WebView back one page once loading ends.
            if (webView != null && webView.canGoBack()) {
                webView.goBack()
            }

            if (!parser.isSuccess) {
                ToastHelper.show(R.string.add_device_fail)
            } else {
                val devices = parser.devices
                val number: Int = devices.size
                // More than one device opens the list, exactly one opens its setting screen, and
                // zero shows the same failure toast as an unsuccessful response.
                if (number > 1) { // 进入Monitor List
                    activity!!.showMonitorList(devices)
                } else if (number == 1) { // 进入Monitor Detail
                    activity!!.openMonitorSetting(devices[0])
                } else {
                    ToastHelper.show(R.string.add_device_fail)
                }
            }
            // Resets the response after routing on every path, including the failure path.
            parser.reset()
        }
    }

    private fun initWebView() {
        webView = flipper!!.findViewById(R.id.ikair_webView_id) as WebView
        webView!!.setWebViewClient(webViewClient)
        webView!!.setWebChromeClient(chromeClient)

        val webSetting: WebSettings = webView!!.settings
        // Loads the login page without cache on every visit.
        webSetting.cacheMode = WebSettings.LOAD_NO_CACHE
        webSetting.pluginState = WebSettings.PluginState.ON
        webSetting.useWideViewPort = true // 使用宽视口
        webSetting.setSupportZoom(false)
        webSetting.builtInZoomControls = false // 隐藏原生的缩放控件
        webSetting.javaScriptEnabled = true
        webSetting.javaScriptCanOpenWindowsAutomatically = true
        webView!!.loadUrl(oauthUrl) // 开启页面
    }

    // 解码失败时返回原值
    private fun urlDecode(value: String?): String? {
        // With Kotlin's split, "access_token=" gives an empty second element, so the token becomes
        // null here.
        return if (TextUtils.isEmpty(value)) {
            null
        } else try {
            URLDecoder.decode(value, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            // If decoding throws, the raw value is used unchanged.
            value
        }
    }

    companion object {
        /**
         * Inserted as client_id when oauthUrl is built.
         */
        private const val ikair_clientId = "YOUR_CLIENT_ID"
    }
}
