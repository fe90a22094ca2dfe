package com.philips.cdp.registration.ui.utils;

import com.philips.platform.appinfra.AppInfra;

/** Stand-in for the purifier maker's user registration (a sign-in service): what it is given. */
public class URDependancies {
    public URDependancies(AppInfra appInfra) {
    }
}
