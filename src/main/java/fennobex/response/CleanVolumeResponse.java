/*
 * Response holding a list of CleanVolumeEntry items, assigned by setEntries and kept by reference.
 */
package fennobex.response;

import java.util.List;

public class CleanVolumeResponse implements FennobexResponse {

    private List<CleanVolumeEntry> entries;

    public void setEntries(List<CleanVolumeEntry> entries) {
        this.entries = entries;
    }

    /**
     * The setters take level, duration, timestamp, month, day and volume as ints.
     */
    public static class CleanVolumeEntry {
        public void setLevel(int level) {

        }

        public void setDuration(int duration) {

        }

        public void setTimestamp(int timestamp) {

        }

        public void setMonth(int month) {

        }

        public void setDay(int day) {

        }

        public void setVolume(int volume) {

        }
    }
}
