package com.galrilor.airindex.background;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import com.galrilor.airindex.App;
import com.galrilor.airindex.FennoBexAppWidget;
import com.galrilor.airindex.FennoBexAppWidgetService;
import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.fennobex.FennoBexLink;
import com.galrilor.airindex.philips.FennoBexManager;

import app.db.AirDatabase;
import fennobex.StandInFennoBex;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FennoBexWidgetTest {
    private final Widgets widgets = new Widgets();

    @After
    public void releaseManagerAndPurifier() {
        FennoBexManager.getInstance(App.getInstance()).disconnect();
        FennoBexManager.getInstance(App.getInstance()).release();
        // the database outlives the test: later tests open the home screen without this purifier
        AirDatabase.getInstance(widgets.app).deleteDevice("00:11:22:33:44:55");
    }

    private void runStartedService() {
        Intent start = shadowOf(widgets.app).getNextStartedService();
        Robolectric.buildService(FennoBexAppWidgetService.class, start).create().startCommand(0, 1);
    }

    /** The placed purifier widget gets its buttons; "connect" opens the app through its receiver. */
    @Test
    public void placedWidgetOpensTheAppFromItsButton() {
        int id = widgets.place(FennoBexAppWidget.class, R.layout.app_widget_hint);
        runStartedService();
        widgets.manager.getViewFor(id).findViewById(R.id.appwidget_fennobex_connect).performClick();
        Intent open = shadowOf(widgets.app).getBroadcastIntents().get(0);
        assertEquals("com.galrilor.airindex.APPWIDGET_OPEN", open.getAction());
        assertEquals(id, open.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    /** Restarted by the system after its process died, the service gets no intent and keeps running. */
    @Test
    public void restartedServiceWithoutIntentKeepsRunning() {
        FennoBexAppWidgetService service = Robolectric.buildService(FennoBexAppWidgetService.class).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
    }

    /** Connected to the saved purifier, the speed action switches it from speed 5 to 4. */
    @Test
    public void speedActionTogglesThePurifiersSpeed() throws Exception {
        DeviceBean device = new DeviceBean();
        device.deviceId = "00:11:22:33:44:55";
        device.name = "FennoBex 9101";
        device.type = 3;
        device.modelNumber = "FennoBex9101";
        AirDatabase.getInstance(widgets.app).saveDevice(device);
        FennoBexLink link = new FennoBexLink(new StandInFennoBex(new JSONObject(
                "{\"model\":6,\"pm25\":42,\"speed\":5,\"filterHours\":175}")));
        // one running service gets both starts
        ServiceController<FennoBexAppWidgetService> service = Robolectric.buildService(FennoBexAppWidgetService.class,
                new Intent(widgets.app, FennoBexAppWidgetService.class).setAction("FennoBexConnect"))
                .create().startCommand(0, 1);
        link.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        service.withIntent(new Intent(widgets.app, FennoBexAppWidgetService.class).setAction("FennoBexSpeed"))
                .startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, link.device.getSpeed());
    }
}
