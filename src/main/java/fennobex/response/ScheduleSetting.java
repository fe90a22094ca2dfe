/*
 * Unlike ScheduleResponse, which keeps every field it is given, this type has only getId and
 * getStatus. A caller that needs the weekdays, time, speed or label must read them from a
 * ScheduleResponse.
 */
package fennobex.response;

/**
 * Schedule setting; only the id and the status are stored and readable.
 */
public class ScheduleSetting implements FennobexResponse {

    private int id;

    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setWeekdays(String weekdays) {

    }

    public void setMode(int mode) {

    }

    public void setHour(int hour) {

    }

    public void setMinute(int minute) {

    }

    public void setSpeed(int speed) {

    }

    public void setLabel(String label) {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
