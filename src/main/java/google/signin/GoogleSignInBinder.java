/*
 * Binder endpoint whose two entry points first refuse any caller whose UID does not belong to
 * Google Play services, and then act on stored sign-in state. W reads the stored account. It
 * builds a client from the stored options when an account exists, or from the default q options
 * when none does, and then calls l or m on that client. Y signs out through the shared
 * GoogleSignInHelper.
 */
package google.signin;

import android.content.Context;
import android.os.Binder;

import app.util.UidChecker;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.j_2;

public final class GoogleSignInBinder extends j_2 {
    private final Context context;

    public GoogleSignInBinder(Context context) {
        this.context = context;
    }

    private final void checkCallerIsGooglePlay() {
        // Binder.getCallingUid gives the UID of the process behind the current IPC call, so the
        // check has to run on the binder thread before any work starts.
        int i = Binder.getCallingUid();
        if (UidChecker.isGooglePlayServicesUid(this.context, i)) {
            return;
        }
        i = Binder.getCallingUid();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Calling UID ");
        stringBuilder.append(i);
        stringBuilder.append(" is not Google Play services.");
        // The SecurityException goes back to the caller and names the rejected UID.
        throw new SecurityException(stringBuilder.toString());
    }

    @Override
    public final void W() {
        checkCallerIsGooglePlay();
        com.google.android.gms.auth.api.signin.internal.a_2 storage = com.google.android.gms.auth.api.signin.internal.a_2.b(this.context);
        GoogleSignInAccount googleSignInAccount = storage.c();
        GoogleSignInOptions googleSignInOptions = GoogleSignInOptions.q;
        if (googleSignInAccount != null)
            googleSignInOptions = storage.d();
        com.google.android.gms.auth.api.signin.b_2 client = com.google.android.gms.auth.api.signin.a_2.a(this.context, googleSignInOptions);
        if (googleSignInAccount != null) {
            client.l();
            return;
        }
        client.m();
    }

    @Override
    public final void Y() {
        checkCallerIsGooglePlay();
        GoogleSignInHelper.getInstance(this.context).signOut();
    }
}
