/*
 * Response holding a list of hourly-style AQI history entries. Each entry carries a timestamp, an
 * AQI value, a PM2.5 value, a day and an hour as plain ints, with no conversion or range check.
 * The list is stored by reference and is null until setEntries is called.
 */
package fennobex.response;

import java.util.List;

public class AqiHistoryResponse implements FennobexResponse {

    private List<AqiHistoryEntry> entries;

    public List<AqiHistoryEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<AqiHistoryEntry> entries) {
        this.entries = entries;
    }

    /**
     * Each field is an independent int with a default of zero. The timestamp is not derived from
     * day and hour, and they are not derived from it.
     */
    public static class AqiHistoryEntry {

        private int timestamp;

        private int aqi;

        private int pm25;

        private int day;

        private int hour;

        public int getDay() {
            return day;
        }

        public int getHour() {
            return hour;
        }

        public void setDay(int day) {
            this.day = day;
        }

        public void setHour(int hour) {
            this.hour = hour;
        }

        public int getPm25() {
            return pm25;
        }

        public int getTimestamp() {
            return timestamp;
        }

        public int getAqi() {
            return aqi;
        }

        public void setPm25(int pm25) {
            this.pm25 = pm25;
        }

        public void setTimestamp(int timestamp) {
            this.timestamp = timestamp;
        }

        public void setAqi(int aqi) {
            this.aqi = aqi;
        }
    }
}
