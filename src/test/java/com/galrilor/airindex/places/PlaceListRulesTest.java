package com.galrilor.airindex.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIPlacesActivity;
import com.galrilor.airindex.activity.FIPlacesEditActivity;
import com.galrilor.airindex.bean.AirReading;
import com.galrilor.airindex.bean.PlaceBean;
import com.galrilor.airindex.widget.recycler.SlideRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import app.api.MapResponse;
import app.db.AirDatabase;
import backend.BackendServer;
import mapdata.MapPoint;

/** The rules and error paths the place lists and the map rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaceListRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetSavedPlaces() {
        AirDatabase database = AirDatabase.getInstance(app);
        for (PlaceBean saved : database.getPlaces()) database.deletePlace(saved.placeId);
    }

    private Activity startPlaces() {
        return Robolectric.buildActivity(FIPlacesActivity.class, new Intent(app, FIPlacesActivity.class)).setup().get();
    }

    private static void assertHint(Activity activity, int text) throws InterruptedException {
        TextView hint = activity.findViewById(R.id.places_hintView_id);
        Screens.until(hint::isShown);
        assertEquals(activity.getString(text), hint.getText().toString());
    }

    @Test
    public void aFailedLoadSaysSo() throws Exception {
        // No backend: the request fails.
        assertHint(startPlaces(), R.string.network_obtain_data_fail);
    }

    @Test
    public void searchListsMatchesByNameOrSaysThereAreNone() throws Exception {
        BackendServer backend = BackendServer.start(new File("stubs/backend/data.json"));
        try {
            Activity activity = startPlaces();
            Screens.placeRow(activity, R.id.places_recyclerView_id, "Beijing");
            SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().getItem(0).getActionView();

            search.setQuery("westmin", true);
            Screens.placeRow(activity, R.id.places_recyclerView_id, "Westminster");

            search.setQuery("atlantis", true);
            assertHint(activity, R.string.modify_places_no_results);
        } finally {
            backend.stop();
        }
    }

    @Test
    public void movingAPlaceSwapsItWithTheTargetInTheSavedOrder() {
        AirDatabase database = AirDatabase.getInstance(app);
        for (String id : new String[]{"a", "b", "c"}) {
            PlaceBean place = new PlaceBean();
            place.placeId = id;
            place.name = id;
            database.upsertPlace(place);
        }
        Activity activity = Robolectric.buildActivity(FIPlacesEditActivity.class,
                new Intent(app, FIPlacesEditActivity.class)).setup().get();

        ((SlideRecyclerView.TouchEventCallback) activity).onItemMove(0, 2);

        ArrayList<PlaceBean> saved = database.getPlaces();
        assertEquals("c", saved.get(0).placeId);
        assertEquals("b", saved.get(1).placeId);
        assertEquals("a", saved.get(2).placeId);
    }

    @Test
    public void mapPointsAreGroupedByReadingKindAndTheKindsSortedByName() throws Exception {
        MapResponse response = new MapResponse();
        response.parse("{\"map\": ["
                + "{\"place\": {\"place_id\": \"p1\", \"name\": \"One\", \"lat\": 1, \"lon\": 2}, \"map_point_mode\": \"tiny\","
                + " \"latest\": {\"readings\": [{\"kind\": \"pm25\", \"type\": \"pollutant\", \"name\": \"PM2.5\", \"value\": \"12\", \"color\": \"#00ff00\"},"
                + " {\"kind\": \"aqi_us\", \"type\": \"index\", \"name\": \"AQI\", \"value\": \"40\", \"color\": \"#00ff00\"}]}},"
                + "{\"place\": {\"place_id\": \"p2\", \"name\": \"Two\", \"lat\": 3, \"lon\": 4},"
                + " \"latest\": {\"readings\": [{\"kind\": \"pm25\", \"type\": \"pollutant\", \"name\": \"PM2.5\", \"value\": \"80\", \"color\": \"#ff0000\"}]}},"
                + "{\"place\": {\"place_id\": \"p3\", \"name\": \"Three\"}, \"latest\": {}}]}");

        assertTrue(response.isSuccess());
        ArrayList<AirReading> kinds = response.kinds;
        assertEquals(2, kinds.size());
        assertEquals("aqi_us", kinds.get(0).kind);
        assertEquals("pm25", kinds.get(1).kind);
        ArrayList<MapPoint> pm25 = response.readingsByKind.get("pm25");
        assertEquals(2, pm25.size());
        assertEquals("p1", pm25.get(0).id);
        assertEquals("tiny", pm25.get(0).mode);
        assertEquals("80", pm25.get(1).value);
        assertEquals(0xffff0000, pm25.get(1).color);
    }

    @Test
    public void aMapPlaceWithoutLatestDataIsSkipped() throws Exception {
        MapResponse response = new MapResponse();
        response.parse("{\"map\": [{\"place\": {\"place_id\": \"p1\", \"name\": \"One\"}},"
                + "{\"place\": {\"place_id\": \"p2\", \"name\": \"Two\"}, \"latest\": {\"readings\": [{\"kind\": \"pm25\", \"name\": \"PM2.5\"}]}}]}");

        assertTrue(response.isSuccess());
        assertEquals("p2", response.readingsByKind.get("pm25").get(0).id);
    }
}
