package com.galrilor.airindex.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.galrilor.airindex.MainActivity;
import com.galrilor.airindex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.BackendServer;

/** The main screen's ad place, filled by the ad stand-in when the app configuration asks for "admob" ads. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenAdTest {

    @Test
    public void homePaneShowsTheConfiguredBanner() throws Exception {
        File data = File.createTempFile("data", ".json");
        data.deleteOnExit();
        String json = new String(Files.readAllBytes(new File("stubs/backend/data.json").toPath()), StandardCharsets.UTF_8);
        Files.write(data.toPath(), json.replace("\"ads\": {\"type\": \"none\"}", "\"ads\": {\"type\": \"admob\"}")
                .getBytes(StandardCharsets.UTF_8));
        BackendServer backend = BackendServer.start(data);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        try {
            FrameLayout adPlace = controller.get().findViewById(R.id.main_ad_layout);
            for (int i = 0; adPlace.getChildCount() == 0; i++) {
                if (i == 200) fail("no banner");
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertEquals(View.VISIBLE, adPlace.getVisibility());
            assertTrue(adPlace.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        } finally {
            controller.pause().stop().destroy();
            backend.stop();
        }
    }
}
