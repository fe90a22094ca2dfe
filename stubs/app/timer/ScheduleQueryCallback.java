package app.timer;

/** Stand-in for the device cloud timer service's answer to a query (see TimerManager). */
public abstract class ScheduleQueryCallback {
}
