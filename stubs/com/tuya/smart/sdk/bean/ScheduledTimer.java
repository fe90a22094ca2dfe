package com.tuya.smart.sdk.bean;

/** Stand-in for the device cloud SDK's pending timer (see app.timer.TimerManager). */
public class ScheduledTimer {
    public void cancel() {
    }
}
