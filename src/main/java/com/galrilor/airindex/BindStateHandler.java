package com.galrilor.airindex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Shows a platform's bind state on the main thread: what is the state, obj the platform's name.
 */
class BindStateHandler extends Handler {
    private final AIShareSettingActivity activity;

    BindStateHandler(AIShareSettingActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        activity.updateBindState(msg.what, (String) msg.obj);
    }
}
