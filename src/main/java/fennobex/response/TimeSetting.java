/*
 * Setting type that takes an hour, a minute and a second through its setters.
 */
package fennobex.response;

public class TimeSetting implements FennobexResponse {

    public void setHour(int hour) {

    }

    public void setMinute(int minute) {

    }

    public void setSecond(int second) {

    }
}
