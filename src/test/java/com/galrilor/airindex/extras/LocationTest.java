package com.galrilor.airindex.extras;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import ads.LocationHelper;

/** The location request the home page makes: one fix from the device's provider. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Test
    public void aFixFromTheProviderReachesTheCallback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Location[] got = new Location[1];
        LocationHelper helper = LocationHelper.getInstance();
        helper.addCallback(location -> got[0] = location);
        helper.requestLocation(app);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9042);
        fix.setLongitude(116.4074);
        fix.setTime(System.currentTimeMillis());
        locations.simulateLocation(fix);
        Waits.until(() -> got[0] != null);
        assertEquals(39.9042, got[0].getLatitude(), 1e-6);
        helper.destroy();
    }
}
