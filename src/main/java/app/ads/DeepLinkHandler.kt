/*
 * Routes incoming deep-link URIs to screens or callback actions. handleUri accepts a URI by scheme
 * or by either host, and openUriInApp then matches path substrings in a fixed order, where the
 * first match wins. Share links go to a DeviceLinkHandler created on first use. The callback hears
 * onInvalidLink whenever no route succeeds.
 */
package app.ads

import android.content.Context
import android.net.Uri
import app.util2.Log2
import com.galrilor.airindex.activity.AQIMapActivity
import com.galrilor.airindex.activity.FIPlaceDetailActivity
import com.galrilor.airindex.activity.MonitorDetailsActivity

class DeepLinkHandler(private var appContext: Context?,
                      private var callback: DeepLinkCallback?) {

    /**
     * Extends LinkListener so that the same callback can be passed on to DeviceLinkHandler.
     */
    interface DeepLinkCallback : DeviceLinkHandler.LinkListener {
        fun openSolutions()
        fun openRank(uri: Uri?)
    }

    private var shareLinkHandler: DeviceLinkHandler? = null

    private fun handleShare(uri: Uri) {
        // The handler is created once and reused for later share links.
        if(shareLinkHandler == null) {
            shareLinkHandler = DeviceLinkHandler(appContext, callback)
        }
        shareLinkHandler!!.handlePhilipsShare(uri)
    }

    /**
     * Matches use contains, so order decides the route: a path holding both "/detail/place/" and
     * "/map" opens place detail. The id is the text after the last slash, so "/detail/place/123"
     * gives "123" and a trailing slash gives an empty id.
     */
    private fun openUriInApp(context: Context?, uri: Uri): Boolean {
        Log2.logVerbose("AppDeepLink", String.format("openUriInApp - %s", uri.toString()))
        val path = uri.path ?: return false
        return if (path.contains("/detail/place/")) {
            val place_id = path.substring(path.lastIndexOf("/")+1, path.length)
            FIPlaceDetailActivity.startWithId(context, place_id, null)
            true
        }
        else if (path.contains("/map")) {
            // A missing or non-numeric coordinate returns false, so the link is reported as
            // invalid.
            val center_lon = uri.getQueryParameter("center_lon")?.toDoubleOrNull() ?: return false
            val center_lat = uri.getQueryParameter("center_lat")?.toDoubleOrNull() ?: return false
            AQIMapActivity.startFromContext(context!!, center_lat, center_lon, 4.5f)
            true
        }
        else if (path.contains("/rank")) {
            callback!!.openRank(uri)
            true
        }
        else if (path.contains("/solutions")) {
            callback!!.openSolutions()
            true
        }
        else if (path.contains("/detail/monitor/") || path.contains("/appliance/")) {
            val monitorId = path.substring(path.lastIndexOf("/")+1, path.length)
            MonitorDetailsActivity.startById(context, monitorId)
            true
        }
        else if (path.contains("/philips-share")) {
            handleShare(uri)
            true
        } else false
    }

    /**
     * This method handles deep links
     */
    fun handleUri(uri: Uri): Boolean {
        var success = false
        val scheme = uri.scheme
        val host = uri.host
        // Any URI that matches none of these skips routing and counts as invalid.
        if("vendorapp" == scheme
            || "app.vendor.example" == host
            || "web.vendor.example" == host) {
            success = openUriInApp(appContext, uri)
        }
        if (!success) {
            callback?.onInvalidLink()
        }
        return success
    }
}
