/*
 * Stand-in for the AMap 2D SDK's location source interface (see MapView): the map activates it
 * when my-location is on and takes the locations it pushes.
 */
package com.amap.api.maps2d;

import android.location.Location;

public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
