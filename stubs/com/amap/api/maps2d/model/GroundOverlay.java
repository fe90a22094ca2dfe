/*
 * Stand-in for the AMap 2D SDK's ground overlay (see com.amap.api.maps2d.MapView): held in the
 * map's list until removed.
 */
package com.amap.api.maps2d.model;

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
