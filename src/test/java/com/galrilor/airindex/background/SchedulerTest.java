package com.galrilor.airindex.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.galrilor.airindex.AirQualityWidget1x1;
import com.galrilor.airindex.AirQualityWidget4x2;
import com.galrilor.airindex.R;
import com.galrilor.airindex.scheduler.NotificationScheduler;
import com.galrilor.airindex.scheduler.BootJobServer;
import com.galrilor.airindex.scheduler.FIAlarmReceiver;
import com.galrilor.airindex.scheduler.JobAlarmService;
import com.galrilor.airindex.scheduler.JobSchedulerService;

import app.db.Preferences;
import backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
    private static BackendServer backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start(new File("stubs/backend/data.json"));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarmsTo(Class<?> receiver) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    private List<String> pendingJobs() {
        List<String> services = new ArrayList<>();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) services.add(job.getService().getClassName());
        return services;
    }

    /** The ongoing notification with the place's name and index, as its RemoteViews show it. */
    private String notifiedText(int viewId) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(2048);
        View view = notification.contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }

    @Test
    public void bootRestoresTheScheduleOnceAPlaceIsChosen() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarmsTo(FIAlarmReceiver.class).isEmpty());
        assertTrue(pendingJobs().isEmpty());

        Preferences.getInstance().setOngoingPlace("london");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarmsTo(FIAlarmReceiver.class).size());
        assertTrue(pendingJobs().contains(JobSchedulerService.class.getName()));
        assertTrue(pendingJobs().contains(BootJobServer.class.getName()));
    }

    /** The alarm wakes JobAlarmService, which posts the ongoing notification of the chosen place. */
    @Test
    public void alarmPostsTheAirQualityNotification() {
        Preferences.getInstance().setOngoingPlace("london");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(alarmsTo(FIAlarmReceiver.class).get(0));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(JobAlarmService.class.getName(), started.getComponent().getClassName());
        JobAlarmService service = Robolectric.buildService(JobAlarmService.class, started).create().startCommand(0, 1).get();
        Looper looper = ReflectionHelpers.getField(service, "looper");
        shadowOf(looper).idle();
        assertEquals("London", notifiedText(R.id.notification_widget_place_name));
        assertEquals("38", notifiedText(R.id.notification_widget_index));
    }

    @Test
    public void notificationJobPostsTheNotificationAndFinishes() throws Exception {
        Preferences.getInstance().setOngoingPlace("shanghai");
        JobSchedulerService service = Robolectric.buildService(JobSchedulerService.class).create().get();
        JobParameters params = Shadow.newInstanceOf(JobParameters.class);
        assertTrue(service.onStartJob(params));
        for (int i = 0; i < 100 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service).getIsJobFinished());
        assertEquals("Shanghai", notifiedText(R.id.notification_widget_place_name));
    }

    /** The widget job sends each placed widget's provider its update, with that provider's ids. */
    @Test
    public void widgetJobAsksThePlacedWidgetsToUpdate() {
        Widgets widgets = new Widgets();
        int small = widgets.place(AirQualityWidget1x1.class, R.layout.app_widget_hint);
        int large = widgets.place(AirQualityWidget4x2.class, R.layout.app_widget_hint);
        shadowOf(app).clearBroadcastIntents();
        BootJobServer job = Robolectric.buildService(BootJobServer.class).create().get();
        assertFalse(job.onStartJob(Shadow.newInstanceOf(JobParameters.class)));

        List<String> updates = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            int[] ids = sent.getIntArrayExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS);
            updates.add(sent.getComponent().getShortClassName() + ":" + ids[0]);
        }
        assertEquals(List.of(".AirQualityWidget1x1:" + small, ".AirQualityWidget4x2:" + large), updates);
    }

    @Test
    public void dailyNotificationIsScheduled() throws Exception {
        NotificationScheduler.schedule(app, Preferences.getInstance().getNotificationTime());
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("AirQualityNotification").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    /** A new hour replaces the earlier schedule: the next run is the new hour, not before it. */
    @Test
    public void aNewNotificationHourTakesEffect() throws Exception {
        Calendar next = Calendar.getInstance();
        int hour = (next.get(Calendar.HOUR_OF_DAY) + 3) % 24;
        NotificationScheduler.schedule(app, (hour + 20) % 24);
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("AirQualityNotification").get();
        Thread.sleep(50);

        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= System.currentTimeMillis()) next.add(Calendar.DAY_OF_YEAR, 1);
        NotificationScheduler.schedule(app, hour);
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("AirQualityNotification").get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getNextScheduleTimeMillis() >= next.getTimeInMillis());
    }
}
