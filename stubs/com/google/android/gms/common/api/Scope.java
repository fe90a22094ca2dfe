// Stand-in for Google Play services' OAuth scope (not served by a registry): the scope's name.
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }
}
