package com.galrilor.airindex.social;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galrilor.airindex.App;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * 微信登录: asks the WeChat app for a sign-in code, which WXEntryActivity hands back as the
 * WECHAT_AUTH broadcast, then trades the code for the access token and open id
 * (SocialAccount.fromWechat reads the open id from token and the access token from nickname).
 */
public class WeChatPlatform extends Platform {
	private static final String APP_ID = "WECHAT_APP_ID_PLACEHOLDER";
	private static final String TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + APP_ID
			+ "&secret=YOUR_WECHAT_APP_SECRET&grant_type=authorization_code&code=";
	private IWXAPI api;
	private BroadcastReceiver authReceiver;

	public WeChatPlatform(Context context) {
		super(context);
		api = WXAPIFactory.createWXAPI(context, APP_ID, true);
		api.registerApp(APP_ID);
	}

	@Override
	public void setListener(AuthListener l) {
		super.setListener(l);
		if (authReceiver == null) {
			authReceiver = new AuthReceiver();
			LocalBroadcastManager.getInstance(context).registerReceiver(authReceiver,
					new IntentFilter("com.galrilor.airindex.WECHAT_AUTH"));
		}
		// WXEntryActivity answers the sign-in of this app id with the WECHAT_AUTH broadcast.
		App.getInstance().setCityName(APP_ID);
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "airindex";
		api.sendReq(req);
	}

	@Override
	public void release() {
		if (authReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(authReceiver);
			authReceiver = null;
		}
		api = null;
		super.release();
	}

	private class AuthReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			final AuthListener l = listener;
			if (l == null) return;
			final String code = intent.getStringExtra("TokenCode");
			if (intent.getIntExtra("ErrorCode", -1) != 0 || code == null) {
				l.onResult(Name.WeChat, false, null);
				return;
			}
			// The token request is a network call, so it runs off the main thread.
			new Thread(() -> {
				AuthUser user = new AuthUser();
				try {
					JSONObject json = new JSONObject(post(TOKEN_URL + code, null));
					user.token = json.optString("openid", null);
					user.nickname = json.optString("access_token", null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				l.onResult(Name.WeChat, user.token != null, user);
			}).start();
		}
	}
}
