package com.galrilor.airindex.philips;

import static com.galrilor.airindex.philips.PurifierLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.PhilipsControlActivity;
import com.galrilor.airindex.activity.PhilipsPersonalizeActivity;
import com.galrilor.airindex.activity.PhilipsScheduleActivity;
import com.galrilor.airindex.activity.PhilipsSettingActivity;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.widget.PickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.ads.ApplianceDiagnostics;
import app.db.AirDatabase;
import app.cloud.CloudCallback;
import app.cloud.CloudDevice;
import app.cloud.CloudSession;
import app.philips.control.ControlContract;
import appliance.BaseAppliance;
import io.bravotia.philips.model.PersonalizeBean;
import cn.jpush.android.api.JPushInterface;
import purifier.StandInPurifier;

/** The purifier's settings screens on a cloud purifier of the stand-in purifier. */
@RunWith(RobolectricTestRunner.class)
public class PurifierSettingsScreensTest {
    private StandInPurifier purifier;
    private BaseAppliance appliance;
    private CloudDevice cloudDevice;

    @Before
    public void setUp() throws Exception {
        purifier = PurifierLink.start();
        Application app = RuntimeEnvironment.getApplication();
        CloudSession session = PurifierLink.signIn("user-1");
        ArrayList<CloudDevice> devices = PurifierLink.cloudDevices(session);
        cloudDevice = devices.get(0);
        appliance = PhilipsServiceManager.getInstance().getApplianceManager(app).getOrCreateDevice(cloudDevice);
    }

    @After
    public void tearDown() {
        purifier.stop();
    }

    @Test
    public void controlScreenOfTheStoredCloudPurifierOpensItsSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Stored as the purifier list stores an added cloud purifier.
        AirDatabase.getInstance(app).deleteDevice(appliance.getApplianceId());
        PhilipsServiceManager.getInstance().getApplianceManager(app).addDevice(cloudDevice);
        DeviceBean bean = AirDatabase.getInstance(app).getDevice(appliance.getApplianceId());
        assertEquals(6, bean.type);
        // Connected as the home connects it: the appliance object outlives the tests, its state comes from this purifier.
        appliance.connect();
        waitFor(() -> "P".equals(((ControlContract) appliance).getModeCodeValue()));
        // As the home card opens it (PhilipsControlActivity.startWithDevice).
        PhilipsControlActivity control = Robolectric.buildActivity(PhilipsControlActivity.class,
                new Intent(app, PhilipsControlActivity.class).putExtra("object", bean)).setup().get();
        TextView hint = control.findViewById(R.id.philips_detail_connect_id);
        assertFalse(hint.getText().toString(), hint.getText().toString().startsWith("null"));

        shadowOf(control).clickMenuItem(R.id.menu_philips_control_setting_id);
        PhilipsSettingActivity settings = Robolectric.buildActivity(PhilipsSettingActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // In auto mode the schedule and the survey are offered.
        assertTrue(settings.findViewById(R.id.philipsSetting_schedule_id).isShown());
        assertTrue(settings.findViewById(R.id.philipsSetting_personalize_id).isShown());
    }

