package com.galrilor.airindex.fennobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FennoBexDetailsActivity;
import com.galrilor.airindex.activity.FennoBexScheduleActivity;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.philips.FennoBexManager;
import com.galrilor.airindex.widget.PickerView;

import java.time.Duration;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.db.AirDatabase;
import fennobex.StandInFennoBex;

/** The purifier's details screen, opened for a saved device as MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class FennoBexDetailsTest {
    private FennoBexLink link;

    @Before
    public void savePurifier() throws Exception {
        DeviceBean device = new DeviceBean();
        device.deviceId = "00:11:22:33:44:55";
        device.name = "FennoBex 9101";
        device.type = 3;
        device.modelNumber = "FennoBex9101";
        AirDatabase.getInstance(RuntimeEnvironment.getApplication()).saveDevice(device);
        link = new FennoBexLink(new StandInFennoBex(new JSONObject(
                "{\"model\":6,\"pm25\":42,\"pm1\":30,\"pm10\":55,\"level\":0,\"speed\":5,\"filterHours\":175}")));
    }

    @After
    public void releaseManager() {
        FennoBexManager.getInstance(App.getInstance()).disconnect();
        FennoBexManager.getInstance(App.getInstance()).release();
    }

    /** The screen as MainActivity starts it, the purifier in range. */
    private ActivityController<FennoBexDetailsActivity> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FennoBexDetailsActivity.class);
        intent.putExtra("deviceId", "00:11:22:33:44:55");
        ActivityController<FennoBexDetailsActivity> controller =
                Robolectric.buildActivity(FennoBexDetailsActivity.class, intent).setup();
        link.advertise();
        idle();
        return controller;
    }

    private FennoBexDetailsActivity open() {
        return start().get();
    }

    private static String text(FennoBexDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void connectsAndShowsReadingSpeedAndFilter() {
        FennoBexDetailsActivity activity = open();
        assertEquals("", text(activity, R.id.fennobex_details_status_id));
        assertEquals("42", text(activity, R.id.fennobex_reading_value_id));
        assertEquals("Moderate", text(activity, R.id.fennobex_reading_level_id));
        assertEquals("Auto", text(activity, R.id.fennobex_speed_btn));
        assertEquals("Filter used: 50%", text(activity, R.id.fennobex_filter_id));
        // connecting sets the purifier's clock to the phone's
        Calendar now = Calendar.getInstance();
        int[] clock = link.device.getClock();
        assertEquals(now.get(Calendar.YEAR), clock[0]);
        assertEquals(now.get(Calendar.MONTH) + 1, clock[1]);
        assertEquals(now.get(Calendar.DATE), clock[2]);
        assertEquals((now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, clock[3]);
        assertEquals(now.get(Calendar.HOUR_OF_DAY), clock[4]);

        activity.findViewById(R.id.fennobex_speed_btn).performClick();
        idle();
        assertEquals(4, link.device.getSpeed());
        assertEquals("Turbo", text(activity, R.id.fennobex_speed_btn));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static FennoBexScheduleActivity openSchedule(FennoBexDetailsActivity details) {
        details.findViewById(R.id.fennobex_schedule_btn).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        FennoBexScheduleActivity schedule = Robolectric.buildActivity(FennoBexScheduleActivity.class, intent).setup().get();
        idle();
        return schedule;
    }

    @Test
    public void scheduleIsKeptByThePurifierAndReadBack() {
        FennoBexDetailsActivity details = open();
        FennoBexScheduleActivity schedule = openSchedule(details);
        SwitchCompat scheduleSwitch = schedule.findViewById(R.id.schedule_switch_id);
        assertFalse(scheduleSwitch.isChecked());

        scheduleSwitch.setChecked(true);
        // no weekday chosen: the screen says so and stays
        shadowOf(schedule).clickMenuItem(R.id.menu_done_id);
        assertEquals(schedule.getString(R.string.FennoBex_ScheduleWeekdaysAlert), ShadowToast.getTextOfLatestToast());
        assertFalse(schedule.isFinishing());

        schedule.findViewById(R.id.schedule_mondayBtn_id).performClick();
        schedule.findViewById(R.id.schedule_wednesdayBtn_id).performClick();
        ((PickerView) schedule.findViewById(R.id.schedule_hour_id)).setSelectedItemPosition(7);
        ((PickerView) schedule.findViewById(R.id.schedule_minute_id)).setSelectedItemPosition(30);
        schedule.findViewById(R.id.schedule_30minute_id).performClick();
        shadowOf(schedule).clickMenuItem(R.id.menu_done_id);
        idle();
        assertTrue(schedule.isFinishing());
        assertEquals(2, link.device.getScheduleStatus());
        assertEquals(0b1010, link.device.getScheduleDays()); // Monday bit 1, Wednesday bit 3
        assertEquals(7, link.device.getScheduleHour());
        assertEquals(30, link.device.getScheduleMinute());
        assertEquals(30, link.device.getScheduleMinutes());

        schedule = openSchedule(details);
        assertTrue(((SwitchCompat) schedule.findViewById(R.id.schedule_switch_id)).isChecked());
        assertEquals(7, ((PickerView) schedule.findViewById(R.id.schedule_hour_id)).getCurrentItemPosition());
        assertEquals(30, ((PickerView) schedule.findViewById(R.id.schedule_minute_id)).getCurrentItemPosition());
        assertTrue(((CheckedTextView) schedule.findViewById(R.id.schedule_mondayBtn_id)).isChecked());
        assertFalse(((CheckedTextView) schedule.findViewById(R.id.schedule_tuesdayBtn_id)).isChecked());
        assertTrue(((CheckedTextView) schedule.findViewById(R.id.schedule_wednesdayBtn_id)).isChecked());
        assertEquals(R.id.schedule_30minuteBtn_id,
                ((RadioGroup) schedule.findViewById(R.id.schedule_durationGroup_id)).getCheckedRadioButtonId());

        // switched off: the purifier's schedule is cleared
        ((SwitchCompat) schedule.findViewById(R.id.schedule_switch_id)).setChecked(false);
        shadowOf(schedule).clickMenuItem(R.id.menu_done_id);
        idle();
        assertEquals(0, link.device.getScheduleStatus());
        assertEquals(0, link.device.getScheduleDays());
    }

    /** Done with the schedule switched on before the purifier has sent its schedule: the screen asks for weekdays. */
    @Test
    public void scheduleDoneBeforeThePurifiersScheduleAsksForWeekdays() {
        FennoBexDetailsActivity details = open();
        link.muted = true;
        FennoBexScheduleActivity schedule = openSchedule(details);

        ((SwitchCompat) schedule.findViewById(R.id.schedule_switch_id)).setChecked(true);
        shadowOf(schedule).clickMenuItem(R.id.menu_done_id);
        assertEquals(schedule.getString(R.string.FennoBex_ScheduleWeekdaysAlert), ShadowToast.getTextOfLatestToast());
        assertFalse(schedule.isFinishing());
    }

    /** A purifier still connected is shown again at once, without a new scan. */
    @Test
    public void reopenedScreenKeepsTheConnection() {
        start().pause().stop().destroy();
        link.device.setReadings(12, 8, 20, 0);
        FennoBexDetailsActivity activity = open();
        assertEquals("12", text(activity, R.id.fennobex_reading_value_id));
        assertEquals(1, link.connections);
    }

    /** A used-up filter arms its reminder, whose first check posts the notification; switched off, no alarm is left. */
    @Test
    public void usedUpFilterPostsItsReminder() throws Exception {
        link = new FennoBexLink(new StandInFennoBex(new JSONObject(
                "{\"model\":6,\"pm25\":42,\"level\":0,\"speed\":5,\"filterHours\":340}")));
        FennoBexDetailsActivity activity = open();
        Notification posted = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(2049);
        assertEquals(activity.getString(R.string.FennoBex_FilterNotificationReplaceSoon),
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());

        shadowOf(activity).clickMenuItem(R.id.fennobex_reminder_id);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void droppedConnectionIsShown() {
        FennoBexDetailsActivity activity = open();
        link.drop();
        idle();
        assertEquals(activity.getString(R.string.FennoBex_Disconnected), text(activity, R.id.fennobex_details_status_id));
    }

    @Test
    public void bluetoothOffIsShownInsteadOfConnecting() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        FennoBexDetailsActivity activity = open();
        assertEquals(activity.getString(R.string.FennoBex_AddStatusBTDisabled), text(activity, R.id.fennobex_details_status_id));
    }

    /** A reply split over several notifications is put together again. */
    @Test
    public void splitRepliesAreJoined() {
        link.chunk = 4;
        FennoBexDetailsActivity activity = open();
        assertEquals("42", text(activity, R.id.fennobex_reading_value_id));
        assertEquals("Filter used: 50%", text(activity, R.id.fennobex_filter_id));
    }

    /** A command the purifier does not answer times out and frees the link for the next one. */
    @Test
    public void unansweredCommandTimesOut() throws InterruptedException {
        FennoBexDetailsActivity activity = open();
        link.muted = true;
        activity.findViewById(R.id.fennobex_speed_btn).performClick();
        waitReal(3500);
        assertEquals(5, link.device.getSpeed());
        assertEquals("Auto", text(activity, R.id.fennobex_speed_btn));

        link.muted = false;
        waitReal(3500);
        activity.findViewById(R.id.fennobex_speed_btn).performClick();
        idle();
        assertEquals(4, link.device.getSpeed());
        assertEquals("Turbo", text(activity, R.id.fennobex_speed_btn));
    }

    /** The Pro model reports its PM2.5 reading as its particulate value. */
    @Test
    public void proModelReportsItsPmReading() throws Exception {
        link = new FennoBexLink(new StandInFennoBex(new JSONObject(
                "{\"model\":9,\"pm25\":42,\"level\":0,\"speed\":5,\"filterHours\":175}")));
        open();
        waitReal(3500);
        assertEquals(42, FennoBexManager.getInstance(App.getInstance()).getProductHandler().getPmValue());
    }

    /** The protocol's timeouts run on wall-clock time: lets it pass while the app's looper runs. */
    private static void waitReal(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
