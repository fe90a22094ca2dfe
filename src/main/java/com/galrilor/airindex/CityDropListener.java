package com.galrilor.airindex;

import com.galrilor.airindex.views.dslistview.DragSortListView;

/**
 * Moves a dragged card to where it was dropped.
 */
class CityDropListener implements DragSortListView.DropListener {
    private final AIModifyCityActivity activity;

    CityDropListener(AIModifyCityActivity activity) {
        this.activity = activity;
    }

    @Override
    public void drop(int from, int to) {
        activity.cities.add(to, activity.cities.remove(from));
        activity.adapter.notifyDataSetChanged();
        activity.changed = true;
    }
}
