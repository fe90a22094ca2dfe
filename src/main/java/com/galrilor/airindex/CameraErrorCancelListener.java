package com.galrilor.airindex;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Cancelling CaptureActivity's camera error dialog: the scan screen closes.
 */
class CameraErrorCancelListener implements DialogInterface.OnCancelListener {
    private final Activity activity;

    CameraErrorCancelListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
