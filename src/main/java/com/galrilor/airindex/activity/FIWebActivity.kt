/*
 * Shows a web page inside the app. start and launchSmart put url, title and force_dark into the
 * intent, and onCreate reads them back. initWebView sets up a WebView with JavaScript, DOM storage
 * and no caching, then loads the URL after BackendRedirect.redirect. WebClient sends PDF links to
 * an external viewer, and both clients fill the title from the page when none was given. Back
 * first moves through the page history, and onDestroy stops, detaches and destroys the WebView in
 * a fixed order.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.http.BackendRedirect
import app.util2.ExternalLinkClient
import app.util2.FullscreenChromeClient
import app.util2.Log2
import app.util2.ViewUtils
import com.galrilor.airindex.App
import com.galrilor.airindex.R

class FIWebActivity : DABasicActivity() {
    private var toolbar: Toolbar? = null
    private var layout: LinearLayout? = null
    private var webView: WebView? = null
    private var webClient: WebClient? = null
    private var url: String? = null
    private var title: String? = null
    /**
     * Only takes effect when the app is in dark mode on API 29 or later (see initWebView).
     */
    private var forceDark = false

    override fun onCreate(savedInstanceState: Bundle?) {
        applyAnimBottomTheme(themeMode)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_layout)

        val intent = intent
        url = intent.getStringExtra("url")
        forceDark = intent.getBooleanExtra("force_dark", false)
        title = intent.getStringExtra("title")

        layout = findViewById(R.id.web_layout_id)

        toolbar = findViewById(R.id.web_toolbar_id)
        setSupportActionBar(toolbar)
        val actionbar = supportActionBar!!
        actionbar.setDisplayHomeAsUpEnabled(true)
        actionbar.setDisplayShowTitleEnabled(false)
        // A null title leaves the toolbar without one until a page finishes loading and supplies
        // its own.
        setTitle(title)

        initWebView()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The refresh, copy and browser actions only appear for a non-empty URL that does not
        // contain "file:", so local pages get no menu.
        if (!TextUtils.isEmpty(url) && !url!!.contains("file:")) {
            menuInflater.inflate(R.menu.menu_web, menu)

            //tint refresh icon with the theme's text color
            val item = menu.findItem(R.id.menu_refresh_id)
            val icon = VectorDrawableCompat.create(resources, R.drawable.ic_refresh_black, theme)!!
            // The refresh icon is tinted with the theme's primary text colour so it stays readable
            // in both light and dark themes.
            icon.setTint(resolveColorAttr(R.attr.textColorPrimaryApp))
            item.icon = icon
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.menu_refresh_id -> webView!!.reload()
            R.id.menu_copy_id -> copyUrlToClipboard()
            R.id.menu_browser_id -> ViewUtils.openExternalUrl(applicationContext, url)
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back first steps through the WebView history, and closes the activity only when no page
        // is left to go back to.
        if (webView!!.canGoBack()) {
            webView!!.goBack()
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        // The WebView is stopped and detached from its parent before destroy is called, and only
        // then is the layout emptied.
        super.onDestroy()

        //stop loading web-page
        webView!!.stopLoading()

        //remove all attached WebChromeClient
        webView!!.webChromeClient = null

        //1.remove all child views of webView
        webView!!.removeAllViews()

        //2.remove webView from layout
        layout!!.removeView(webView)

        //3.destroy webView
        webView!!.destroy()

        //4.also, remove all views from layout
        layout!!.removeAllViews()

        // detach is called before the reference is dropped, after the WebView that used the client
        // has been destroyed.
        webClient!!.detach()
        webClient = null

        webView = null
        layout = null
    }

    override fun onPause() {
        super.onPause()
        webView!!.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView!!.onResume()
    }

    /************** In-APP WebPage  */
    private fun initWebView() {
        webView = findViewById<View>(R.id.web_webView_id) as WebView
        val setting = webView!!.settings
        // With LOAD_NO_CACHE every load and reload goes to the network.
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE)
        setting.setPluginState(WebSettings.PluginState.ON)

        setting.setUseWideViewPort(true)
        setting.setSupportZoom(true)
        setting.setBuiltInZoomControls(false)
        setting.setSupportMultipleWindows(false)

        setting.setDomStorageEnabled(true)
        setting.setJavaScriptEnabled(true)
        setting.setJavaScriptCanOpenWindowsAutomatically(true)

        //force dark rendering when requested and dark mode is ON
        if (forceDark && Build.VERSION.SDK_INT > Build.VERSION_CODES.P && App.getInstance().isDarkMode) {
            setting.forceDark = WebSettings.FORCE_DARK_ON
        }
        webView!!.isLongClickable = true
        webView!!.isScrollbarFadingEnabled = true
        webView!!.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webClient = WebClient(applicationContext)
        webView!!.webViewClient = webClient!!
        webView!!.webChromeClient = ChromeClient()
        // start returns early on an empty URL, so a URL is present when launched through it; the
        // redirect may rewrite it before loading.
        webView!!.loadUrl(BackendRedirect.redirect(url!!))
    }

    /**
     * Copy current Url to clipboard
     */
    private fun copyUrlToClipboard() {
        val manager = applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copies the URL given at launch, not the page reached by later navigation.
        val clip = ClipData.newPlainText("Brightwave", url)
        manager.setPrimaryClip(clip)
    }

    private inner class WebClient(context: Context?) : ExternalLinkClient(context) {
        override fun onPageFinished(view: WebView, url: String) {
            Log2.logInfo("FIWebActivity", "onPageFinished - Url = $url")
            super.onPageFinished(view, url)
            // A page title is used only when the intent gave no title.
            if (TextUtils.isEmpty(title)) setTitle(webView!!.title)
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            Log2.logInfo("FIWebActivity", "shouldOverrideUrlLoading - url =$url")
            // The extension comes from the URL path; for example, a link ending in guide.pdf gives
            // "pdf" and opens externally, and returning true stops the WebView from loading it.
            // Other or missing extensions are left to ExternalLinkClient.
            val ext = MimeTypeMap.getFileExtensionFromUrl(url)
            if (TextUtils.isEmpty(ext)) return super.shouldOverrideUrlLoading(view, url)
            if (ext.equals("pdf", ignoreCase = true)) {
                ViewUtils.openExternalUrl(applicationContext, url)
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }
    }

    /**
     * Sets the page title once loading completes, if none was given
     */
    private inner class ChromeClient : FullscreenChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // At 100 percent progress the title is filled in the same way as in onPageFinished,
            // whichever of the two runs first.
            if (newProgress == 100) {
                if (TextUtils.isEmpty(title)) setTitle(webView!!.title)
            }
        }
    }

    companion object launcher {
        /**
         * Open URL externally or in WebActivity
         */
        @JvmStatic @JvmOverloads
        fun launchSmart(act: Activity, url: String?, title: String?, forceDark: Boolean = false) {
            // ViewUtils.shouldOpenExternally chooses between an outside app and this in-app
            // activity.
            if (ViewUtils.shouldOpenExternally(act)) {
                ViewUtils.openExternalUrl(act, url)
            } else {
                start(act, url, title, forceDark)
            }
        }

        /**
         * Open url in In-APP WebActivity
         */
        @JvmStatic @JvmOverloads
        fun start(act: Context, url: String?, title: String?, forceDark: Boolean = false) {
            // A null or empty URL starts nothing.
            if (TextUtils.isEmpty(url)) return
            val intent = Intent(act.applicationContext, FIWebActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("title", title)
            intent.putExtra("force_dark", forceDark)
            // A caller outside an activity (TrampolineActivity) needs a task of its own.
            if (act !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            act.startActivity(intent)
        }
    }
}
