package com.galrilor.airindex.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.quicksettings.TileService;

import com.galrilor.airindex.AIWearService;
import com.galrilor.airindex.QuickSettingService;
import com.galrilor.airindex.TrackerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmallServicesTest {

    /** The system binds the tile and taps it: the tile does nothing, its state stays and nothing starts. */
    @Test
    public void tapOnTheTileChangesNothing() {
        QuickSettingService tile = Robolectric.buildService(QuickSettingService.class,
                new Intent(TileService.ACTION_QS_TILE)).create().get();
        tile.onTileAdded();
        tile.onStartListening();
        int state = tile.getQsTile().getState();
        tile.onClick();
        tile.onStopListening();
        assertEquals(state, tile.getQsTile().getState());
        Application app = RuntimeEnvironment.getApplication();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The wear service offers no binding. */
    @Test
    public void wearServiceOffersNoBinding() {
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), AIWearService.class);
        assertNull(Robolectric.buildService(AIWearService.class, bind).create().get().onBind(bind));
    }

    /** A tracked action goes to the tracker service, which counts it on the device. */
    @Test
    public void trackedActionIsCounted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TrackerService.trackSettings(app);
        Robolectric.buildService(TrackerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        SharedPreferences behaviours = app.getSharedPreferences("behaviours", Context.MODE_PRIVATE);
        for (int i = 0; i < 50 && behaviours.getInt("phv_settings", 0) == 0; i++) Thread.sleep(100);
        assertEquals(1, behaviours.getInt("phv_settings", 0));
    }
}
