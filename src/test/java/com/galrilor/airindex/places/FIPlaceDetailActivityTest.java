package com.galrilor.airindex.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIPlaceDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FIPlaceDetailActivityTest {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(new File("stubs/backend/data.json"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void showsThePlacesLatestReadingsFromItsId() throws Exception {
        // As MainActivity.startWithPlace and the deep links start it: the id and name only.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FIPlaceDetailActivity.class)
                .putExtra("id", "beijing").putExtra("placeName", "Beijing");
        FIPlaceDetailActivity activity = Robolectric.buildActivity(FIPlaceDetailActivity.class, intent).setup().get();

        TextView index = activity.findViewById(R.id.detail_index_id);
        Waits.until(() -> index.getText().length() > 0);
        assertEquals("Beijing", activity.<com.google.android.material.appbar.CollapsingToolbarLayout>findViewById(R.id.toolbar_layout_id).getTitle().toString());
        // The index reading heads the screen; the grid holds the others (PM2.5, PM10).
        assertEquals(2, activity.<ViewGroup>findViewById(R.id.place_detail_reading_layout_id).getChildCount());
        assertTrue(activity.findViewById(R.id.place_detail_stations_btn_id).isShown());
        // The map below shows the stations around the place.
        ViewGroup map = activity.findViewById(R.id.map_id);
        ArrayList<View> markers = new ArrayList<>();
        Waits.until(() -> {
            map.findViewsWithText(markers, "Dongcheng", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !markers.isEmpty();
        });
    }
}
