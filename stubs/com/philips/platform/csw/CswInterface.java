package com.philips.platform.csw;

import com.philips.platform.uappframework.launcher.FragmentLauncher;
import com.philips.platform.uappframework.uappinput.UappSettings;

/** Stand-in for the purifier maker's consent screen (a sign-in service): shows an empty screen. */
public class CswInterface {
    public void init(CswDependencies dependencies, UappSettings settings) {
    }

    public void launch(FragmentLauncher launcher, CswLaunchInput input) {
        launcher.showScreen(input.addToBackStack);
    }
}
