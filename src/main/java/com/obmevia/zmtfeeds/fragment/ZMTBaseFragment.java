/*
 * Base for fragments that inflate their layout once into main and run init through lazyLoad, which
 * sets isBuild; isViewShown records whether a view existed at the last visibility-hint call, not
 * the hint itself.
 */
package com.obmevia.zmtfeeds.fragment;

import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class ZMTBaseFragment extends Fragment {

    protected boolean isViewShown = false;
    protected boolean isBuild = false;
    protected View main;

    protected abstract void init();

    protected void lazyLoad() {
        isBuild = true;
        init();
    }

    protected void setContentView(LayoutInflater inflater, int layoutId) {
        // Later calls keep the first view, whatever layoutId they pass.
        if (main == null)
            main = inflater.inflate(layoutId, null);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getView() != null) {
            isViewShown = true;
        } else {
            isViewShown = false;
        }
    }

}
