package com.galrilor.airindex.views;

/**
 * A page of the older main screen: reported by its name like every fragment, and shared from the
 * main screen's share button with its text and a picture of it.
 */
public abstract class BaseFragment extends com.galrilor.airindex.fragment.BaseFragment {

    /** The text the page is shared with. */
    public abstract String getShareText();

    /** Saves a picture of the page and answers its path. */
    public abstract String saveScreenshot();

    protected int getDimensionPixelSize(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }
}
