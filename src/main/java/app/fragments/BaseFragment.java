package app.fragments;

import androidx.fragment.app.Fragment;

import ads.AppEvents;

/**
 * Base of the app's fragments: the screen is reported to analytics under getScreenName while it is
 * resumed.
 */
public abstract class BaseFragment extends Fragment {

    public String getScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppEvents.reportPageStart(getScreenName());
    }

    @Override
    public void onPause() {
        super.onPause();
        AppEvents.reportPageEnd(getScreenName());
    }
}
