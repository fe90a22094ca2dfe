/*
 * Describes one scheduled task as it is returned by a timer listing. Beyond the creation fields,
 * it adds a name, the end-user id, an enabled flag, and the creation and update times. Setters
 * store values as given. Times, hour and minute stay strings, and nothing in this class parses
 * them.
 */
package com.valtedor.sdk.bean.timer.get;

/**
 * 功能描述:定时信息
 */
public class GetSchedulerDataBean {

    /**
     * Plain Object, so its shape depends entirely on what was stored.
     */
    private Object commands;
    private String create_time;
    private String day_of_week;
    private String device_id;
    /**
     * Stored as an int rather than a boolean; it reads 0 until setEnabled is called.
     */
    private int enabled;
    private String enduser_id;
    private String hour;
    private String minute;
    private String name;
    /**
     * Time zone area kept as a string next to hour and minute; it is not applied to them here.
     */
    private String tz_area;
    private String update_time;

    public Object getCommands() {
        return commands;
    }

    public void setCommands(Object commands) {
        this.commands = commands;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getDay_of_week() {
        return day_of_week;
    }

    public void setDay_of_week(String day_of_week) {
        this.day_of_week = day_of_week;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public String getEnduser_id() {
        return enduser_id;
    }

    public void setEnduser_id(String enduser_id) {
        this.enduser_id = enduser_id;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTz_area() {
        return tz_area;
    }

    public void setTz_area(String tz_area) {
        this.tz_area = tz_area;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }
}
