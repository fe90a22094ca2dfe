package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.galrilor.airindex.scheduler.BootJobServer;
import com.galrilor.airindex.scheduler.FIAlarmReceiver;
import com.galrilor.airindex.scheduler.JobSchedulerService;

/**
 * Arms and cancels the schedule behind the ongoing air-quality notification and the widgets:
 * an hourly alarm to FIAlarmReceiver (which runs JobAlarmService), a job that refreshes the
 * notification once the network is up (JobSchedulerService) and a periodic job that asks the
 * widgets to update (BootJobServer).
 */
public class NotificationAlarmCanceller {
    private static final int NOTIFICATION_JOB_ID = 2048;
    private static final int WIDGET_JOB_ID = 2050;

    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, FIAlarmReceiver.class);
        return PendingIntent.getBroadcast(context, NOTIFICATION_JOB_ID, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /** Re-arms everything, e.g. after the device has booted. */
    public static void restore(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR,
                alarmIntent(context));

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(NOTIFICATION_JOB_ID, new ComponentName(context, JobSchedulerService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
        scheduler.schedule(new JobInfo.Builder(WIDGET_JOB_ID, new ComponentName(context, BootJobServer.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(AlarmManager.INTERVAL_HALF_HOUR)
                .build());
    }

    /** Stops the notification's alarm and job; the widgets keep their refresh. */
    public static void cancel(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context));
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(NOTIFICATION_JOB_ID);
    }
}
