/*
 * Reports page start and end events to AppEvents under the name each subclass returns from
 * getPageName. A start is reported on resume or when the fragment is shown, and an end on pause or
 * when it is hidden.
 */
package com.galrilor.airindex.fragment;

import androidx.fragment.app.Fragment;

import ads.AppEvents;

public abstract class BaseFragment extends Fragment {

    /**
     * Called on every resume, pause and visibility change, so it must return a usable name at each
     * of those times.
     */
    public abstract String getPageName();

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            AppEvents.reportPageEnd(getPageName());
        } else {
            AppEvents.reportPageStart(getPageName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        AppEvents.reportPageEnd(getPageName());
    }

    @Override
    public void onResume() {
        super.onResume();

        AppEvents.reportPageStart(getPageName());
    }
}
