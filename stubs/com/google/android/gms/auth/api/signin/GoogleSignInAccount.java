package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in's signed-in account (a sign-in service, not rebuilt here): the account
 * that the sign-in stand-in hands back, with the members the app reads.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String idToken;
    private final String displayName;

    public GoogleSignInAccount(String id, String idToken, String displayName) {
        this.id = id;
        this.idToken = idToken;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return displayName;
    }
}
