// Stand-in for Google Play services' result interface (not served by a registry).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
