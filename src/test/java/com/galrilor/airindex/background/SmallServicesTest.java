package com.galrilor.airindex.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.service.quicksettings.TileService;

import com.galrilor.airindex.AIWearService;
import com.galrilor.airindex.QuickSettingService;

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
}
