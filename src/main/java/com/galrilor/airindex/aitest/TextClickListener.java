package com.galrilor.airindex.aitest;

import android.view.View;

/**
 * A tap on the test screen's text opens the older main screen.
 */
class TextClickListener implements View.OnClickListener {
    private final TestMainActivity activity;

    TextClickListener(TestMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startMainActivity();
    }
}
