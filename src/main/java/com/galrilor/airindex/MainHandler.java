package com.galrilor.airindex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.galrilor.airindex.views.ToastHelper;

import java.lang.ref.WeakReference;

/**
 * The older main screen's messages: 2 is the result of a WeChat share of an ad (arg1 0 done, 1
 * failed, -2 cancelled), 3 the ten-minute refresh.
 */
class MainHandler extends Handler {
    private final WeakReference<AIMainActivity> activity;

    MainHandler(AIMainActivity activity) {
        super(Looper.getMainLooper());
        this.activity = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        AIMainActivity main = activity.get();
        if (main == null || main.isFinishing()) return;
        if (msg.what == 3) {
            main.autoRefreshAQIDate();
        } else if (msg.what == 2 && msg.arg1 != -2) {
            ToastHelper.show(msg.arg1 == 0 ? R.string.share_successful : R.string.share_fail, Toast.LENGTH_SHORT);
        }
    }
}
