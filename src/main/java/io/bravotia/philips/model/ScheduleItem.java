package io.bravotia.philips.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One timed command of a schedule (power on or power off at hour:minute on the days in week).
 * week is either day indices joined by commas ("0,3,5", 0 is Sunday) or one 0/1 flag per day
 * ("1001010"); type is 1 while the schedule is enabled.
 */
public class ScheduleItem {
    public int id;
    public int type = 1;
    public int status;
    public String scheduleId;
    public String groupId;
    public String deviceId;
    public String userId;
    public int hour;
    public int minute;
    public String week;
    public JSONObject commands = new JSONObject();

    public ScheduleItem(String deviceId) {
        this.deviceId = deviceId;
    }

    public ScheduleItem(JSONObject json) {
        if (json == null) return;
        scheduleId = json.optString("name", null);
        groupId = json.optString("group_id", null);
        deviceId = json.optString("device_id", null);
        userId = json.optString("enduser_id", null);
        id = json.optInt("id");
        type = json.optInt("enabled", 1);
        hour = json.optInt("hour");
        minute = json.optInt("minute");
        week = json.optString("day_of_week", null);
        JSONObject given = json.optJSONObject("commands");
        if (given != null) commands = given;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", scheduleId);
            json.put("group_id", groupId);
            json.put("device_id", deviceId);
            json.put("enduser_id", userId);
            json.put("id", id);
            json.put("enabled", type);
            json.put("hour", String.valueOf(hour));
            json.put("minute", String.valueOf(minute));
            json.put("day_of_week", week);
            json.put("commands", commands);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void setCommand(String key, Object value) {
        try {
            commands.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setCommands(String key1, Object value1, String key2, Object value2) {
        setCommand(key1, value1);
        setCommand(key2, value2);
    }

    /** The mode set with the power-on command ("mode", or "3" for the numeric keys), or null. */
    public String getMode() {
        String mode = commands.optString("mode", null);
        return mode != null ? mode : commands.optString("3", null);
    }

    /** True for the power-on entry: "pwr" is "1", or key "1" is true. */
    public boolean isPowerOn() {
        return "1".equals(commands.optString("pwr")) || commands.optBoolean("1");
    }

    public boolean isEnabled() {
        return type == 1;
    }

    public boolean hasDay(int day) {
        if (week == null) return false;
        if (week.length() == 7 && week.indexOf(',') < 0) return week.charAt(day) == '1';
        for (String part : week.split(",")) {
            if (part.trim().equals(String.valueOf(day))) return true;
        }
        return false;
    }

    public boolean isEveryDay() {
        for (int day = 0; day < 7; day++) {
            if (!hasDay(day)) return false;
        }
        return true;
    }

    /** The time of day in hours, e.g. 7:30 gives 7.5. */
    public float getTime() {
        return hour + minute / 60f;
    }
}
