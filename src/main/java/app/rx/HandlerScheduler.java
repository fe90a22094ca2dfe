/*
 * Adapts an Android Handler into an RxJava Scheduler. Each task is passed through
 * RxJavaPlugins.onSchedule, wrapped in a ScheduledRunnable and posted as a Message to the
 * handler's looper after the delay in milliseconds; the message is marked asynchronous when the
 * scheduler was built with async set. scheduleDirect posts on its own, while workers from
 * createWorker tag every message they post with the worker, so one dispose removes all of that
 * worker's pending tasks. ScheduledRunnable is both the posted callback and the returned
 * Disposable, and routes anything thrown by the task to RxJavaPlugins.onError.
 */
package app.rx;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import io.reactivex.Scheduler;
import io.reactivex.plugins.RxJavaPlugins;

final class HandlerScheduler extends Scheduler {
    private final Handler handler;
    /**
     * When true, each posted message is marked asynchronous so the looper's synchronization
     * barriers do not hold it back.
     */
    private final boolean async;

    HandlerScheduler(Handler handler, boolean async) {
        this.handler = handler;
        this.async = async;
    }

    @Override
    public Scheduler.Worker createWorker() {
        // Every call returns a fresh worker sharing this handler, so disposing one worker leaves
        // other workers' and direct tasks untouched.
        return new HandlerScheduler.HandlerWorker(this.handler, this.async);
    }

    @Override
    @SuppressLint({"NewApi"})
    public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
        Objects.requireNonNull(run, "run == null");
        Objects.requireNonNull(unit, "unit == null");
        // A registered plugin hook may wrap or replace the task here, before anything is posted.
        Runnable decoratedRun = RxJavaPlugins.onSchedule(run);
        HandlerScheduler.ScheduledRunnable scheduled = new HandlerScheduler.ScheduledRunnable(this.handler, decoratedRun);
        // The message carries the ScheduledRunnable as its callback, so the looper runs it
        // directly instead of passing it to handleMessage.
        Message message = Message.obtain(this.handler, scheduled);
        if (this.async) {
            message.setAsynchronous(true);
        }

        // The delay is truncated to whole milliseconds, e.g. 2 seconds becomes 2000 while 500
        // microseconds becomes 0 and runs on the next looper pass.
        this.handler.sendMessageDelayed(message, unit.toMillis(delay));
        return scheduled;
    }

    private static final class HandlerWorker extends Scheduler.Worker {
        private final Handler handler;
        private final boolean async;
        /**
         * Volatile so a dispose on one thread is seen by schedule running on another.
         */
        private volatile boolean disposed;

        HandlerWorker(Handler handler, boolean async) {
            this.handler = handler;
            this.async = async;
        }

        @Override
        @SuppressLint({"NewApi"})
        public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
            Objects.requireNonNull(run, "run == null");
            Objects.requireNonNull(unit, "unit == null");
            // A disposed worker posts nothing and hands back an already-disposed Disposable.
            if (this.disposed) {
                return Disposables.disposed();
            } else {
                Runnable decoratedRun = RxJavaPlugins.onSchedule(run);
                HandlerScheduler.ScheduledRunnable scheduled = new HandlerScheduler.ScheduledRunnable(this.handler, decoratedRun);
                Message message = Message.obtain(this.handler, scheduled);
                // Tag the message with this worker so dispose() can remove all of its messages
                message.obj = this;
                if (this.async) {
                    message.setAsynchronous(true);
                }

                this.handler.sendMessageDelayed(message, unit.toMillis(delay));
                // Re-checked after posting because dispose may have run between the first check
                // and sendMessageDelayed, clearing the queue before this message was added;
                // without this removal the task would still run.
                if (this.disposed) {
                    this.handler.removeCallbacks(scheduled);
                    return Disposables.disposed();
                } else {
                    return scheduled;
                }
            }
        }

        @Override
        public void dispose() {
            // The flag is set before clearing the queue so a concurrent schedule sees it at its
            // second check and removes its own message.
            this.disposed = true;
            // Removes every pending message whose obj is this worker, which covers all tasks
            // posted through schedule on it.
            this.handler.removeCallbacksAndMessages(this);
        }

        @Override
        public boolean isDisposed() {
            return this.disposed;
        }
    }

    private static final class ScheduledRunnable implements Runnable, Disposable {
        private final Handler handler;
        private final Runnable runnable;
        private volatile boolean disposed;

        ScheduledRunnable(Handler handler, Runnable runnable) {
            this.handler = handler;
            this.runnable = runnable;
        }

        @Override
        public void dispose() {
            // Removes any still-queued message for this runnable; a task that is already running
            // is not stopped.
            this.handler.removeCallbacks(this);
            this.disposed = true;
        }

        @Override
        public boolean isDisposed() {
            return this.disposed;
        }

        @Override
        public void run() {
            try {
                this.runnable.run();
            } catch (Throwable e) {
                RxJavaPlugins.onError(e);
            }

        }
    }
}
