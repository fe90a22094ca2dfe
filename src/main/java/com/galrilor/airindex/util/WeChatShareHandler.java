package com.galrilor.airindex.util;

import cn.domob.android.ads.AdEventListener;

/**
 * Listens to the banner ad: an ad that asks to be shared to WeChat comes to onWeChatShare.
 */
public abstract class WeChatShareHandler implements AdEventListener {
}
