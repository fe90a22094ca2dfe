package com.philips.cdp.registration.ui.utils;

import com.philips.platform.uappframework.launcher.FragmentLauncher;
import com.philips.platform.uappframework.uappinput.UappSettings;

/**
 * Stand-in for the purifier maker's user registration (a sign-in service that can't be had): its
 * flow shows an empty screen and never signs anyone in.
 */
public class URInterface {
    public void init(URDependancies dependencies, UappSettings settings) {
    }

    public void launch(FragmentLauncher launcher, URLaunchInput input) {
        launcher.showScreen(false);
    }
}
