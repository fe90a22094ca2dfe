package com.galrilor.airindex.aitest;

import app.util2.ViewUtils;

/**
 * Once the test screen is laid out, its text tells which version of the app is under test.
 */
class TestPostRunnable implements Runnable {
    private final TestMainActivity activity;

    TestPostRunnable(TestMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.textView.setText(String.format("Ver %s", ViewUtils.getVersionName()));
    }
}
