/*
 * Reports each chosen share target to AppEvents under the "QRCode" label.
 */
package com.galrilor.airindex.activity

import ads.AppEvents
import com.galrilor.airindex.social.Share

class ShareCallback internal constructor() : Share.ShareListener {

    override fun onShareItemSelected(item: Share.ShareItem) {
        AppEvents.trackShare("QRCode", item.packageName, true)
    }
}
