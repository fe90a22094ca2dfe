package com.galrilor.airindex.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galrilor.airindex.AppBroadcastReceiver;
import com.galrilor.airindex.JPushEventService;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIPlaceDetailActivity;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A custom message handed to the JPush service reaches FIBroadcastReceiver and is shown. */
    @Test
    public void jpushMessageIsShown() {
        Intent message = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .putExtra(JPushInterface.EXTRA_TITLE, "Air alert")
                .putExtra(JPushInterface.EXTRA_MESSAGE, "PM2.5 is high in Beijing");
        Robolectric.buildService(JPushEventService.class, message).create().startCommand(0, 1);
        idle();
        assertEquals(1, notifications().size());
        assertEquals("PM2.5 is high in Beijing", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    /** A raw push goes through the proxy receiver; a missing title becomes the app's name, bad JSON shows nothing. */
    @Test
    public void proxiedPushIsShownUnderTheAppName() {
        app.sendBroadcast(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE")
                .putExtra("message", "not json").putExtra("msg_id", "1"));
        idle();
        assertTrue(notifications().isEmpty());

        app.sendBroadcast(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE")
                .putExtra("message", "{\"m_content\":{\"n_title\":\"\",\"n_content\":\"Pollen is high\",\"n_extras\":\"{}\"}}")
                .putExtra("msg_id", "2"));
        idle();
        Notification shown = notifications().get(0);
        assertEquals(app.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pollen is high", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    /** Opening a place notification on a large screen shows the place's details. */
    @Test
    @Config(qualifiers = "large")
    public void openedPlaceNotificationShowsThePlace() {
        Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"id_type\":\"place_id\",\"id\":\"london\",\"name\":\"London\"}");
        Robolectric.buildService(JPushEventService.class, opened).create().startCommand(0, 1);
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FIPlaceDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("london", started.getStringExtra("id"));
    }

    /** AppBroadcastReceiver takes the widget's open action too: without the main screen it opens the app on the place. */
    @Test
    public void appReceiverOpensTheWidgetsPlaceThroughTheMainScreen() {
        Intent open = new Intent(app, AppBroadcastReceiver.class).setAction("com.galrilor.airindex.APPWIDGET_OPEN")
                .putExtra("TYPE", "place_id").putExtra("ID", "london").putExtra("NAME", "London");
        app.sendBroadcast(open);
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("london", started.getStringExtra("id"));
        assertEquals("place_id", started.getStringExtra("type"));
    }
}
