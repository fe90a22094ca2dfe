package com.galrilor.airindex;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

/**
 * Hears how binding a platform's account ended and hands it to the screen's handler (1 bound, 0 not).
 */
class BindPlatformListener implements PlatformActionListener {
    private final AIShareSettingActivity activity;

    BindPlatformListener(AIShareSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
        activity.handler.obtainMessage(1, platform.getName()).sendToTarget();
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        activity.handler.obtainMessage(0, platform.getName()).sendToTarget();
    }

    @Override
    public void onCancel(Platform platform, int action) {
        activity.handler.obtainMessage(0, platform.getName()).sendToTarget();
    }
}
