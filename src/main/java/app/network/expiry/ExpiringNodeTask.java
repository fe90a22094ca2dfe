/*
 * Runs a one-shot timer for a network node on a shared scheduler and reports the node through the
 * callback when the period passes without a refresh. The constructor starts the timer at once.
 * refresh replaces the timer with a new one, and cancelTimer stops it. Every read or write of
 * timer happens under the instance lock, so the expiry check always sees one consistent future.
 */
package app.network.expiry;

import androidx.annotation.NonNull;

import com.philips.cdp.dicommclient.networknode.NetworkNode;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ExpiringNodeTask {

    /**
     * Delay in milliseconds used for the first schedule and for every refresh; this class does not
     * check its sign.
     */
    private final long periodMillis;
    @NonNull
    private final ScheduledExecutorService executor;
    @NonNull
    private final NodeExpiryManager.NodeCallback callback;
    @NonNull
    private final NetworkNode node;

    private ScheduledFuture timer;
    // Reports the node as expired unless the timer was cancelled meanwhile
    private final Callable expiryRunnable = new Callable<Void>() {
        @Override
        public Void call() throws Exception {
            synchronized (ExpiringNodeTask.this) {
                // The callable runs inside its own future, which is not done while it runs. A
                // cancelled future is done, and a future put in place by refresh still has a
                // positive delay. So a run that waited on the lock while refresh or cancelTimer
                // ran reports nothing.
                if (timer != null && !timer.isDone() && timer.getDelay(TimeUnit.MILLISECONDS) <= 0)
                    callback.onNodeExpired(node);
            }
            return null;
        }
    };

    public ExpiringNodeTask(@NonNull ScheduledExecutorService executor, @NonNull NodeExpiryManager.NodeCallback callback, long period, @NonNull NetworkNode node) {
        this.executor = executor;
        this.node = node;
        this.periodMillis = period;
        this.callback = callback;
        schedule();
    }

    private void schedule() {
        synchronized (this) {
            timer = executor.schedule(expiryRunnable, periodMillis, TimeUnit.MILLISECONDS);
        }
    }

    long getPeriodMillis() {
        return periodMillis;
    }

    @NonNull
    public NetworkNode getNode() {
        return node;
    }

    public void refresh() {
        synchronized (this) {
            // Both steps share one lock, so a pending expiry run cannot get in between them and
            // see the old timer.
            cancelTimer();
            schedule();
        }
    }

    void cancelTimer() {
        synchronized (this) {
            // Interrupts a run in progress. The cancelled future stays in timer, so isDone makes
            // any later expiry check skip the callback.
            if (timer != null) timer.cancel(true);
        }
    }

}
