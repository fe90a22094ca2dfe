package com.galrilor.airindex.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.aatest.AdActivity;
import com.galrilor.airindex.aatest.DevFunctionActivity;
import com.galrilor.airindex.aatest.MapsActivity;
import com.galrilor.airindex.aatest.SignInActivity;
import com.galrilor.airindex.aitest.LocationActivity;
import com.galrilor.airindex.aitest.TestAppWidgetActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.velmevan.easy.joine.lib.Setting2Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ads.LocationHelper;
import app.flood.PacketFlooder;

/** The developer and test screens, each opened from its Intent as Android opens it. */
@RunWith(RobolectricTestRunner.class)
public class DevScreensTest {

    @After
    public void releaseLocation() {
        LocationHelper.getInstance().destroy();
    }

    private static ShadowLocationManager gps(boolean enabled) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        return locations;
    }

    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adScreenLogsTheFixOfTheLocateButton() {
        ShadowLocationManager locations = gps(true);
        AdActivity screen = open(AdActivity.class);
        screen.findViewById(R.id.test_location_btn).performClick();
        locations.simulateLocation(fix(39.9042, 116.4074));
        idle();

        String log = text(screen, R.id.test_location_text);
        assertTrue(log, log.startsWith("\nLocation[gps 39.904200,116.407400"));
    }

    @Test
    public void locationScreenShowsTheFix() {
        ShadowLocationManager locations = gps(true);
        LocationActivity screen = open(LocationActivity.class);
        locations.simulateLocation(fix(22.3193, 114.1694));
        idle();
        TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString(), text.getText().toString().contains("22.319300,114.169400"));
    }

    @Test
    public void locationScreenSaysLocatingFailedWithoutAFix() {
        // No provider and no last fix: after the helper's 10 s wait the screen says locating failed.
        gps(false);
        LocationActivity screen = open(LocationActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("this is LocationActivity\n定位失败", text.getText().toString());
    }

    @Test
    public void devFunctionsReadingPadsTheScheduleTable() {
        DevFunctionActivity screen = open(DevFunctionActivity.class);
        View table = screen.findViewById(R.id.dev_function_schedule_table);
        screen.findViewById(R.id.dev_function_reading).performClick();
        assertEquals(36, table.getPaddingStart());
        assertEquals(36, table.getPaddingBottom());
    }

    @Test
    public void mapsScreenCentersTheMapOnItsDefaultPlace() {
        GoogleMap map = openMapsScreensMap();
        assertEquals(39.9433099, map.getCameraPosition().target.latitude, 1e-7);
        assertEquals(116.3452351, map.getCameraPosition().target.longitude, 1e-7);
        assertEquals(14, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void mapsScreenLeavesMyLocationOffWithoutThePermission() {
        GoogleMap map = openMapsScreensMap();
        assertFalse((Boolean) org.robolectric.util.ReflectionHelpers.getField(map, "myLocationEnabled"));
    }

    /** Opens the maps screen and gives its map once it is ready. */
    private static GoogleMap openMapsScreensMap() {
        MapsActivity screen = open(MapsActivity.class);
        idle();
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) screen.findViewById(R.id.map_id)).getMapAsync(ready -> map[0] = ready);
        idle();
        return map[0];
    }

    @Test
    public void signInShowsTheAccountAndSignOutResetsTheScreen() {
        SignInActivity screen = open(SignInActivity.class);
        screen.findViewById(R.id.sign_in_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(9001, request.requestCode);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_ID, "108")
                .putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "token-108")
                .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Ada Reader"));
        assertEquals("Signed in as: Ada Reader", text(screen, R.id.status));
        assertEquals(View.GONE, screen.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sign_out_and_disconnect).getVisibility());

        screen.findViewById(R.id.sign_out_button).performClick();
        assertEquals("Signed Out", text(screen, R.id.status));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.sign_out_and_disconnect).getVisibility());
    }

    @Test
    public void aCancelledSignInKeepsTheSignedOutScreen() {
        SignInActivity screen = open(SignInActivity.class);
        screen.findViewById(R.id.sign_in_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Signed Out", text(screen, R.id.status));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sign_in_button).getVisibility());
    }

    @Test
    public void widgetPreviewShowsTheIndexInTheAppTypeface() {
        TestAppWidgetActivity screen = open(TestAppWidgetActivity.class);
        TextView index = screen.findViewById(R.id.widget_index_id);
        assertNotNull(index.getTypeface());
        assertEquals(App.getInstance().getRegularTypeface(), index.getTypeface());
    }

    @Test
    public void smartConfigSettingsSaveOnlyWhenEveryFieldIsANumber() {
        int[] before = {PacketFlooder.delayMs, PacketFlooder.pauseMs, PacketFlooder.repeatCount, PacketFlooder.passCount};
        try {
            Setting2Activity screen = open(Setting2Activity.class);
            assertEquals(String.valueOf(PacketFlooder.pauseMs), text(screen, R.id.code_interval_time));
            ((EditText) screen.findViewById(R.id.code_time)).setText("20");
            ((EditText) screen.findViewById(R.id.code_interval_time)).setText("");
            screen.findViewById(R.id.saveBtn).performClick();
            assertEquals("请检查所有设置是否正确", ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isFinishing());
            assertEquals(before[0], PacketFlooder.delayMs);

            ((EditText) screen.findViewById(R.id.code_interval_time)).setText("2000");
            ((EditText) screen.findViewById(R.id.code_times)).setText("3");
            ((EditText) screen.findViewById(R.id.code_interval_times)).setText("-1");
            screen.findViewById(R.id.saveBtn).performClick();
            assertTrue(screen.isFinishing());
            assertEquals(20, PacketFlooder.delayMs);
            assertEquals(2000, PacketFlooder.pauseMs);
            assertEquals(3, PacketFlooder.repeatCount);
            assertEquals(-1, PacketFlooder.passCount);
        } finally {
            PacketFlooder.delayMs = before[0];
            PacketFlooder.pauseMs = before[1];
            PacketFlooder.repeatCount = before[2];
            PacketFlooder.passCount = before[3];
        }
    }

    @Test
    public void smartConfigSettingsBackLeavesTheTimingAsItWas() {
        int delay = PacketFlooder.delayMs;
        Setting2Activity screen = open(Setting2Activity.class);
        ((EditText) screen.findViewById(R.id.code_time)).setText(String.valueOf(delay + 1));
        screen.findViewById(R.id.backBtn).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(delay, PacketFlooder.delayMs);
    }
}
