/*
 * Click listener base that forwards a click to onNoDoubleClick only if more than 500 ms have
 * passed since the last forwarded click. Ignored clicks do not reset the timer, and each instance
 * keeps its own timer.
 */
package com.obmevia.zmtfeeds.util;

import android.view.View;

import java.util.Calendar;

public abstract class NoDoubleClickListener implements View.OnClickListener {

    public static final int MIN_CLICK_DELAY_TIME = 500;

    // 时间戳
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {

        long currentTime = Calendar.getInstance().getTimeInMillis();

        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {

            lastClickTime = currentTime;

            onNoDoubleClick(v);

        }

    }

    protected abstract void onNoDoubleClick(View v);

}
