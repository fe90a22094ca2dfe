package com.galrilor.airindex.views;

import android.view.View;

import com.galrilor.airindex.R;

/**
 * The rank page's buttons: the order (cleanest or most polluted first) and the period (latest,
 * the last month, the last year).
 */
class RankClickListener implements View.OnClickListener {
    private final AIRankFragment fragment;

    RankClickListener(AIRankFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.rank_ascendingBtn_id) fragment.toggleSortOrder(1);
        else if (id == R.id.rank_descendingBtn_id) fragment.toggleSortOrder(-1);
        else if (id == R.id.rank_latestBtn_id) fragment.onFilterClicked(view, fragment.filteredItems);
        else if (id == R.id.rank_recentMontBtn_id) fragment.onFilterClicked(view, fragment.firstRankList);
        else if (id == R.id.rank_recentYearBtn_id) fragment.onFilterClicked(view, fragment.secondRankList);
    }
}
