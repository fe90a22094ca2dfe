/*
 * Shows one web page full screen and closes as soon as the page navigates. The launch helpers
 * build a URL, add query values taken from App, and pass it along with a transparency flag as
 * intent extras. onCreate reads these extras, configures the WebView and loads the URL through
 * BackendRedirect.redirect. The client intercepts every navigation: the close URL just finishes
 * the activity, and any other URL finishes it and opens that URL through ViewUtils.openUrl.
 * onPause and onResume are passed on to the WebView, and onDestroy detaches it, destroys it and
 * clears the fields.
 */
package com.galrilor.airindex.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import ads.AppEvents
import app.http.BackendRedirect
import app.util2.Log2
import app.util2.ViewUtils
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import io.bravotia.philips.model.AdviceCard

class FIDimWebActivity : BasicActivity(), View.OnClickListener {
    private var webView: WebView? = null
    private var container: FrameLayout? = null
    private var closeButton: View? = null

    /**
     * Set from the transparent extra in onCreate before setupWebView reads it.
     */
    private var transparent = false
    private fun setupWebView() {
        // web view
        webView = findViewById(R.id.dimWeb_webView_id)
        // A transparent page background lets the activity's own background show through the web
        // content.
        if (transparent) webView!!.setBackgroundColor(Color.TRANSPARENT)
        // setup web view
        val settings = webView!!.settings
        // No caching, so each load fetches the page again.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.pluginState = WebSettings.PluginState.ON
        settings.useWideViewPort = true
        settings.allowFileAccess = true
        settings.setSupportZoom(false) //disable zoom
        settings.builtInZoomControls = false //disable control
        settings.domStorageEnabled = true
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        // Greater than P means API 29 and up, where forceDark is available; it is applied only
        // while the app reports dark mode.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && App.getInstance().isDarkMode) {
            settings.forceDark = WebSettings.FORCE_DARK_ON
        }
        // set web view client
        webView!!.webViewClient = webViewClient!!
    }

    private var webViewClient: WebViewClient? = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            Log2.logVerbose(localClassName, String.format("shouldOverrideUrlLoading(%s)", url))
            // A case-insensitive prefix check, so extra path or query text after the close URL
            // still counts as close.
            if (url.startsWith("dirtybeijing://internal_web/close", true)) {
                // close
                finish()
            } else {
                // other urls are handed on
                finish()
                // The activity finishes first and the URL then opens elsewhere, so this screen
                // never shows a second page.
                ViewUtils.openUrl(this@FIDimWebActivity, url)
            }
            // Returning true for every URL stops the WebView from loading any navigation itself.
            return true
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.dimWeb_close_btn -> onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        // url
        val url = intent.getStringExtra("url")!!
        transparent = intent.getBooleanExtra("transparent", false)
        setContentView(R.layout.activity_dim_web_layout)
        setupWebView()
        container = findViewById(R.id.dimWeb_layout_id)
        // close button
        closeButton = findViewById(R.id.dimWeb_close_btn)
        // load url
        webView!!.loadUrl(BackendRedirect.redirect(url))
        closeButton!!.setOnClickListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // stop web view
        webView!!.stopLoading()
        webView!!.webChromeClient = null
        // remove web view
        webView!!.removeAllViews()
        container!!.removeView(webView)
        webView!!.destroy()
        // remove all child view
        container!!.removeAllViews()
        closeButton!!.setOnClickListener(null)
        // null view
        webViewClient = null
        closeButton = null
        container = null
        webView = null
    }

    override fun onPause() {
        super.onPause()
        // Pausing the WebView with the activity pauses the page's own work while the screen is
        // hidden.
        webView!!.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView!!.onResume()
    }

    companion object {
        /**
         * convenient launch
         */
        @JvmStatic
        fun launch(
            context: Context,
            url: String?,
            transparent: Boolean
        ) {
            val intent = Intent(context, FIDimWebActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("transparent", transparent)
            context.startActivity(intent)
        }

        /**
         * convenient launch for advice
         */
        @JvmStatic
        fun launchAdvice(context: Context, advice: AdviceCard?) {
            // A null card opens nothing and records no event.
            if (advice == null) return
            // add type, language, level & notify_enabled
            val url = String.format(
                "https://service.example/advice/index.html?type=%s&lang=%s&level=%s&p=%s",
                advice.kind, App.getInstance().languageTag, advice.level,
                if (App.getInstance().notifyEnabled) 1 else 0)
            // Advice pages open with a transparent background, and the exact URL is passed to the
            // tracking call.
            launch(context, url, true)
            AppEvents.trackDetailAdvice(advice.kind, url)
        }

        /**
         * convenient launch with the notify flag appended to the given url
         */
        fun launchWithParams(context: Context, channel: String?, params: CharSequence?) {
            // The notify flag is appended to whatever text is given, so it should already carry a
            // query string; for example "...?type=x" becomes "...?type=x&p=1" when notifications
            // are on.
            if (params == null) return
            val url = StringBuilder(params)
                .append(if (App.getInstance().notifyEnabled) "&p=1" else "&p=0")
                .toString()
            launch(context, url, true)
            AppEvents.trackDetailAdvice(channel, url)
        }

        @JvmStatic
        fun launchReading(context: Context, readingAlias: String?) {
            // A null alias opens nothing and records no event.
            if (readingAlias == null) return
            val app = App.getInstance()
            val text = String.format("https://service.example/readings/%s/%s.html?standard=%s&locale=%s",
                    app.languageTag, readingAlias, app.selectedId, app.deviceUuid)
            // Reading pages open with an opaque background, unlike the advice pages.
            launch(context, text, false)
            AppEvents.trackDetailReadings(readingAlias, text)
        }
    }
}
