package com.philips.platform.csw.permission;

/** Stand-in for the purifier maker's consent screen: told when its privacy notice is tapped. */
public interface MyAccountUIEventListener {
    void onPrivacyNoticeClicked();
}
