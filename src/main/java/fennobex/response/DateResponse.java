package fennobex.response;

/**
 * getDate reply: the device calendar's year, month, day of month and day of week.
 */
public class DateResponse implements FennobexResponse {

    private int year;
    private int month;
    private int day;
    private int dayOfWeek;

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }
}
