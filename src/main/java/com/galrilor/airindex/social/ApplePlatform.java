package com.galrilor.airindex.social;

import android.content.Context;

/**
 * Apple 登录: Sign in with Apple's page. The redirect carries the user id (SocialAccount.fromApple reads it from token).
 */
public class ApplePlatform extends Platform {
	private static final String REDIRECT_URL = "https://sync.backend.example/apple/callback";
	private static final String AUTH_URL = "https://appleid.apple.com/auth/authorize?client_id=YOUR_APPLE_SERVICE_ID&response_type=code%20id_token&redirect_uri=https://sync.backend.example/apple/callback";

	public ApplePlatform(Context context) {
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
		AuthUser user = new AuthUser();
		user.token = redirectParam(result, "user_id");
		listener.onResult(Name.Apple, user.token != null, user);
	}
}
