package com.galrilor.airindex.fragment;

import android.support.v4.app.Fragment;

import com.galrilor.airindex.kit.Analytics;

/**
 * Page start and end are reported both on hide/show and on pause/resume, using getPageName.
 */
public abstract class BaseFragment extends Fragment {

    public abstract String getPageName();

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            Analytics.onPageEnd(getPageName());
        } else {
            Analytics.onPageStart(getPageName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Analytics.onPageEnd(getPageName());
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.onPageStart(getPageName());
    }
}
