package fennobex.request;

/**
 * setDate: year (four digits), month 1..12, day of month and day of week (Monday 1 to Sunday 7),
 * each sent as BCD.
 */
public class DateRequest implements CommandRequest {

    private int year;
    private int month;
    private int day;
    private int dayOfWeek;

    public DateRequest(int year, int month, int day, int dayOfWeek) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.dayOfWeek = dayOfWeek;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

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
