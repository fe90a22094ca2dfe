// Stand-in for Google Play services' KeepForSdk annotation (not served by a registry): marks API kept for SDK callers.
package com.google.android.gms.common.annotation;

public @interface KeepForSdk {
}
