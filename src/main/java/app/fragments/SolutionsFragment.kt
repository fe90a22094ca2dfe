/*
 * Shows a web page in a WebView, whose address comes from the solutionsUrl of an AppConfig. The
 * config is first taken from the app's brandRegistry. If that is null, a background task fetches
 * it and shows a loading dialog while it runs. Either way, loadThemedUrl() adds the current theme
 * to the address as a query. Menu items open, copy, reload or share the current page, and
 * onDestroyView() cancels the task and tears down the WebView.
 */
package app.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import com.galrilor.airindex.App
import com.galrilor.airindex.MainActivity
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.AppConfig
import com.galrilor.airindex.widget.ToastHelper
import app.api.BravoTiaApiClient
import app.util2.ExternalLinkClient
import app.util2.FullscreenChromeClient
import app.util2.Log2
import app.util2.ViewUtils
import share.ShareData
import share.ShareLauncher
import share.ShareSheet

/**
 * Shows the solutions page in a WebView.
 */

class SolutionsFragment : BaseFragment() {

    /**
     * Root of the inflated layout; it is cleared in onDestroyView().
     */
    private var layout: LinearLayout? = null
    private var webView: WebView? = null
    private var webClient: SolutionWebClient? = null

    /**
     * Source of solutionsUrl; it stays null until a config is found or fetched successfully.
     */
    private var solution: AppConfig? = null
    private var hostActivity: MainActivity? = null
    private var loadTask: LoadSolutionTask? = null

    // If task is running, cancel it
    private fun cancelLoadTask() {
        if (loadTask != null && !loadTask!!.isCancelled && loadTask!!.status != AsyncTask.Status.FINISHED) {
            loadTask!!.cancel(true)
            loadTask = null
        }
    }

    // Start loading the config
    private fun startLoadTask() {
        // The dialog shown here is dismissed in onPostExecute() whether or not the fetch
        // succeeded.
        hostActivity!!.showLoadingDialog()
        loadTask = LoadSolutionTask()
        loadTask!!.execute()
    }

    // Async task
    private inner class LoadSolutionTask : AsyncTask<Void, Void, AppConfig>() {
        /**
         * Runs on a worker thread, so the blocking config request stays off the main thread.
         */
        override fun doInBackground(vararg params: Void): AppConfig {
            return BravoTiaApiClient.getInstance(App.getInstance()!!)
                .fetchConf("app", null)
        }

        override fun onPostExecute(config: AppConfig) {
            // Check task state
            if (!isCancelled) {
                // A failed fetch leaves solution unchanged and loads no page.
                if (config.isSuccess) {
                    solution = config
                    loadThemedUrl()
                }
            }
            // Dismiss loading dialog
            hostActivity!!.dismissLoadingDialog()
        }
    }

    // Load themed url
    private fun loadThemedUrl() {
        // For uiMode 1 the result is "<solutionsUrl>?text=dark&theme=<name>"; every other mode
        // gets text=light with the same theme name.
        val uiMode = App.getInstance()!!.themeMode
        val theme = ViewUtils.themeName(uiMode)
        if (uiMode == 1) { // dark mode
            webView!!.loadUrl(String.format("%s?text=dark&theme=%s", solution!!.solutionsUrl, theme))
        } else {                    // light mode
            webView!!.loadUrl(String.format("%s?text=light&theme=%s", solution!!.solutionsUrl, theme))
        }
    }

    // Copy text to clipboard
    private fun copyToClipboard(text: String) {
        // Uses the application context's clipboard, and the new clip replaces whatever was copied
        // before.
        val clipboard =
            hostActivity!!.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Air Matters", text)
        clipboard.setPrimaryClip(clip)
    }

    private fun shareSolution() {
        // While in DA mode a toast is shown instead of the share sheet.
        if (hostActivity!!.isDaMode) {// in DA mode, show a hint instead of sharing
            ToastHelper.show(R.string.amap_da_disconnect)
            return // => nothing to share here
        }
        // Show share dialog
        ShareSheet.showDefault(hostActivity, OptionSelectListener())
    }

    // Shares the current page with the selected target
    private inner class OptionSelectListener : ShareSheet.TargetListener {
        override fun onSelected(option: ShareSheet.ShareTarget) {
            // The URL and title are read when a target is chosen, so the page currently displayed
            // is what gets shared.
            val url = webView!!.url
            val title = webView!!.title
            val shareData = ShareData.createTextShare(option, url, title, null)
            ShareLauncher().startShare(hostActivity, shareData)
        }
    }

