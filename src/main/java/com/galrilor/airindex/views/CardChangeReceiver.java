package com.galrilor.airindex.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Rebuilds the older main screen's cards when the card list, the located-city setting or a
 * device's name changed.
 */
class CardChangeReceiver extends BroadcastReceiver {
    private final AIHomeFragment fragment;

    CardChangeReceiver(AIHomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        fragment.refreshCards();
    }
}
