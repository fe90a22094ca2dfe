package com.galrilor.airindex.social;

import android.content.Context;

/**
 * 微博登录: Weibo's OAuth page. The redirect carries the access token and the user id (SocialAccount.fromWeibo reads the id from token and the access token from nickname).
 */
public class WeiboPlatform extends Platform {
	private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	private static final String AUTH_URL = "https://api.weibo.com/oauth2/authorize?client_id=YOUR_WEIBO_APP_KEY&response_type=token&redirect_uri=https://api.weibo.com/oauth2/default.html";

	public WeiboPlatform(Context context) {
		super(context);
	}

	/**
	 * Setting the listener starts the sign-in page; its redirect ends it.
	 */
	@Override
	public void setListener(AuthListener l) {
		super.setListener(l);
		authorize(AUTH_URL, REDIRECT_URL);
	}

	@Override
	protected void onRedirectResult(String result) {
		String accessToken = redirectParam(result, "access_token");
		AuthUser user = new AuthUser();
		user.token = redirectParam(result, "uid");
		user.nickname = accessToken;
		listener.onResult(Name.Weibo, accessToken != null, user);
	}
}
