package com.philips.platform.csw;

import com.philips.platform.appinfra.AppInfra;

/** Stand-in for the purifier maker's consent screen (a sign-in service): what it is given. */
public class CswDependencies {
    public CswDependencies(AppInfra appInfra) {
    }
}
