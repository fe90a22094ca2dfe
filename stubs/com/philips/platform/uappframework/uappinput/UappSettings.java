package com.philips.platform.uappframework.uappinput;

import android.content.Context;

/** Stand-in for the purifier maker's UI framework settings: holds the context. */
public class UappSettings {
    private final Context context;

    public UappSettings(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
