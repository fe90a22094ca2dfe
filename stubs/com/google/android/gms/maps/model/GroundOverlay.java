/*
 * Stand-in for Google Play services maps' ground overlay (see com.google.android.gms.maps.MapView):
 * held in the map's list until removed.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final List<GroundOverlay> owner;

    public GroundOverlay(List<GroundOverlay> owner) {
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
