package com.galrilor.airindex.social;

import android.content.Context;

/**
 * Facebook 登录: Facebook's OAuth dialog. The redirect carries the access token and the user id (SocialAccount.fromFacebook reads the id from token and the access token from nickname).
 */
public class FacebookPlatform extends Platform {
	private static final String REDIRECT_URL = "https://www.facebook.com/connect/login_success.html";
	private static final String AUTH_URL = "https://www.facebook.com/dialog/oauth?client_id=YOUR_FACEBOOK_APP_ID&response_type=token&redirect_uri=https://www.facebook.com/connect/login_success.html";

	public FacebookPlatform(Context context) {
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
		user.token = redirectParam(result, "user_id");
		user.nickname = accessToken;
		listener.onResult(Name.Facebook, accessToken != null, user);
	}
}
