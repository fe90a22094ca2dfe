package com.galrilor.airindex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The city picker in add mode hears that the province screen added (or kept) the picked city's
 * cards: the pick is over, so it closes. When nothing was added, the broadcast goes no further.
 */
class CardListReceiver extends BroadcastReceiver {
    private final AICitySelectActivity activity;

    CardListReceiver(AICitySelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isOrderedBroadcast() && intent.getBooleanExtra("com.galrilor.airindex.abortBroadcast", false)) {
            abortBroadcast();
        }
        activity.finish();
    }
}
