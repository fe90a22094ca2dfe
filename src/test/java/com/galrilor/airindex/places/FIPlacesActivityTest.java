package com.galrilor.airindex.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIPlacesActivity;
import com.galrilor.airindex.bean.PlaceBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.db.AirDatabase;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FIPlacesActivityTest {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(new File("stubs/backend/data.json"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private static RecyclerView.ViewHolder row(Activity activity, String name) throws InterruptedException {
        RecyclerView[] list = new RecyclerView[1];
        Waits.until(() -> {
            list[0] = activity.findViewById(R.id.places_recyclerView_id);
            return list[0] != null && list[0].getAdapter() != null && rowNamed(list[0], name) != null;
        });
        return rowNamed(list[0], name);
    }

    private static RecyclerView.ViewHolder rowNamed(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            android.widget.TextView nameView = holder.itemView.findViewById(R.id.placeItem_name_id);
            if (name.equals(nameView.getText().toString())) return holder;
        }
        return null;
    }

    @Test
    public void drillsDownToAStationAndReturnsItSaved() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FIPlacesActivity.class)
                .putExtra("broadcast", false);
        Activity activity = Robolectric.buildActivity(FIPlacesActivity.class, intent).setup().get();

        row(activity, "Beijing").itemView.performClick();
        row(activity, "Dongcheng").itemView.performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("beijing-dongcheng", shadowOf(activity).getResultIntent().getStringExtra("id"));
        boolean saved = false;
        for (PlaceBean place : AirDatabase.getInstance(activity).getPlaces()) {
            saved |= "beijing-dongcheng".equals(place.placeId);
        }
        assertTrue(saved);
    }
}
