package com.philips.platform.uappframework.listener;

/** Stand-in for the purifier maker's UI framework: told the title its screens want. */
public interface ActionBarListener {
    void updateActionBar(int titleRes, boolean showBack);

    void updateActionBar(String title, boolean showBack);
}
