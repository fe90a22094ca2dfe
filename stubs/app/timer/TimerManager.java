package app.timer;

import org.json.JSONObject;

/**
 * Stand-in for the device cloud's timer service (it commands the devices; it can't be had): it
 * takes the schedule calls and sends nothing on.
 */
public class TimerManager {
    public void addSchedule(String groupId, String deviceId, float startTime, String mode, String repeatDays,
                            ScheduleCallback callback) {
    }

    public void removeSchedule(int id, String deviceId, int timerType, ScheduleCallback callback) {
    }

    public void updateSchedule(String groupId, float startTime, String deviceId, int timerType, JSONObject payload,
                               ScheduleCallback callback) {
    }

    public void querySchedules(String deviceId, ScheduleQueryCallback callback) {
    }
}
