package com.galrilor.airindex.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.AQIStandardActivity;
import com.galrilor.airindex.bean.StandardConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.db.AirDatabase;
import backend.BackendServer;

/**
 * The standard picker of the settings screen: the backend's standards, or the built-in ones when it fails
 * and no copy is cached.
 */
@RunWith(RobolectricTestRunner.class)
public class AQIStandardTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ListView startPicker(Activity[] activity) throws InterruptedException {
        App.getInstance().setBrandMap(null);
        activity[0] = Robolectric.buildActivity(AQIStandardActivity.class,
                new Intent(app, AQIStandardActivity.class)).setup().get();
        ListView list = activity[0].findViewById(R.id.aqiStandard_list_id);
        Screens.until(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void savesTheChosenStandardAndTellsTheScreens() throws Exception {
        BackendServer backend = BackendServer.start(new File("stubs/backend/data.json"));
        try {
            Activity[] activity = new Activity[1];
            ListView list = startPicker(activity);
            assertEquals(2, list.getCount());

            list.performItemClick(list.getChildAt(1), 1, 1);
            shadowOf(activity[0]).clickMenuItem(R.id.menu_done_id);

            assertEquals("aqi_cn", App.getInstance().getSelectedId());
            assertEquals("com.galrilor.airindex.DISPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
            assertTrue(activity[0].isFinishing());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void offersTheBuiltInStandardsWhenTheBackendFailsAndNothingIsCached() throws Exception {
        // The database object outlives a test's application, and with it an earlier test's copy.
        AirDatabase.getInstance(app).saveRequestCache(StandardConfig.storageKey, "");
        ListView list = startPicker(new Activity[1]);
        assertEquals(6, list.getCount());
    }
}
