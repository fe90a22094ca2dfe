/*
 * Exposes a shared main-thread Scheduler built on the main looper with synchronous messages,
 * passing both its creation and every lookup through RxAndroidPlugins hooks.
 */
package app.rx;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

import io.reactivex.Scheduler;
import io.reactivex.android.plugins.RxAndroidPlugins;

public final class MainThreadSchedulers {
    /**
     * The Callable is handed to the init hook, so the holder class, and with it the Handler, is
     * only loaded if that callable is invoked.
     */
    private static final Scheduler mainThread = RxAndroidPlugins.initMainThreadScheduler(new Callable<Scheduler>() {
        @Override
        public Scheduler call() throws Exception {
            return MainThreadHolder.scheduler;
        }
    });

    public static Scheduler getMainThread() {
        // Applied on each call, so a hook set after class loading still takes effect.
        return RxAndroidPlugins.onMainThreadScheduler(mainThread);
    }

    // Holder class so the main-thread scheduler is created lazily
    private static final class MainThreadHolder {
        static final Scheduler scheduler = new HandlerScheduler(new Handler(Looper.getMainLooper()), false);
    }
}
