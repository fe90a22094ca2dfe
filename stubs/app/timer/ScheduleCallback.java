package app.timer;

/** Stand-in for the device cloud timer service's answer to a change (see TimerManager). */
public interface ScheduleCallback {
}
