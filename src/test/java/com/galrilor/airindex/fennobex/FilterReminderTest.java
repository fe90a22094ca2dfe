package com.galrilor.airindex.fennobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.text.format.DateUtils;

import androidx.work.testing.TestWorkerBuilder;

import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.scheduler.FennoBexFilterWorker;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.db.AirDatabase;
import app.db.ReminderPrefs;

/** The filter reminder's check (FennoBexFilterReceiver), as the periodic worker hands it on. */
@RunWith(RobolectricTestRunner.class)
public class FilterReminderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    private void tick() {
        TestWorkerBuilder.from(context, FennoBexFilterWorker.class, Runnable::run).build().doWork();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A used-up filter never reminded of: "replace now" at once, the next check a week on at 13:00, none before. */
    @Test
    public void usedUpFilterIsRemindedOnceAWeek() {
        DeviceBean device = new DeviceBean();
        device.deviceId = "00:11:22:33:44:55";
        device.type = 3;
        AirDatabase.getInstance(context).saveDevice(device);
        new ReminderPrefs(context).setFilterCount(350);

        tick();
        Notification posted = shadowOf(notifications).getNotification(2049);
        assertEquals(context.getString(R.string.FennoBex_FilterNotificationReplaceNow),
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ShadowAlarmManager.ScheduledAlarm next =
                shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(next.getTriggerAtMs());
        assertEquals(13, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(next.getTriggerAtMs() - System.currentTimeMillis() > 6 * DateUtils.DAY_IN_MILLIS);

        notifications.cancelAll();
        tick();
        assertNull(shadowOf(notifications).getNotification(2049));
    }
}
