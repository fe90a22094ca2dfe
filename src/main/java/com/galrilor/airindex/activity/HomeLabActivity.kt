/*
 * Hosts a web page in a WebView and answers callbacks from its JavaScript bridge. onCreate reads
 * the target address and device list, wires the WebView clients, then hands the WebView to a
 * WebViewController that loads the redirected address. When the page reports it has loaded, the
 * stored devices are turned into a JSON array and pushed back to the page through the same
 * controller. Other bridge calls close the screen or open a link in an external app. Navigation
 * inside the page is intercepted so that only addresses under the redirected start address stay in
 * this view.
 */
package com.galrilor.airindex.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import appliance.AbstractDevice
import appliance2.DeviceManager
import app.http.BackendRedirect
import app.util2.Log2
import app.util2.ViewUtils
import ads.AppEvents
import com.galrilor.airindex.R
import com.galrilor.airindex.philips.JsBridge
import com.galrilor.airindex.philips.WebViewController
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HomeLabActivity : DABasicActivity(), JsBridge.JsBridgeListener {
    companion object Launcher {
        /**
         * A null url is passed through unchanged; loadInitialUrlAndDevices then falls back to
         * defaultUrl.
         */
        fun start(fragment: Fragment, url: String?){
            val intent = Intent(fragment.context, HomeLabActivity::class.java)
            intent.putExtra("url", url)
            fragment.startActivity(intent)
        }
    }
    private val tag = "HomeLabActivity"
    private val defaultUrl = "https://webapp.example/app/"

    private var container: FrameLayout? = null
    private var webView: WebView? = null
    private var progressBar: ProgressBar? = null

    private var webController: WebViewController? = null

    private var devices: ArrayList<AbstractDevice>? = null

    private var url: String? = null

    /**
     * Replies to the page's load signal with the device list; nothing is sent if the activity is
     * finishing or no devices were loaded. Each device becomes one object, e.g. a device with
     * eui64 "A1", type "X" and name "Hall" yields
     * [{"ownerId":"A1","proposition":"X","deviceName":"Hall"}].
     */
    override fun onWebContentLoaded2(dataStr: String) {
        Log2.logVerbose(tag, String.format("onWebContentLoaded(%s)", dataStr))
        if (isFinishing)
            return
        if (ViewUtils.isEmpty(devices))
            return
        // The array is built and sent inside runOnUiThread so the WebView is only touched from the
        // UI thread.
        runOnUiThread {
            try {
                val array = JSONArray()
                devices!!.forEach {
                    val `object` = JSONObject()
                    `object`.put("ownerId", it.eui64)
                    `object`.put("proposition", it.deviceType)
                    `object`.put("deviceName", it.name)
                    array.put(`object`)
                }
                val result = array.toString()
                webController!!.sendDataToWebview(result)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_lab)
        container = findViewById(R.id.web_layout_id)
        webView = findViewById(R.id.web_webView_id)
        progressBar = findViewById(R.id.web_progress_bar)
        // Must run before loadUrl below, since it sets url, which is also the prefix
        // AppWebViewClient compares navigation against.
        loadInitialUrlAndDevices()

        webView!!.webChromeClient = WebChromeClient()
        webView!!.webViewClient = AppWebViewClient()
        webView!!.requestFocus(View.FOCUS_DOWN)

        webController = WebViewController(this, webView)
        webController!!.configure()
        webController!!.loadUrl(BackendRedirect.redirect(url))

        AppEvents.noOp(tag)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Controller cleanup runs before the views are detached and all references are dropped.
        webController!!.cleanUp()
        container!!.removeAllViews()
        devices = null
        webController = null
        webView = null
        container = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A missing "url" extra falls back to defaultUrl; if DeviceManager.getInstance() returns null,
     * devices stays null and onWebContentLoaded2 sends nothing.
     */
    private fun loadInitialUrlAndDevices() {
        url = intent.getStringExtra("url")
        if (url == null) {
            url = defaultUrl
        }
        val deviceManager = DeviceManager.getInstance() ?: return
        devices = deviceManager.deviceList
    }

    override fun onPause() {
        super.onPause()
        AppEvents.reportPageEnd(tag)
        AppEvents.reportPause(this)
    }

    override fun onResume() {
        super.onResume()
        AppEvents.reportPageStart(tag)
        AppEvents.reportResume(this)
    }

    override fun onCloseWebView2(dataStr: String) {
        Log2.logVerbose(tag, String.format("onCloseWebView(%s)", dataStr))
        if (isFinishing)
            return
        // Closing is routed through onBackPressed rather than finish, so the activity's normal
        // back handling still applies.
        runOnUiThread { onBackPressed() }
    }

    override fun onOpenUrl(dataStr: String) {
        if (isFinishing)
            return
        try {
            val urlJSON = JSONObject(dataStr)
            // optString yields an empty string when "url" is absent; malformed JSON is only
            // logged, and a link that no installed app can open is caught and logged.
            val reUrl = urlJSON.optString("url")
            runOnUiThread {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(reUrl))
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    private inner class AppWebViewClient : WebViewClient() {

        override fun onPageFinished(view: WebView, urlStr: String) {
            Log2.logVerbose(tag, "onPageFinished -> $urlStr")
            // The progress bar is hidden once a page finishes and is not shown again anywhere in
            // this class.
            runOnUiThread { progressBar!!.visibility = View.GONE }
        }

        override fun onPageStarted(view: WebView, urlStr: String, favicon: Bitmap?) {
            Log2.logVerbose(tag, "onPageStarted -> $urlStr")
        }

        override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
            handler.proceed(ViewUtils.toCredential(""), ViewUtils.toCredential(""))
        }

        // Pages of the app's own site stay inside this web view; other sites open outside it
        override fun shouldOverrideUrlLoading(view: WebView, urlStr: String): Boolean {
            Log2.logInfo(tag, "shouldOverrideUrlLoading : url = $urlStr")
            // Both branches return true, so the WebView never follows a link on its own: same-site
            // links are reloaded explicitly with view.loadUrl and all others go to
            // ViewUtils.openUrl.
            var result = false
            if (urlStr.startsWith(BackendRedirect.redirect(url))) {
                Log2.logInfo(tag, "shouldOverrideUrlLoading : Loading url equals the app url")
                view.loadUrl(urlStr)
                result = true
            } else {
                Log2.logInfo(tag, "shouldOverrideUrlLoading : Loading url not equal")
                ViewUtils.openUrl(this@HomeLabActivity, urlStr)
                result = true
            }
            return result
        }
    }
}
