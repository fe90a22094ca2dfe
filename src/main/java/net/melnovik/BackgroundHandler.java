/*
 * Starts a background HandlerThread whose Handler is created by BaseMapView.createHandler on that
 * thread's looper, then calls BaseMapView.init.
 */
package net.melnovik;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import map.BaseMapView;
import map.MapConfig;

public class BackgroundHandler {
    @VisibleForTesting
    Handler handler;

    public BackgroundHandler(@NonNull MapConfig config) {
        startHandlerThread();
        BaseMapView.init();
    }

    @VisibleForTesting
    void startHandlerThread() {
        new HandlerThread(BackgroundHandler.class.getSimpleName()) {
            @Override
            protected void onLooperPrepared() {
                // Set before calling super, once the looper exists.
                handler = BaseMapView.createHandler(getLooper());
                super.onLooperPrepared();
            }
        }.start();
    }
}
