/*
 * Sign-in abstraction: builds the intent that starts sign-in for a d_2 client, parses a returned
 * intent into a SignInResult or null, and signs out.
 */
package app.signin;

import android.content.Intent;

import androidx.annotation.Nullable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.d_2;
import com.google.android.gms.common.api.f_2;

public interface SignInClient {
	
	Intent buildSignInIntent(d_2 client);
	
	/**
	 * 从 Intent 中解析登录结果
	 */
	@Nullable
	SignInResult getSignInResultFromIntent(Intent intent);
	
	f_2<Status> signOut(d_2 client);
}
