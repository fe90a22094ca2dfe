package com.philips.platform.csw.permission;

/** Stand-in for the purifier maker's consent screen helper: keeps the listener it is given. */
public class PermissionHelper {
    private static final PermissionHelper INSTANCE = new PermissionHelper();
    private MyAccountUIEventListener listener;

    public static PermissionHelper getInstance() {
        return INSTANCE;
    }

    public void setMyAccountUIEventListener(MyAccountUIEventListener listener) {
        this.listener = listener;
    }

    public MyAccountUIEventListener getMyAccountUIEventListener() {
        return listener;
    }
}
