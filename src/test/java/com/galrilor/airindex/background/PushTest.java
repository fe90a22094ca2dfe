package com.galrilor.airindex.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galrilor.airindex.FCMService;

import app.db.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private void handToFcm(Intent message) {
        message.setAction("com.google.firebase.MESSAGING_EVENT");
        Robolectric.buildService(FCMService.class, message).create().startCommand(0, 1);
    }

    /** A message handed to Firebase reaches FCMService, which shows it; one with no payload shows nothing. */
    @Test
    public void firebaseMessagesShowTheirNotification() {
        handToFcm(new Intent().putExtra("from", "alerts").putExtra("notification.title", "Air alert")
                .putExtra("notification.body", "PM2.5 is high in Beijing"));
        handToFcm(new Intent().putExtra("from", "alerts").putExtra("title", "Pollen")
                .putExtra("alert", "Pollen is high in London"));
        handToFcm(new Intent().putExtra("from", "alerts"));

        List<Notification> shown = notifications();
        assertEquals(2, shown.size());
        String texts = "";
        for (Notification n : shown) texts += n.extras.getString(Notification.EXTRA_TEXT) + ";";
        assertTrue(texts, texts.contains("PM2.5 is high in Beijing") && texts.contains("Pollen is high in London"));
    }

    @Test
    public void newFirebaseTokenIsKept() {
        handToFcm(new Intent().putExtra("token", "fcm-token-1"));
        assertEquals("fcm-token-1", Preferences.getInstance().getFcmToken());
    }
}
