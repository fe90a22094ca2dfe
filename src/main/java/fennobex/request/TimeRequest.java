package fennobex.request;

/**
 * setTime: hour, minute and second of the device clock, each sent as BCD.
 */
public class TimeRequest implements CommandRequest {

    private int hour;
    private int minute;
    private int second;

    public TimeRequest(int hour, int minute, int second) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setSecond(int second) {
        this.second = second;
    }
}
