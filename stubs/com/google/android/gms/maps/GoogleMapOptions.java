/*
 * Stand-in for Google Play services maps' map options (see MapView): the defaults only.
 */
package com.google.android.gms.maps;

public final class GoogleMapOptions {
}
