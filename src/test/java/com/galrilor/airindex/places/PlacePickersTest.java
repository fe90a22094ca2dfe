package com.galrilor.airindex.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.ComparePlaceActivity;
import com.galrilor.airindex.activity.FIPlacesActivity;
import com.galrilor.airindex.activity.FIPlacesEditActivity;
import com.galrilor.airindex.activity.PlaceSelectionActivity;
import com.galrilor.airindex.activity.RankPlacesActivity;
import com.galrilor.airindex.bean.PlaceBean;
import com.galrilor.airindex.widget.recycler.SlideRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import app.db.AirDatabase;

/** The screens that browse the place tree (root places, then each place's stations) and pick from it. */
@RunWith(RobolectricTestRunner.class)
public class PlacePickersTest extends WithBackend {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetSavedPlaces() {
        // The database object outlives a test's application, and with it the places saved before.
        AirDatabase database = AirDatabase.getInstance(app);
        for (PlaceBean saved : database.getPlaces()) database.deletePlace(saved.placeId);
    }

    private static PlaceBean place(String id, String name) {
        PlaceBean place = new PlaceBean();
        place.placeId = id;
        place.name = name;
        place.type = "locality";
        return place;
    }

    @Test
    public void placesDrillsDownToAStationAndReturnsItSaved() throws Exception {
        Activity activity = Robolectric.buildActivity(FIPlacesActivity.class,
                new Intent(app, FIPlacesActivity.class).putExtra("broadcast", false)).setup().get();

        Screens.placeRow(activity, R.id.places_recyclerView_id, "Beijing").performClick();
        Screens.placeRow(activity, R.id.places_recyclerView_id, "Dongcheng").performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("beijing-dongcheng", shadowOf(activity).getResultIntent().getStringExtra("id"));
        assertEquals("beijing-dongcheng", AirDatabase.getInstance(app).getPlaces().get(0).placeId);
    }

    @Test
    public void editRemovesASwipedPlaceAndAddsThroughThePlacePicker() {
        AirDatabase database = AirDatabase.getInstance(app);
        database.upsertPlace(place("london", "London"));
        database.upsertPlace(place("beijing", "Beijing"));
        // The drawer's "edit places" item starts it with no extras.
        FIPlacesEditActivity activity = Robolectric.buildActivity(FIPlacesEditActivity.class,
                new Intent(app, FIPlacesEditActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.placesEdit_recyclerView_id);
        assertEquals(2, list.getAdapter().getItemCount());

        ((SlideRecyclerView.TouchEventCallback) activity).onItemAction(list.getChildAt(0), 0);

        ArrayList<PlaceBean> saved = database.getPlaces();
        assertEquals(1, saved.size());
        assertEquals("beijing", saved.get(0).placeId);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("com.galrilor.airindex.PLACES_CHANGED", shadowOf(app).getBroadcastIntents().get(0).getAction());

        shadowOf(activity).clickMenuItem(R.id.menu_add_id);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FIPlacesActivity.class.getName(), picker.intent.getComponent().getClassName());
    }

    @Test
    public void compareListsSavedAndCloudPlacesAndWalksBackUp() throws Exception {
        AirDatabase.getInstance(app).upsertPlace(place("london", "London"));
        ComparePlaceActivity activity = Robolectric.buildActivity(ComparePlaceActivity.class,
                new Intent(app, ComparePlaceActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.compare_place_list);

        // Saved header, London, cloud header, the four top places.
        Screens.placeRow(activity, R.id.compare_place_list, "Shanghai");
        assertEquals(7, list.getAdapter().getItemCount());

        Screens.placeRow(activity, R.id.compare_place_list, "Shanghai").performClick();
        Screens.placeRow(activity, R.id.compare_place_list, "Pudong");
        assertEquals(1, list.getAdapter().getItemCount());

        activity.onBackPressed();
        Screens.placeRow(activity, R.id.compare_place_list, "Beijing");
        assertEquals(7, list.getAdapter().getItemCount());
    }

    @Test
    public void rankReturnsThePlaceChosenInsideARegion() throws Exception {
        // RankFragment starts it for a result with no extras; the region is searched for by name.
        Activity activity = Robolectric.buildActivity(RankPlacesActivity.class,
                new Intent(app, RankPlacesActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.places_recyclerView_id);
        Screens.placeRow(activity, R.id.places_recyclerView_id, "London");
        ((SearchView) shadowOf(activity).getOptionsMenu().getItem(0).getActionView()).setQuery("lond", true);
        Screens.until(() -> list.getAdapter().getItemCount() == 1);

        Screens.placeRow(activity, R.id.places_recyclerView_id, "London").performClick();
        // The region itself heads its own list.
        Screens.placeRow(activity, R.id.places_recyclerView_id, "Westminster");
        Screens.placeRow(activity, R.id.places_recyclerView_id, "London").performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("london", result.getStringExtra("id"));
        assertEquals("London", result.getStringExtra("placeName"));
    }

    @Test
    public void selectionForTheMapReturnsAStation() throws Exception {
        Activity activity = Robolectric.buildActivity(PlaceSelectionActivity.class,
                new Intent(app, PlaceSelectionActivity.class).putExtra("ACTION", "map")).setup().get();

        Screens.placeRow(activity, R.id.places_recyclerView_id, "Shanghai").performClick();
        Screens.placeRow(activity, R.id.places_recyclerView_id, "Pudong").performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        PlaceBean place = shadowOf(activity).getResultIntent().getParcelableExtra("PLACE");
        assertEquals("shanghai-pudong", place.placeId);
    }
}
