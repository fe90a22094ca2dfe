/*
 * Implements SignInClient by forwarding each call to a static method of c_2. Intent building
 * passes the client's l() value together with the options read from the client's
 * GOOGLE_SIGN_IN_API entry. Result parsing may return null, and sign-out passes false as its third
 * argument.
 */
package google.signin;

import android.content.Intent;

import androidx.annotation.Nullable;

import app.auth.AuthApis;
import app.signin.SignInClient;
import app.signin.SignInResult;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.c_2;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.d_2;
import com.google.android.gms.common.api.f_2;

public final class GoogleSignInApiImpl implements SignInClient {
    private static GoogleSignInOptions getSignInOptions(d_2 client) {
        return client.k(AuthApis.GOOGLE_SIGN_IN_API).V();
    }

    @Override
    public final Intent buildSignInIntent(d_2 client) {
        return c_2.b(client.l(), getSignInOptions(client));
    }

    @Override
    @Nullable
    public final SignInResult getSignInResultFromIntent(Intent data) {
        return c_2.a(data);
    }

    @Override
    public final f_2<Status> signOut(d_2 client) {
        return c_2.c(client, client.l(), false);
    }
}
