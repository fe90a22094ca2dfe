package com.philips.platform.uappframework.listener;

/** Stand-in for the purifier maker's UI framework: a screen that may take the back key. */
public interface BackEventListener {
    /** True when the screen took the back key itself. */
    boolean handleBackEvent();
}
