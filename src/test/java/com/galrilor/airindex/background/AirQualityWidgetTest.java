package com.galrilor.airindex.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.galrilor.airindex.AirQualityWidget1x1;
import com.galrilor.airindex.AirQualityWidget2x1;
import com.galrilor.airindex.AirQualityWidget2x2;
import com.galrilor.airindex.AirQualityWidget4x2;
import com.galrilor.airindex.AllergyWidget2x2;
import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.AppWidgetConfigureActivity;
import com.galrilor.airindex.activity.AppWidgetSettingActivity;
import com.galrilor.airindex.appwidget.AirQualityWidgetService;
import com.galrilor.airindex.bean.DataBean;
import com.galrilor.airindex.bean.PlaceBean;

import android.location.Location;
import android.widget.EditText;

import app.ads.AirWidgetSettings;
import app.db.AirDatabase;
import backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AirQualityWidgetTest {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start(new File("stubs/backend/data.json"));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** A placed widget set up with a saved place shows that place's reading from the backend. */
    @Test
    public void placedWidgetShowsTheChosenPlace() {
        Widgets widgets = new Widgets();
        PlaceBean london = new PlaceBean();
        london.placeId = "london";
        london.name = "London";
        AirDatabase.getInstance(widgets.app).upsertPlace(london);
        int id = widgets.place(AirQualityWidget2x1.class, R.layout.app_widget_hint);

        // the launcher opens the widget's configure screen; the place is picked, then Next, Next, Done
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        AppWidgetSettingActivity activity = Robolectric.buildActivity(AppWidgetSettingActivity.class, configure)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.appwidget_setting_list);
        for (int i = 0; i < list.getCount(); i++) {
            if ("london".equals(((DataBean) list.getItemAtPosition(i)).value)) shadowOf(list).performItemClick(i);
        }
        for (int page = 0; page < 3; page++) shadowOf(activity).clickMenuItem(R.id.menu_next_id);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        widgets.runUpdateService();
        assertEquals("London", widgets.text(id, R.id.appwidget_title_id));
        assertEquals("38", widgets.text(id, R.id.appwidget_value_id));
    }

    private static DataBean place(String id) {
        DataBean item = new DataBean();
        item.value = id;
        item.label = "place";
        return item;
    }

    /** The system's update broadcast, to a new instance of the widget's provider as Android makes one. */
    private static void update(Widgets widgets, Class<? extends AppWidgetProvider> provider, int id) throws Exception {
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
        provider.getDeclaredConstructor().newInstance().onReceive(widgets.app, update);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A widget that follows the location shows the permission hint while location isn't allowed. */
    @Test
    public void locationWidgetWithoutPermissionShowsTheHint() throws Exception {
        Widgets widgets = new Widgets();
        int id = widgets.place(AirQualityWidget2x2.class, R.layout.app_widget_hint);
        new AirWidgetSettings(widgets.app, id).saveWidgetConfig(id, place("CurrentCity"), null, 3);
        update(widgets, AirQualityWidget2x2.class, id);
        assertEquals(widgets.app.getString(R.string.AppWidget_NoPermission), widgets.text(id, R.id.appwidget_content_id));
        assertTrue(shadowOf(widgets.app).getNextStartedService() == null);
    }

    /** The allergy widget shows the pollen reading of its place once the app knows a location. */
    @Test
    public void allergyWidgetShowsThePollenReading() throws Exception {
        Widgets widgets = new Widgets();
        Location here = new Location("gps");
        here.setTime(System.currentTimeMillis());
        App.getInstance().setLastLocation(here);
        int id = widgets.place(AllergyWidget2x2.class, R.layout.app_widget_hint);
        new AirWidgetSettings(widgets.app, id).saveWidgetConfig(id, place("london"), "allergy", 1);
        shadowOf(widgets.app).clearStartedServices();
        update(widgets, AllergyWidget2x2.class, id);
        widgets.runUpdateService();
        assertEquals("London", widgets.text(id, R.id.appwidget_title_id));
        assertEquals("3.1", widgets.text(id, R.id.appwidget_value_id));
    }

    /** The configure screen stores the typed place id as the widget's place and redraws the 4x2 widget. */
    @Test
    public void configureScreenSetsThePlaceOfTheWidget() {
        Widgets widgets = new Widgets();
        int id = widgets.place(AirQualityWidget4x2.class, R.layout.app_widget_hint);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        AppWidgetConfigureActivity activity = Robolectric.buildActivity(AppWidgetConfigureActivity.class, configure)
                .setup().get();
        ((EditText) activity.findViewById(R.id.appwidget_text)).setText("shanghai");
        activity.findViewById(R.id.add_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        widgets.runUpdateService();
        assertEquals("Shanghai", widgets.text(id, R.id.appwidget_title_id));
        assertEquals("74", widgets.text(id, R.id.appwidget_value_id));
    }

    @Test
    public void settingsScreenWithoutWidgetIdCancels() {
        // finish() in onCreate: Android goes on to onDestroy without starting the screen
        AppWidgetSettingActivity activity = Robolectric.buildActivity(AppWidgetSettingActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** AirQualityWidgetService finds the place and has the widget redrawn for it. */
    @Test
    public void widgetServiceUpdatesTheWidgetOfItsPlace() {
        Widgets widgets = new Widgets();
        int id = widgets.place(AirQualityWidget1x1.class, R.layout.app_widget_hint);
        AirQualityWidgetService.Companion.startWidget1X1(widgets.app, "beijing", id);
        Intent start = shadowOf(widgets.app).getNextStartedService();
        AirQualityWidgetService service = Robolectric.buildService(AirQualityWidgetService.class, start)
                .create().startCommand(0, 1).get();
        shadowOf((Looper) org.robolectric.util.ReflectionHelpers.getField(service, "looper")).idle();
        widgets.runUpdateService();
        assertEquals("152", widgets.text(id, R.id.appwidget_value_id));
        // Once the widget is redrawn the service stops itself, taking its notification down.
        assertEquals(1, shadowOf(service).getStopSelfId());
        // Killed by the system, it is not restarted with the null intent its start command cannot take.
        assertEquals(android.app.Service.START_NOT_STICKY, service.onStartCommand(start, 0, 2));
    }
}
