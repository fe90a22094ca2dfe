/*
 * Schedules and shows filter-replacement reminders with AlarmManager. postFilterAlarm, run at boot
 * or on demand, enables this receiver, sets a repeating alarm every 15 minutes and sends one
 * REPEATING check at once. Each repeating check decides from the stored replacement time whether a
 * reminder is due; if so, it notifies and schedules a one-time alarm. Each one-time alarm notifies
 * again and reschedules itself for a week later at 13:00. cancelAlarms clears both alarms through
 * the same request codes (1 for repeating, 2 for one-time) and disables the receiver.
 */
package com.galrilor.airindex

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.text.format.DateUtils
import ads.NotificationHelper
import app.db.AirDatabase
import app.db.ReminderPrefs
import app.util2.Log2
import java.util.Calendar
import java.util.GregorianCalendar
import kotlin.jvm.JvmStatic

/**
 * 滤网提醒的广播接收器：开机后设置循环定时，并在需要时显示提醒通知
 */
class FennoBexFilterReceiver : BroadcastReceiver() {

    /**
     * Actions other than these three are ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        when {
            Intent.ACTION_BOOT_COMPLETED == action -> {
                postFilterAlarm(context)
            }
            "FennoBex.Filter.ONETIME" == action -> {
                handleOneTimeFilter(context)
            }
            "FennoBex.Filter.REPEATING" == action -> {
                handleRepeatingFilter(context)
            }
        }
    }

    private fun handleRepeatingFilter(context: Context) {
        Log2.logWarning("FennoBexFilterWorker", "onReceive - ACTION_REPEATING")
        val remindPrefs = ReminderPrefs(context)
        val lastFilterReplacedTime = remindPrefs.getLastFilterReplacedTime()
        // 0 means no replacement time is stored; in that case the notification is shown without
        // consulting shouldRemind.
        if(lastFilterReplacedTime == 0L) {
            displayNotification(context, remindPrefs)
            // 设置单次提醒的时间
            enqueueOneTimeAlarm(context)
        }
        // 检查是否已到一周后的13:00
        else {
            val today = GregorianCalendar.getInstance()
            val todayTime = today.timeInMillis

            val lastReplaced = GregorianCalendar.getInstance()
            // The due time is the replacement date plus seven days, at 13:00:00. Example: replaced
            // Monday 15:00 gives a due time of next Monday 13:00, two hours short of a full week.
            // Milliseconds are left as they are.
            lastReplaced.timeInMillis = lastFilterReplacedTime + DateUtils.WEEK_IN_MILLIS
            lastReplaced[Calendar.HOUR_OF_DAY] = 13
            lastReplaced[Calendar.MINUTE] = 0
            lastReplaced[Calendar.SECOND] = 0

            // Both differences are measured from the replacement time, so the test reduces to now
            // being at or after the due time. Each 15-minute tick past that point resets the
            // one-time alarm, because it reuses the same PendingIntent.
            val refDiff = todayTime - lastFilterReplacedTime
            val dueDiff = lastReplaced.timeInMillis - lastFilterReplacedTime
            if(refDiff >= dueDiff) {
                // 显示notifiction
                if(remindPrefs.shouldRemind()) displayNotification(context, remindPrefs)
                // 设置单次提醒的时间
                enqueueOneTimeAlarm(context)
            }
        }
    }

    private fun handleOneTimeFilter(context: Context) {
        Log2.logWarning("FennoBexFilterWorker", "onReceive - ACTION_ONETIME")
        val remindPrefs = ReminderPrefs(context)
        // 显示notifiction
        if(remindPrefs.shouldRemind()) displayNotification(context, remindPrefs)
        // 设置单次提醒的时间
        enqueueOneTimeAlarm(context)
    }

    private fun displayNotification(context: Context,
                                    remindPrefs: ReminderPrefs) {
        Log2.logWarning("FennoBexFilterWorker", "displayNotification")
        // 得分
        val score = remindPrefs.getScore()
        // 得分小于315，不显示通知
        if(score < 315) return
        // 得分大于等于315，显示通知

        var msgId = R.string.FennoBex_FilterNotificationReplaceSoon
        // Example: a score of 330 gives the "replace soon" text, and 360 gives "replace now".
        if(score >= 350) msgId = R.string.FennoBex_FilterNotificationReplaceNow

        val db = AirDatabase.getInstance(context)
        // With no stored device, the method returns before the last-notify time is updated.
        val philipsDevice = db.type3Device ?: return
        // 发通知
        NotificationHelper.showFennoBexNotification(context, philipsDevice.deviceId, msgId)
        // 更新本地的timestamp
        remindPrefs.setLastNotifyTime(System.currentTimeMillis())
    }

    private fun enqueueOneTimeAlarm(context: Context) {
        Log2.logWarning("FennoBexFilterWorker", "enqueueOnetimeWork")
        // One week from now, at 13:00
        val today = GregorianCalendar.getInstance()
        // Adds a week, then moves the clock to 13:00:00 on that date. Example: Wednesday 18:00
        // becomes the next Wednesday at 13:00.
        today.timeInMillis = today.timeInMillis + DateUtils.WEEK_IN_MILLIS
        today[Calendar.HOUR_OF_DAY] = 13
        today[Calendar.MINUTE] = 0
        today[Calendar.SECOND] = 0
        val nextAlarmAt = today.timeInMillis

        // 设置单次提醒
        val iOne = Intent(context, FennoBexFilterReceiver::class.java)
        iOne.action = "FennoBex.Filter.ONETIME"
        // Request code 2 and this action must match cancelAlarms so the cancel finds this alarm.
        val pOne = PendingIntent.getBroadcast(context, 2, iOne, PendingIntent.FLAG_IMMUTABLE)

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        when {
            // setExactAndAllowWhileIdle still fires during Doze; below M, setExact or plain set
            // give the exact time on their SDK levels.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarmAt, pOne)
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT -> {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextAlarmAt, pOne)
            }
            else -> {
                alarmManager[AlarmManager.RTC_WAKEUP, nextAlarmAt] = pOne
            }
        }
    }

    companion object {

        @JvmStatic
        fun cancelAlarms(context: Context) {
            // A PendingIntent is matched by component, action and request code, so these rebuilt
            // intents find the alarms set earlier.
            try {
                val iep = Intent(context, FennoBexFilterReceiver::class.java)
                iep.action = "FennoBex.Filter.REPEATING"
                val iOne = Intent(context, FennoBexFilterReceiver::class.java)
                iOne.action = "FennoBex.Filter.ONETIME"

                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val pOne = PendingIntent.getBroadcast(context, 2, iOne, PendingIntent.FLAG_IMMUTABLE)
                alarmManager.cancel(pOne)
                val pep = PendingIntent.getBroadcast(context, 1, iep, PendingIntent.FLAG_IMMUTABLE)
                alarmManager.cancel(pep)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val cmpName = ComponentName(context, FennoBexFilterReceiver::class.java)
            val cm = context.packageManager
            // Disabling the receiver stops the boot broadcast from reaching it, so nothing is
            // rescheduled until postFilterAlarm enables it again.
            if (cm.getComponentEnabledSetting(cmpName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                return
            }
            cm.setComponentEnabledSetting(cmpName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        }

        fun postFilterAlarm(context: Context) {
            Log2.logWarning("FennoBexFilterWorker", "postFilterAlarm")
            val componentName = ComponentName(context, FennoBexFilterReceiver::class.java)
            val packageManager = context.packageManager
            // Re-enables the receiver after a cancelAlarms, so it can receive the alarms set
            // below.
            if (packageManager.getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
            }

            // 设置循环定时，每15分钟执行一次
            val iep = Intent(context, FennoBexFilterReceiver::class.java)
            iep.action = "FennoBex.Filter.REPEATING"
            val pep = PendingIntent.getBroadcast(context, 1, iep, PendingIntent.FLAG_IMMUTABLE)

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // Fires 15 mins from now, and every 15 mins following
            val FIFTEEN_MINUTES_MILLIS = 15 * DateUtils.MINUTE_IN_MILLIS
            val startAt = FIFTEEN_MINUTES_MILLIS + SystemClock.elapsedRealtime()
            // ELAPSED_REALTIME ignores wall-clock changes, but the alarm does not survive a
            // reboot, which is why the boot broadcast calls this method again.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, startAt, FIFTEEN_MINUTES_MILLIS, pep)

            // 设置完循环提醒之后，立刻触发一次检查
            val iOne = Intent(context, FennoBexFilterReceiver::class.java)
            iOne.action = "FennoBex.Filter.REPEATING"
            // Runs handleRepeatingFilter right away instead of waiting 15 minutes for the first
            // tick.
            context.sendBroadcast(iOne)
        }
    }
}
