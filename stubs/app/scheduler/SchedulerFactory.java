package app.scheduler;

import app.timer.TimerManager;

/** Stand-in for the device cloud SDK's entry point to its timer service (see app.timer.TimerManager). */
public final class SchedulerFactory {
    private static final TimerManager TIMER_MANAGER = new TimerManager();

    private SchedulerFactory() {
    }

    public static TimerManager getTimerManager() {
        return TIMER_MANAGER;
    }
}
