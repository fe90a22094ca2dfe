package com.philips.cdp.registration.ui.utils;

import android.content.Context;

import com.philips.platform.uappframework.uappinput.UappSettings;

/** Stand-in for the purifier maker's user registration settings. */
public class URSettings extends UappSettings {
    public URSettings(Context context) {
        super(context);
    }
}
