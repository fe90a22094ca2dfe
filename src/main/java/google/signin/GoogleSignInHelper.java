/*
 * Keeps one process-wide helper that wraps an a_2 created for the application context. Its methods
 * are synchronized on the single instance, so signOut and saveDefaultAccount calls never run at
 * the same time.
 */
package google.signin;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.a_2;
import com.google.android.gms.common.util.VisibleForTesting;

public final class GoogleSignInHelper {
    @Nullable
    private static GoogleSignInHelper instance;
    @VisibleForTesting
    private a_2 client;

    private GoogleSignInHelper(Context context) {
        this.client = a_2.b(context);
        this.client.c();
        this.client.d();
    }

    public static synchronized GoogleSignInHelper getInstance(@NonNull Context context) {
        // Converting to the application context means the singleton does not hold on to the
        // Activity or Service that asked for it.
        return getOrCreate(context.getApplicationContext());
    }

    private static synchronized GoogleSignInHelper getOrCreate(Context context) {
        GoogleSignInHelper googleSignInHelper = instance;
        if (googleSignInHelper != null) {
            return googleSignInHelper;
        }
        // The first call creates the instance; on later calls the context passed in is ignored.
        instance = new GoogleSignInHelper(context);
        return instance;
    }

    public final synchronized void signOut() {
        client.a();
    }

    public final synchronized void saveDefaultAccount(GoogleSignInOptions options, GoogleSignInAccount account) {
        client.f(account, options);
    }
}
