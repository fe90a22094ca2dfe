package com.galrilor.airindex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import app.db.Preferences;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.activity.FISettingActivity;
import com.galrilor.airindex.activity.OngoingNotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private static Activity openSettings() {
        Activity host = Starts.host();
        FISettingActivity.Companion.start(host);
        return Starts.next(host, FISettingActivity.class).get();
    }

    private static Activity openOngoingNotification(Activity settings) {
        settings.findViewById(R.id.setting_ongoing_notification_id).performClick();
        return Starts.next(settings, OngoingNotificationActivity.class).get();
    }

    @Test
    public void autoRefreshIsSavedAndDevicesOpen() {
        Activity screen = openSettings();
        SwitchCompat autoRefresh = screen.findViewById(R.id.setting_autoRefresh_id);
        boolean on = !autoRefresh.isChecked();
        autoRefresh.setChecked(on);
        assertEquals(on, Preferences.getInstance().isAutoRefresh());

        screen.findViewById(R.id.setting_device_connection_id).performClick();
        Starts.next(screen, DevicesEditActivity.class);
    }

    @Test
    public void ongoingNotificationPlaceIsSavedAndCleared() {
        Activity settings = openSettings();
        Activity screen = openOngoingNotification(settings);
        ((SwitchCompat) screen.findViewById(R.id.notificationSetting_switch_id)).setChecked(true);
        shadowOf(screen).clickMenuItem(R.id.menu_done_id);
        assertEquals("CurrentCity", Preferences.getInstance().getOngoingPlace());
        assertTrue(screen.isFinishing());

        screen = openOngoingNotification(settings);
        ListView places = screen.findViewById(R.id.notification_widget_setting_places);
        assertEquals(0, places.getCheckedItemPosition());
        ((SwitchCompat) screen.findViewById(R.id.notificationSetting_switch_id)).setChecked(false);
        shadowOf(screen).clickMenuItem(R.id.menu_done_id);
        assertNull(Preferences.getInstance().getOngoingPlace());
    }
}
