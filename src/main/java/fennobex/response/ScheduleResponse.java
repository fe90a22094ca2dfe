/*
 * Every field is stored as given, with no parsing or range check. Ints start at zero and the two
 * strings start at null.
 */
package fennobex.response;

/**
 * One schedule entry: an id, a time, a speed, a mode and a label. The getScheduleInfo reply sets
 * its status, weekdays, start hour and minute and its mode byte.
 */
public class ScheduleResponse implements FennobexResponse {

    /**
     * time is kept apart from hour and minute; setting one does not update the others.
     */
    private int time;

    private int speed;

    private int mode;

    private int id;

    private String label;

    private int status;

    /**
     * Held as the raw string passed in; nothing here splits it into separate days.
     */
    private String weekdays;

    private int hour;

    private int minute;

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

    public int getTime() {
        return time;
    }

    public int getSpeed() {
        return speed;
    }

    public int getMode() {
        return mode;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
