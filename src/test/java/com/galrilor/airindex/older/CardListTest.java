package com.galrilor.airindex.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.galrilor.airindex.AICitySelectActivity;
import com.galrilor.airindex.AIModifyCityActivity;
import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.card.PlaceEntry;
import com.galrilor.airindex.data.AppDataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.db.Preferences;

@RunWith(RobolectricTestRunner.class)
public class CardListTest extends WithBackend {

    private static AppDataStore store() {
        return AppDataStore.getInstance(App.getInstance());
    }

    private static String cards() {
        List<String> names = new ArrayList<>();
        for (Object card : store().getPlaceEntries()) names.add(((PlaceEntry) card).cityName + "/" + ((PlaceEntry) card).source);
        return names.toString();
    }

    private static void touch(View view, int action, View at) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                at.getLeft() + 1, at.getTop() + 1, 0);
        view.onTouchEvent(event);
    }

    @Test
    public void cardsAreReorderedDeletedAndKeptWhenTheListCloses() {
        store().savePlaceEntries(new ArrayList<>(Arrays.asList(new PlaceEntry("London", "gov"),
                new PlaceEntry("Beijing", "gov"), new PlaceEntry("Beijing", "embassy"))));
        ActivityController<AIModifyCityActivity> controller = open(AIModifyCityActivity.class, new Intent());
        AIModifyCityActivity list = controller.get();
        ListView listView = list.findViewById(R.id.modifyCity_listView_id);
        assertEquals(5, listView.getCount()); // the switch, three cards, "add a city"

        // drag London below the first Beijing card
        listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(1), 1, 1);
        touch(listView, MotionEvent.ACTION_UP, listView.getChildAt(2));
        // delete the embassy card
        View embassyRow = listView.getChildAt(3);
        embassyRow.findViewById(R.id.modifyCityItem_delIMG_id).performClick();
        assertEquals(View.VISIBLE, embassyRow.findViewById(R.id.modifyCityItem_delBtn_id).getVisibility());
        embassyRow.findViewById(R.id.modifyCityItem_delBtn_id).performClick();

        controller.pause().stop().destroy();
        assertEquals("[Beijing/gov, London/gov]", cards());
        assertEquals("com.galrilor.airindex.action_card_list_change",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void switchAndAddACity() {
        AIModifyCityActivity list = open(AIModifyCityActivity.class, new Intent()).get();
        ListView listView = list.findViewById(R.id.modifyCity_listView_id);
        assertEquals(2, listView.getCount()); // no cards kept yet

        list.findViewById(R.id.modifyCity_gpsSwitch_id).performClick();
        assertFalse(Preferences.getInstance().isGpsEnabled());
        assertEquals("com.galrilor.airindex.gpsChange",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        list.findViewById(R.id.modifyCity_footer_id).performClick();
        Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AICitySelectActivity.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("com.galrilor.airindex.add", false));

        // a card the picker adds shows at once
        store().addCards(new ArrayList<>(Arrays.asList(new PlaceEntry("London", "gov"))));
        list.sendBroadcast(new Intent("com.galrilor.airindex.action_card_list_change"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(3, listView.getCount());
    }
}
