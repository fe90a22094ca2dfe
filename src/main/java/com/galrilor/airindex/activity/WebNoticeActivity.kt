/*
 * Shows a notice page in a WebView and records that the notice was read when the user closes it.
 * The URL arrives as the "url" extra and is passed through BackendRedirect.redirect before it is
 * loaded. The close button is the exit this activity handles, since the back key is not forwarded.
 * The WebView's pause, resume and teardown follow the activity lifecycle.
 */
package com.galrilor.airindex.activity

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.internal.StabilityInferred
import androidx.constraintlayout.widget.ConstraintLayout
import app.db.Preferences
import app.http.BackendRedirect
import app.util2.FullscreenChromeClient
import com.galrilor.airindex.R

@StabilityInferred(parameters = 0)
class WebNoticeActivity : BasicActivity(), View.OnClickListener {
    private var rootLayout: ConstraintLayout? = null
    private var closeButton: View? = null
    private var webView: WebView? = null

    /**
     * Only the close button is registered with this listener, so any click marks the notice read
     * with "Y" and finishes the activity.
     */
    override fun onClick(v: View) {
        val prefer = Preferences.getInstance()
        prefer.setNoticeRead("Y")
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice)
        rootLayout = findViewById(R.id.notice_layout)
        closeButton = findViewById(R.id.notice_close_btn)
        closeButton!!.setOnClickListener(this)
        initWebView()

        val intent = intent
        val url = intent.getStringExtra("url")
        // A missing "url" extra throws here through the non-null assertion.
        webView!!.loadUrl(BackendRedirect.redirect(url!!))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back presses are swallowed: returning false without calling super means the default back
        // handling never starts.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is stopped and detached from its parent before destroy. After that, the
        // remaining views and the click listener are released.
        webView!!.stopLoading()
        webView!!.webChromeClient = null
        webView!!.removeAllViews()
        rootLayout!!.removeView(webView)
        webView!!.destroy()
        rootLayout!!.removeAllViews()
        closeButton!!.setOnClickListener(null)
        closeButton = null
        webView = null
        rootLayout = null
    }

    override fun onPause() {
        super.onPause()
        // Forwarding pause and resume lets the WebView suspend and restart page activity together
        // with the screen.
        webView!!.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView!!.onResume()
    }

    private fun initWebView() {
        webView = findViewById(R.id.notice_web_view)
        webView!!.webViewClient = WebViewClient()
        webView!!.webChromeClient = FullscreenChromeClient()
        webView!!.settings.apply {
            // With caching off, each load fetches the notice afresh. The wide viewport lets the
            // page's viewport meta tag set the layout width.
            cacheMode = WebSettings.LOAD_NO_CACHE
            pluginState = WebSettings.PluginState.ON
            useWideViewPort = true
            allowFileAccess = true
            setSupportZoom(false)
            builtInZoomControls = false
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
        }
    }

    companion object WebNoticeCompanion {
    }
}
