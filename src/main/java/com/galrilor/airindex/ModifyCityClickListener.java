package com.galrilor.airindex;

import android.view.View;

/**
 * The card list screen's taps: done, add a city, and a card's delete mark and button.
 */
class ModifyCityClickListener implements View.OnClickListener {
    private final AIModifyCityActivity activity;

    ModifyCityClickListener(AIModifyCityActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleLayout_left_id:
                activity.finish();
                break;
            case R.id.modifyCity_footer_id:
                activity.openCitySelector();
                break;
            case R.id.modifyCityItem_delIMG_id:
                // the mark turns into the card's delete button
                View row = (View) v.getParent();
                v.setVisibility(View.GONE);
                row.findViewById(R.id.modifyCityItem_delBtn_id).setVisibility(View.VISIBLE);
                activity.pressedItem = row;
                break;
            case R.id.modifyCityItem_delBtn_id:
                activity.cities.remove((int) (Integer) v.getTag());
                activity.adapter.notifyDataSetChanged();
                activity.changed = true;
                activity.pressedItem = null;
                break;
        }
    }
}
