package com.galrilor.airindex.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIPlacesActivity;
import com.galrilor.airindex.activity.FIPlacesEditActivity;
import com.galrilor.airindex.bean.PlaceBean;
import com.galrilor.airindex.widget.recycler.SlideRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import app.db.AirDatabase;

@RunWith(RobolectricTestRunner.class)
public class FIPlacesEditActivityTest {

    private static PlaceBean place(String id, String name) {
        PlaceBean place = new PlaceBean();
        place.placeId = id;
        place.name = name;
        place.type = "locality";
        return place;
    }

    @Test
    public void removesASwipedPlaceAndAddsThroughThePlacePicker() {
        Application app = RuntimeEnvironment.getApplication();
        AirDatabase database = AirDatabase.getInstance(app);
        database.upsertPlace(place("london", "London"));
        database.upsertPlace(place("beijing", "Beijing"));

        FIPlacesEditActivity activity = Robolectric.buildActivity(FIPlacesEditActivity.class,
                new Intent(app, FIPlacesEditActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.placesEdit_recyclerView_id);
        assertEquals(2, list.getAdapter().getItemCount());

        ((SlideRecyclerView.TouchEventCallback) activity).onItemAction(list.getChildAt(0), 0);

        ArrayList<PlaceBean> saved = database.getPlaces();
        assertEquals(1, saved.size());
        assertEquals("beijing", saved.get(0).placeId);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("com.galrilor.airindex.PLACES_CHANGED",
                shadowOf(app).getBroadcastIntents().get(0).getAction());

        shadowOf(activity).clickMenuItem(R.id.menu_add_id);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FIPlacesActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertTrue(picker.requestCode > 0);
    }
}