    @Test
    public void infoRowOfTheCloudPurifiersSettingsShowsItsId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AirDatabase.getInstance(app).deleteDevice(appliance.getApplianceId());
        PhilipsServiceManager.getInstance().getApplianceManager(app).addDevice(cloudDevice);
        PhilipsSettingActivity settings = Robolectric.buildActivity(PhilipsSettingActivity.class,
                new Intent(app, PhilipsSettingActivity.class).putExtra("id", appliance.getApplianceId()).putExtra("type", 6))
                .setup().get();
        settings.findViewById(R.id.philipsSetting_info_id).performClick();
        assertEquals(appliance.getApplianceId(), shadowOf(app).getNextStartedActivity().getStringExtra("mac"));
    }

    @Test
    public void notificationSwitchShowsThePushStateAndATapIsKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        registerPushId(app);
        AirDatabase.getInstance(app).deleteDevice(appliance.getApplianceId());
        PhilipsServiceManager.getInstance().getApplianceManager(app).addDevice(cloudDevice);
        Intent intent = new Intent(app, PhilipsSettingActivity.class).putExtra("id", appliance.getApplianceId()).putExtra("type", 6);
        SwitchCompat toggle = Robolectric.buildActivity(PhilipsSettingActivity.class, intent).setup().get()
                .findViewById(R.id.philipsSetting_switch_id);
        waitFor(toggle::isShown);
        assertTrue(toggle.isChecked());

        toggle.performClick();
        waitFor(() -> !purifier.isPushOn("user-1"));
        SwitchCompat reopened = Robolectric.buildActivity(PhilipsSettingActivity.class, intent).setup().get()
                .findViewById(R.id.philipsSetting_switch_id);
        waitFor(reopened::isShown);
        assertFalse(reopened.isChecked());

        reopened.performClick();
        waitFor(() -> purifier.isPushOn("user-1"));
    }

    @Test
    public void purifierSubscribedToPushTurnsItsPushOnAndUnsubscribedTurnsItOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AirDatabase.getInstance(app).deleteDevice(appliance.getApplianceId());
        PhilipsServiceManager.getInstance().getApplianceManager(app).addDevice(cloudDevice);
        ApplianceDiagnostics device = new ApplianceDiagnostics(appliance.getApplianceId(), null);

        device.unsubscribe();
        waitFor(() -> !purifier.isPushOn("user-1"));
        device.subscribe();
        waitFor(() -> purifier.isPushOn("user-1"));
    }

    @Test
    public void scheduleAddedOnTheScheduleScreenIsStoredOnThePurifier() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhilipsScheduleActivity.class)
                .putExtra("deviceId", appliance.getApplianceId()).putExtra("type", 6);
        ActivityController<PhilipsScheduleActivity> controller =
                Robolectric.buildActivity(PhilipsScheduleActivity.class, intent).setup();
        PhilipsScheduleActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.schedule_list_recycler_id);
        waitFor(() -> list.getAdapter() != null && activity.findViewById(R.id.schedule_empty_layout_id).isShown());

        shadowOf(activity).clickMenuItem(R.id.menu_add_id);
        // The week row comes a moment after the edit page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // On at 07:30 for 1 h 30 min (nine 10-minute steps), every day.
        PickerView hour = activity.findViewById(R.id.schedule_on_hour_id);
        PickerView minute = activity.findViewById(R.id.schedule_on_minute_id);
        scroll(hour, 7);
        scroll(minute, 6);
        ((SeekBar) activity.findViewById(R.id.schedule_duration_bar)).setProgress(9);
        shadowOf(activity).clickMenuItem(R.id.menu_done_id);

        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        TextView on = list.getChildAt(0).findViewById(R.id.schedule_item_on_time_id);
        TextView off = list.getChildAt(0).findViewById(R.id.schedule_item_off_time_id);
        assertEquals("07:30", on.getText().toString());
        assertEquals("09:00", off.getText().toString());

        // Tapped and edited: only the start moves, to 19:45; the duration stays.
        View row = list.getChildAt(0);
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(10000, 10000, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(10000, 10100, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        PickerView editHour = activity.findViewById(R.id.schedule_on_hour_id);
        PickerView editMinute = activity.findViewById(R.id.schedule_on_minute_id);
        scroll(editHour, 19);
        scroll(editMinute, 9);
        shadowOf(activity).clickMenuItem(R.id.menu_done_id);
        waitFor(() -> list.isShown() && list.getChildCount() == 1 && "19:45".equals(((TextView)
                list.getChildAt(0).findViewById(R.id.schedule_item_on_time_id)).getText().toString()));
        assertEquals("21:15", ((TextView) list.getChildAt(0).findViewById(R.id.schedule_item_off_time_id))
                .getText().toString());
    }

    @Test
    public void scheduleAddedAfterTheScreenTurnsIsStoredOnThePurifier() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhilipsScheduleActivity.class)
                .putExtra("deviceId", appliance.getApplianceId()).putExtra("type", 6);
        ActivityController<PhilipsScheduleActivity> controller =
                Robolectric.buildActivity(PhilipsScheduleActivity.class, intent).setup();
        RecyclerView first = controller.get().findViewById(R.id.schedule_list_recycler_id);
        waitFor(() -> first.getAdapter() != null && controller.get().findViewById(R.id.schedule_empty_layout_id).isShown());
        shadowOf(controller.get()).clickMenuItem(R.id.menu_add_id);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // The screen turns while the new schedule is being set: the edit page stays and saves.
        controller.recreate();
        PhilipsScheduleActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ((SeekBar) activity.findViewById(R.id.schedule_duration_bar)).setProgress(9);
        shadowOf(activity).clickMenuItem(R.id.menu_done_id);

        RecyclerView list = activity.findViewById(R.id.schedule_list_recycler_id);
        waitFor(() -> list.isShown() && list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
    }

    /** Turns the wheel to the position as a user's scroll does, telling the picker's listener. */
    private static void scroll(PickerView picker, int position) {
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, picker, "setValueInternal",
                ReflectionHelpers.ClassParameter.from(int.class, position),
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
    }

    @Test
    public void answersOfThePersonalizeSurveyAreStoredForThePurifier() throws Exception {
        PhilipsPersonalizeActivity activity = openSurvey().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup readings = choices(activity, "Reading");
        readings.getChildAt(0).performClick();
        readings.getChildAt(3).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_next_id);
        shadowOf(Looper.getMainLooper()).idle();
        choices(activity, "Date").getChildAt(1).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_next_id);
        shadowOf(Looper.getMainLooper()).idle();
        choices(activity, "Room").getChildAt(2).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_next_id);

        // Submitted: the ready page follows, and the purifier's device cloud gives the answers back.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Ready") != null);
        ArrayList<PersonalizeBean> stored = new ArrayList<>();
        CloudSession.getInstance().getSurvey(appliance.getApplianceId(), new CloudSession.Callback2<PersonalizeBean>() {
            @Override
            public void onSuccess(PersonalizeBean bean) {
                stored.add(bean);
            }

            @Override
            public void onFailure(String message) {
            }
        });
        waitFor(() -> !stored.isEmpty());
        assertEquals(Arrays.asList(0, 3), stored.get(0).readingIndices);
        assertEquals(1, stored.get(0).dateIndex);
        assertEquals(2, stored.get(0).roomIndex);
    }

    @Test
    public void surveyAnsweredWhileTheScreenIsAwayShowsTheReadyPageOnReturn() throws Exception {
        ActivityController<PhilipsPersonalizeActivity> controller = openSurvey();
        PhilipsPersonalizeActivity activity = controller.get();
        chooseReadingDateAndRoom(activity);

        // Done, and the user leaves (home) before the purifier's device cloud answers.
        synchronized (purifier) {
            shadowOf(activity).clickMenuItem(R.id.menu_next_id);
            controller.pause().stop();
        }
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Ready") != null);
        controller.start().resume();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Ready").isVisible());
    }

    @Test
    public void readyPageBackFromTheBackStackShowsTheAnswersAgain() throws Exception {
        PhilipsPersonalizeActivity activity = openSurvey().get();
        chooseReadingDateAndRoom(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_next_id);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Ready") != null);
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment ready = manager.findFragmentByTag("Ready");
        String reading = ((TextView) ready.getView().findViewById(R.id.philips_pair_finish_reading)).getText().toString();

        // The page goes to the back stack (its view is destroyed) and comes back from it.
        manager.beginTransaction().detach(ready).addToBackStack(null).commit();
        manager.executePendingTransactions();
        manager.popBackStackImmediate();
        assertTrue(ready.isVisible());
        assertEquals(reading, ((TextView) ready.getView().findViewById(R.id.philips_pair_finish_reading)).getText().toString());
    }

    /** The purifier's survey as its settings open it. */
    private ActivityController<PhilipsPersonalizeActivity> openSurvey() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhilipsPersonalizeActivity.class)
                .putExtra("deviceId", appliance.getApplianceId()).putExtra("type", 6).putExtra("Setting", true);
        return Robolectric.buildActivity(PhilipsPersonalizeActivity.class, intent).setup();
    }

    /** Picks the first reading, the second date and the third room, leaving Done to the caller. */
    private static void chooseReadingDateAndRoom(PhilipsPersonalizeActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        choices(activity, "Reading").getChildAt(0).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_next_id);
        shadowOf(Looper.getMainLooper()).idle();
        choices(activity, "Date").getChildAt(1).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_next_id);
        shadowOf(Looper.getMainLooper()).idle();
        choices(activity, "Room").getChildAt(2).performClick();
    }

    /** As the app's start registers for push and the home hands the push id to the device cloud. */
    private static void registerPushId(Application app) throws Exception {
        JPushInterface.init(app);
        ArrayList<Boolean> kept = new ArrayList<>();
        CloudSession.getInstance().updatePushId("android", JPushInterface.getRegistrationID(app), new CloudCallback<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                kept.add(true);
            }
        });
        waitFor(() -> !kept.isEmpty());
    }

    private static ViewGroup choices(PhilipsPersonalizeActivity activity, String page) {
        return activity.getSupportFragmentManager().findFragmentByTag(page).getView()
                .findViewById(R.id.personalize_questionnaire_choices);
    }
}
