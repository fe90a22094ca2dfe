package com.philips.platform.uappframework.launcher;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.philips.platform.uappframework.listener.ActionBarListener;
import com.philips.platform.uappframework.listener.BackEventListener;

/**
 * Stand-in for the purifier maker's UI framework launcher. Its consent screen can't be had: a
 * launch puts an empty screen into the host's container, which leaves the back key to the host.
 */
public class FragmentLauncher {
    private final FragmentActivity activity;
    private final int containerId;
    private final ActionBarListener actionBarListener;

    public FragmentLauncher(FragmentActivity activity, int containerId, ActionBarListener actionBarListener) {
        this.activity = activity;
        this.containerId = containerId;
        this.actionBarListener = actionBarListener;
    }

    public ActionBarListener getActionBarListener() {
        return actionBarListener;
    }

    public FragmentActivity getFragmentActivity() {
        return activity;
    }

    public int getParentContainerResourceID() {
        return containerId;
    }

    /** Shows the (empty) screen of a launched component. */
    public void showScreen(boolean addToBackStack) {
        androidx.fragment.app.FragmentTransaction transaction = activity.getSupportFragmentManager()
                .beginTransaction().replace(containerId, new EmptyScreen());
        if (addToBackStack) transaction.addToBackStack(null);
        transaction.commit();
    }

    public static class EmptyScreen extends Fragment implements BackEventListener {
        @Override
        public boolean handleBackEvent() {
            return false;
        }
    }
}
