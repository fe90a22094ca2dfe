package com.galrilor.airindex.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galrilor.airindex.AppService;
import com.galrilor.airindex.FIService;

import app.db.Preferences;
import backend.BackendServer;
import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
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

    /** Runs the next start of an IntentService that the app asked for, to its end. */
    private void runStarted(Class<? extends android.app.IntentService> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        android.app.IntentService service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(looper).idle();
    }

    /** FIService registers the JPush id with the alerts the notification settings switched on. */
    @Test
    public void fiServiceRegistersTheJPushId() throws Exception {
        JPushInterface.init(app);
        Preferences.getInstance().setAllergyAlertEnabled(true);
        FIService.Companion.startRegistrationService(app);
        runStarted(FIService.class);
        JSONObject registration = backend.pushRegistration(JPushInterface.getRegistrationID(app));
        assertTrue(registration.getBoolean("alert_allergy"));
    }

    /** AppService prefers the Firebase token over the JPush id. */
    @Test
    public void appServiceRegistersTheFirebaseToken() throws Exception {
        JPushInterface.init(app);
        Preferences.getInstance().setFcmToken("fcm-token-2");
        AppService.LAUNCHER.startRegistrationService(app);
        runStarted(AppService.class);
        JSONObject registration = backend.pushRegistration("fcm-token-2");
        assertEquals("Android", registration.getString("device_token_type"));
        assertNull(backend.pushRegistration(JPushInterface.getRegistrationID(app)));
    }
}
