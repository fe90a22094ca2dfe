package fennobex.request;

/**
 * setScheduleInfo: status (2 turns the schedule on, 0 off), the weekdays as seven '0'/'1'
 * characters, start hour and minute, and the mode byte (the run time in minutes).
 */
public class ScheduleRequest implements CommandRequest {

    private int status;
    private String weekdays;
    private int hour;
    private int minute;
    private int mode;

    /**
     * A request that carries only a status: no weekday, hour, minute or mode.
     */
    public ScheduleRequest(int status) {
        this(status, 0, 0, 0, "0000000");
    }

    public ScheduleRequest(int status, int hour, int minute, int mode, String weekdays) {
        this.status = status;
        this.hour = hour;
        this.minute = minute;
        this.mode = mode;
        this.weekdays = weekdays;
    }

    public int getStatus() {
        return status;
    }

    public String getWeekdays() {
        return weekdays;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getMode() {
        return mode;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setWeekdays(String weekdays) {
        this.weekdays = weekdays;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
