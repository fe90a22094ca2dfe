package com.galrilor.airindex.places;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.AQIMapActivity;
import com.galrilor.airindex.activity.AirMapActivity;
import com.galrilor.airindex.activity.FIPlaceDetailActivity;
import com.galrilor.airindex.activity.LocationChooseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map screens; the map itself is the AMap stand-in (the host has no Google Play services). */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest extends WithBackend {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fullScreenMapShowsTheStationsInViewAndOpensATappedOne() throws Exception {
        // As DeepLinkHandler starts it: centre and zoom level.
        AQIMapActivity activity = Robolectric.buildActivity(AQIMapActivity.class, new Intent(app, AQIMapActivity.class)
                .putExtra("lat", 39.93).putExtra("lon", 116.38).putExtra("level", 11f)).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_option_btn_id).getVisibility());

        ViewGroup map = activity.findViewById(R.id.map_id);
        Screens.find(map, "Dongcheng", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        Screens.find(map, "Dongcheng", View.FIND_VIEWS_WITH_TEXT).performClick();

        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(FIPlaceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("beijing-dongcheng", detail.getStringExtra("id"));
        assertEquals("Dongcheng", detail.getStringExtra("placeName"));
    }

    @Test
    public void mapOpensItsFullScreenVersionAtItsCentre() throws Exception {
        Activity activity = Robolectric.buildActivity(AirMapActivity.class, new Intent(app, AirMapActivity.class)
                .putExtra("LAT", 51.5).putExtra("LON", -0.13).putExtra("LEVEL", 11f)).setup().get();
        Screens.find(activity.findViewById(R.id.map_id), "Westminster", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

        activity.findViewById(R.id.map_fullscreen_btn_id).performClick();

        Intent fullScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(AQIMapActivity.class.getName(), fullScreen.getComponent().getClassName());
        assertEquals(51.5, fullScreen.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(-0.13, fullScreen.getDoubleExtra("lon", 0), 1e-9);
    }

    @Test
    public void locationChoiceReturnsTheMapCentre() throws Exception {
        Location last = new Location("network");
        last.setLatitude(31.23);
        last.setLongitude(121.47);
        App.getInstance().setLastLocation(last);
        // The device settings screens start it for a result with no extras.
        Activity activity = Robolectric.buildActivity(LocationChooseActivity.class,
                new Intent(app, LocationChooseActivity.class)).setup().get();

        shadowOf(activity).clickMenuItem(R.id.menu_done_id);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(31.23, result.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(121.47, result.getDoubleExtra("lon", 0), 1e-9);
        // and the screen outlives a rotation
        Robolectric.buildActivity(LocationChooseActivity.class, new Intent(app, LocationChooseActivity.class)).setup().recreate();
    }

    @Test
    public void locationChoiceOnTheGoogleMapOutlivesARotation() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        Location last = new Location("network");
        last.setLatitude(48.86);
        last.setLongitude(2.35);
        App.getInstance().setLastLocation(last);
        Activity activity = Robolectric.buildActivity(LocationChooseActivity.class,
                new Intent(app, LocationChooseActivity.class)).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(activity).clickMenuItem(R.id.menu_done_id);
        assertEquals(48.86, shadowOf(activity).getResultIntent().getDoubleExtra("lat", 0), 1e-9);
    }
}
