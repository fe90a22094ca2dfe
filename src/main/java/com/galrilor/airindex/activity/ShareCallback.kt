package com.galrilor.airindex.activity

import analytics.Analytics
import com.galrilor.airindex.social.Share

class ShareCallback internal constructor() : Share.ShareListener {

    override fun onShared(item: Share.ShareItem) {
        // Logs every completed share under "QRCode" with the target package name.
        Analytics.trackShare("QRCode", item.packageName, true)
    }
}
