package com.galrilor.airindex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import app.db.Preferences;
import app.http.BackendRedirect;

import backend.BackendServer;

import cn.jpush.android.api.JPushInterface;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.NotificationSettingActivity;
import com.galrilor.airindex.bean.PlaceSubscription;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {
    private BackendServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
        System.clearProperty(BackendRedirect.PROPERTY);
    }

    private static Activity open() {
        Activity host = Starts.host();
        NotificationSettingActivity.NotificationSettingLauncher.start(host);
        return Starts.next(host, NotificationSettingActivity.class).get();
    }

    @Test
    public void alertsAreSavedAndRegisteredWithThePushServer() throws Exception {
        server = BackendServer.start(new File("stubs/backend/data.json"));
        JPushInterface.init(RuntimeEnvironment.getApplication());
        Activity screen = open();

        SwitchCompat pollution = screen.findViewById(R.id.notificationSetting_pollution_id);
        boolean on = !pollution.isChecked();
        pollution.setChecked(on);
        assertEquals(on, Preferences.getInstance().isPollutionAlertEnabled());

        // after the header: the current city first, then nearby
        ListView list = screen.findViewById(R.id.notificationSetting_subsList_id);
        assertEquals(screen.getString(R.string.current_city), ((PlaceSubscription) list.getItemAtPosition(1)).name);
        assertEquals(screen.getString(R.string.Dashboard_Nearby), ((PlaceSubscription) list.getItemAtPosition(2)).name);

        shadowOf(screen).clickMenuItem(R.id.menu_done_id);
        Starts.idleUntil(screen::isFinishing);
    }

    @Test
    public void failedRegistrationKeepsTheScreenOpen() throws Exception {
        System.setProperty(BackendRedirect.PROPERTY, "http://127.0.0.1:1");
        Activity screen = open();
        shadowOf(screen).clickMenuItem(R.id.menu_done_id);
        Starts.idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(screen.getString(R.string.network_connection_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }
}
