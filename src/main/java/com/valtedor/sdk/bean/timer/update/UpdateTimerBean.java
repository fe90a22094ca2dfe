/*
 * Carries the editable fields of an existing timer: commands, day of week, hour, minute, time zone
 * area and an enabled flag. Unlike the creation bean, it has no device id. The accessors only
 * store and return values.
 */
package com.valtedor.sdk.bean.timer.update;

/**
 * 功能描述: 更新定时实体类
 */
public class UpdateTimerBean {

    private Object commands;
    private String day_of_week;
    /**
     * An int flag that reads 0 until setEnabled is called, so an update built without setting it
     * carries 0.
     */
    private int enabled;
    private String hour;
    private String minute;
    private String tz_area;

    public Object getCommands() {
        return commands;
    }

    public void setCommands(Object commands) {
        this.commands = commands;
    }

    public String getDay_of_week() {
        return day_of_week;
    }

    public void setDay_of_week(String day_of_week) {
        this.day_of_week = day_of_week;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getMinute() {
        return minute;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }

    public String getTz_area() {
        return tz_area;
    }

    public void setTz_area(String tz_area) {
        this.tz_area = tz_area;
    }
}
