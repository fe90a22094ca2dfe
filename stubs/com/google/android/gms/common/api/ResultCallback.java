// Stand-in for Google Play services' result callback (not served by a registry).
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
