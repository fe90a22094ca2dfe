package com.galrilor.airindex;

import com.galrilor.airindex.views.dslistview.DragSortListView;

/**
 * The list scrolls faster the nearer a dragged card comes to its edge.
 */
class CityDragScrollProfile implements DragSortListView.DragScrollProfile {
    CityDragScrollProfile(AIModifyCityActivity activity) {
    }

    @Override
    public float getSpeed(float w, long t) {
        return 10.0f * w;
    }
}
