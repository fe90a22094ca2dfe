/*
 * Pairs a sign-in Status with an optional GoogleSignInAccount and exposes both through the Result
 * interface. isSuccess is decided entirely by the status, and the account may be null even when a
 * result exists.
 */
package app.signin;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class SignInResult implements Result {
	private Status status;
	@Nullable private GoogleSignInAccount account;
	
	public SignInResult(@Nullable GoogleSignInAccount account, @NonNull Status status) {
		this.account = account;
		this.status = status;
	}
	
	@NonNull
	@Override
	public Status getStatus() {
		return status;
	}
	
	public boolean isSuccess() {
		return status.Y();
	}
	
	@Nullable
	public GoogleSignInAccount getSignInAccount() {
		return account;
	}
}
