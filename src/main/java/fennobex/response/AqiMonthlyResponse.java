/*
 * Response holding a list of AQI entries. Each entry has a day, a month, an AQI value and a PM2.5
 * value as separate ints, zero until set. setEntries stores the list by reference, and it stays
 * null until then.
 */
package fennobex.response;

import java.util.List;

public class AqiMonthlyResponse implements FennobexResponse {

    private List<AqiMonthlyEntry> entries;

    public List<AqiMonthlyEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<AqiMonthlyEntry> entries) {
        this.entries = entries;
    }

    public static class AqiMonthlyEntry {

        private int day;

        private int aqi;

        private int pm25;

        private int month;

        public int getMonth() {
            return month;
        }

        public void setMonth(int month) {
            this.month = month;
        }

        public int getPm25() {
            return pm25;
        }

        public int getAqi() {
            return aqi;
        }

        public int getDay() {
            return day;
        }

        public void setPm25(int pm25) {
            this.pm25 = pm25;
        }

        public void setAqi(int aqi) {
            this.aqi = aqi;
        }

        public void setDay(int day) {
            this.day = day;
        }
    }
}
