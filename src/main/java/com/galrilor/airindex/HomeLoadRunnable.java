package com.galrilor.airindex;

/**
 * Shows the older main screen's cards once both the place and the data are there, then its
 * splash poster.
 */
class HomeLoadRunnable implements Runnable {
    private final AIMainActivity activity;

    HomeLoadRunnable(AIMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.homeFragment == null) return;
        activity.homeFragment.refreshCards();
        activity.dismissLoading();
        activity.showSplash();
    }
}
