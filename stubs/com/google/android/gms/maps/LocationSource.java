/*
 * Stand-in for Google Play services maps' location source interface (see MapView): the map
 * activates it when my-location is on and takes the locations it pushes.
 */
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
