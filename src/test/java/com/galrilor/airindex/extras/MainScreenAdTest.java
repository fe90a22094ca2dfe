package com.galrilor.airindex.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.galrilor.airindex.App;
import com.galrilor.airindex.MainActivity;
import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.AccountBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import app.api.BravoTiaApiClient;
import app.util2.ViewUtils;
import backend.BackendServer;

/** The main screen's ad place, filled by the ad stand-in when the app configuration asks for "admob" ads. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenAdTest {

    /** Lets the home load of the main screen finish (its tasks run one after another) and returns the ad place. */
    private static FrameLayout afterHomeLoad(ActivityController<MainActivity> controller) throws Exception {
        CountDownLatch queued = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        Waits.until(() -> queued.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get().findViewById(R.id.main_ad_layout);
    }

    @Test
    public void homePaneShowsTheBannerUntilTheAccountIsPaid() throws Exception {
        File data = File.createTempFile("data", ".json");
        data.deleteOnExit();
        String json = new String(Files.readAllBytes(new File("stubs/backend/data.json").toPath()), StandardCharsets.UTF_8);
        Files.write(data.toPath(), json.replace("\"ads\": {\"type\": \"none\"}", "\"ads\": {\"type\": \"admob\"}")
                .getBytes(StandardCharsets.UTF_8));
        BackendServer backend = BackendServer.start(data);
        App app = App.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BravoTiaApiClient client = BravoTiaApiClient.getInstance(app);
        // A signed-in account that never paid keeps the banner.
        AccountBean account = client.emailLogin("reader@example.com", "clean-air");
        app.setIndexConfig(account);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        try {
            FrameLayout adPlace = afterHomeLoad(controller);
            assertFalse(app.isNotifyEnabled());
            assertEquals(View.VISIBLE, adPlace.getVisibility());
            assertTrue(adPlace.getChildAt(0) instanceof com.google.android.gms.ads.AdView);

            // Paid until a year from now: the next home load leaves the ad place empty.
            Date now = new Date();
            account.updateProfile("playstore", ViewUtils.formatDate(now, 0),
                    ViewUtils.formatDate(new Date(now.getTime() + 366L * 24 * 3600 * 1000), 0));
            assertTrue(client.uploadConfig(account).isSuccess());
            adPlace = afterHomeLoad(controller.recreate());
            assertTrue(app.isNotifyEnabled());
            assertEquals(0, adPlace.getChildCount());
        } finally {
            controller.pause().stop().destroy();
            backend.stop();
        }
    }
}
