package com.galrilor.airindex.social;

import android.content.Context;

/**
 * Twitter 登录: Twitter's authorize page. The redirect carries the OAuth token and secret, the user id and the screen name (SocialAccount.fromTwitter reads them from nickname, avatarUrl, token and uid).
 */
public class TwitterPlatform extends Platform {
	private static final String REDIRECT_URL = "https://sync.backend.example/twitter/callback";
	private static final String AUTH_URL = "https://api.twitter.com/oauth/authenticate?oauth_callback=https://sync.backend.example/twitter/callback";

	public TwitterPlatform(Context context) {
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
		String authToken = redirectParam(result, "oauth_token");
		AuthUser user = new AuthUser();
		user.token = redirectParam(result, "user_id");
		user.uid = redirectParam(result, "screen_name");
		user.nickname = authToken;
		user.avatarUrl = redirectParam(result, "oauth_token_secret");
		listener.onResult(Name.Twitter, authToken != null, user);
	}
}