    private fun initWebView() {
        val settings = webView!!.settings
        settings.setAppCacheEnabled(true) // 使用缓存

        settings.pluginState = WebSettings.PluginState.ON
        settings.useWideViewPort = true         // 把图片调整到适合webView的大小
        settings.setSupportZoom(true)           // 支持缩放
        settings.builtInZoomControls = false    // 不显示缩放按钮

        settings.setSupportMultipleWindows(false)   // 不支持多窗口
        settings.javaScriptEnabled = true           // 支持 JavaScript
        settings.javaScriptCanOpenWindowsAutomatically = true
        // Forced dark rendering is applied only above API level P and only while the app is in
        // dark mode.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && App.getInstance()!!.isDarkMode) {
            settings.forceDark = WebSettings.FORCE_DARK_ON
        }

        // Kept in a field so onDestroyView() can call detach() on it.
        webClient = SolutionWebClient(context)
        webView!!.webViewClient = webClient!!
        webView!!.webChromeClient = FullscreenChromeClient()

        webView!!.isLongClickable = true
        webView!!.isScrollbarFadingEnabled = true
        webView!!.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
    }

    private inner class SolutionWebClient(context: Context?) : ExternalLinkClient(context) {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // After each page load, the host's title shows the page title.
            activity!!.title = webView!!.title
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            Log2.logDebug(TAG, "shouldOverrideUrlLoading - url =$url")
            // For example, a URL ending in "guide.pdf" gives the extension "pdf".
            val ext = MimeTypeMap.getFileExtensionFromUrl(url)
            if (TextUtils.isEmpty(ext)) {
                return super.shouldOverrideUrlLoading(view, url)
            }
            if ("pdf" == ext) { // 用其他浏览器打开
                ViewUtils.openInBrowser(requireContext(), url)
                // Returning true stops the WebView from loading the PDF itself.
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

    }

    /**
     * Returns true when it went back one page, and false when there is no WebView or no history,
     * so the caller can handle back itself.
     */
    fun goBackIfPossible(): Boolean {
        if (webView != null && webView!!.canGoBack()) {
            webView!!.goBack()
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)

        // The `as` cast throws if the host is not a MainActivity.
        hostActivity = activity as MainActivity
        solution = App.getInstance()!!.brandRegistry
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_solution, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        layout = inflater.inflate(R.layout.fragment_solutions, container, false) as LinearLayout
        layout!!.run {
            webView = findViewById(R.id.solution_web_view)
            initWebView()
        }
        return layout
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The task is cancelled first so that its result never reaches a torn-down WebView. The
        // view is removed from its parent before destroy(), and a later onCreateView() builds a
        // new one.
        cancelLoadTask()
        webView!!.stopLoading()
        webView!!.webChromeClient = null
        webView!!.removeAllViews()
        layout!!.removeView(webView)
        webView!!.destroy()
        webView = null
        layout!!.removeAllViews()
        layout = null
        webClient!!.detach()
        webClient = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each handled item returns true to consume the selection.
        when (item.itemId) {
            R.id.menu_browser_id -> { // Open webpage in browser
                ViewUtils.openInBrowser(hostActivity!!, webView!!.url)
                return true
            }

            R.id.menu_copy_id -> {   // Copy webpage url to clipboard
                // Nothing is copied if no page has loaded yet, because url is null then.
                webView!!.url?.let { copyToClipboard(it) }
                return true
            }

            R.id.menu_refresh_id -> {// refresh current page
                webView!!.reload()
                return true
            }

            R.id.menu_share_id -> { // Share current page
                shareSolution()
                return true
            }
        }
        // Unhandled ids return false so other handlers can process them.
        return false
    }

    override fun onPause() {
        super.onPause()
        // Pauses the WebView's processing together with the fragment and resumes it in onResume().
        webView!!.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView!!.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Load the config if it is missing
        if (solution == null) {
            startLoadTask()
        } else { // load current theme url
            loadThemedUrl()
        }
    }

    override fun getScreenName(): String = "Solutions"

    companion object {
        private const val TAG = "Solutions"
    }
}
