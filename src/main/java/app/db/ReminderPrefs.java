package app.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The FennoBex filter reminder's state, kept in its own SharedPreferences file. The filter level
 * that the device last reported is one value, whichever name a caller reads or writes it under;
 * so is the time of the last check, and the time of the last reminder.
 */
public class ReminderPrefs {

    private final SharedPreferences prefs;

    public ReminderPrefs(Context context) {
        prefs = context.getSharedPreferences("filter_reminder", Context.MODE_PRIVATE);
    }

    public boolean isEnabled() {
        return prefs.getBoolean("enabled", true);
    }

    public void setEnabled(boolean enabled) {
        prefs.edit().putBoolean("enabled", enabled).apply();
    }

    /** A reminder is due only while reminders are on. */
    public boolean shouldRemind() {
        return isEnabled();
    }

    public boolean shouldNotify() {
        return isEnabled();
    }

    // filter level

    public int getThreshold() {
        return getFilterCount();
    }

    public void setThreshold(int level) {
        setFilterCount(level);
    }

    public int getFilterCount() {
        return prefs.getInt("filter_level", 0);
    }

    public void setFilterCount(int level) {
        prefs.edit().putInt("filter_level", level).apply();
    }

    public void setCounter(int level) {
        setFilterCount(level);
    }

    public int getDeviceLevel() {
        return getFilterCount();
    }

    public int getScore() {
        return getFilterCount();
    }

    // last daily check

    public long getLastSync() {
        return prefs.getLong("last_check", 0L);
    }

    public void setLastCheck(long time) {
        prefs.edit().putLong("last_check", time).apply();
    }

    // last reminder: the next one is due a week later; 0 means none yet

    public long getLastFilterReplacedTime() {
        return prefs.getLong("last_notify", 0L);
    }

    public void setLastNotifyTime(long time) {
        prefs.edit().putLong("last_notify", time).apply();
    }

    // the downloaded manual and firmware

    public String getExpectedMd5() {
        return prefs.getString("md5", null);
    }

    public void saveMd5(String md5) {
        prefs.edit().putString("md5", md5).apply();
    }

    public String getVersionTag() {
        return prefs.getString("version_tag", null);
    }

    /** Whether a firmware version is waiting for the device. */
    public boolean hasPendingUpdate() {
        return getVersionTag() != null;
    }
}
