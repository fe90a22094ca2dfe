package com.galrilor.airindex;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OK on CaptureActivity's camera error dialog: the scan screen closes.
 */
class CameraErrorOkListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    CameraErrorOkListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
