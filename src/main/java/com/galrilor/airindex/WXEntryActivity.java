/*
 * Answers two WeChat callbacks: a get-message request opens this app through its launch intent,
 * and a show-message request shows the extInfo of an app-extend payload as a short toast, ignoring
 * any other payload.
 */
package com.galrilor.airindex;

import android.content.Intent;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import com.galrilor.airindex.base.ToastHelper;

/** Handles messages coming from WeChat. */
public class WXEntryActivity extends WechatHandlerActivity
{
	@Override
	public void onGetMessageFromWXReq(WXMediaMessage message) {
		// The package's own launch intent, so the app opens at its normal entry screen.
		final Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        startActivity(intent);
	}

	@Override
	public void onShowMessageFromWXReq(WXMediaMessage message) {
		if ( message != null && message.mediaObject != null 
				&& message.mediaObject instanceof WXAppExtendObject) 
		{
				WXAppExtendObject appdata = (WXAppExtendObject) message.mediaObject;
				ToastHelper.show(appdata.extInfo, Toast.LENGTH_SHORT);
	    }
	}
}
