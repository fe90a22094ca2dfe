package com.galrilor.airindex.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import com.galrilor.airindex.AIMainActivity;
import com.galrilor.airindex.App;
import com.galrilor.airindex.bean.PlaceBean;
import com.galrilor.airindex.BuildConfig;
import com.galrilor.airindex.FIService;
import com.galrilor.airindex.R;
import com.galrilor.airindex.aitest.TestMainActivity;
import com.galrilor.airindex.card.PlaceEntry;
import com.galrilor.airindex.data.AppDataStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends WithBackend {

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    /**
     * The main screen when the user's place is known already (away from the list's cities), so it
     * asks for no fix, with the readings it asked for loaded.
     */
    private static AIMainActivity openWithPlaceKnown() {
        App.getInstance().setCurrentPlace(new PlaceBean());
        AIMainActivity main = open(AIMainActivity.class, new Intent()).get();
        runStartedServices();
        return main;
    }

    /** What Android does with the services the screen started: runs them. */
    private static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (FIService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(FIService.class, started).create().startCommand(0, 1);
            }
        }
    }

    private static ArrayList<String> texts(RecyclerView list, int id) {
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    @Test
    public void homeShowsTheDefaultCitiesWithTheirIndexFromTheBackend() throws Exception {
        AIMainActivity main = openWithPlaceKnown();
        RecyclerView cards = main.findViewById(R.id.home_cityList_id);
        waitFor(() -> cards.getAdapter() != null && cards.getChildCount() > 0);
        ShadowLooper.idleMainLooper();
        // the user's devices come first, then the place cards
        ArrayList<String> titles = texts(cards, R.id.card_title_id);
        assertEquals("[Beijing, Shanghai]", titles.subList(titles.size() - 2, titles.size()).toString());
        ArrayList<String> values = texts(cards, R.id.card_value_id);
        assertEquals("[152, 74]", values.subList(values.size() - 2, values.size()).toString());
    }

    @Test
    public void homeShowsTheFirstCitysLatestBulletinAndTheOneBeforeAfterItsAdvisory() throws Exception {
        // London has bulletins in the backend's data, Beijing none
        AppDataStore.getInstance(App.getInstance()).savePlaceEntries(new ArrayList<>(Arrays.asList(
                new PlaceEntry("London", "gov"), new PlaceEntry("Beijing", "gov"))));
        AIMainActivity main = openWithPlaceKnown();
        RecyclerView cards = main.findViewById(R.id.home_cityList_id);
        waitFor(() -> texts(cards, R.id.card_title_id).contains("2026-12-16 08:00:00"));
        ShadowLooper.idleMainLooper();
        // the London card, its advisory card, its bulletin card (the latest, then the one before); devices stored
        // by earlier tests come first
        ArrayList<String> titles = texts(cards, R.id.card_title_id);
        int bulletin = titles.indexOf("2026-12-16 08:00:00");
        assertEquals("[London, London, 2026-12-16 08:00:00]", titles.subList(bulletin - 2, bulletin + 1).toString());
        assertEquals("Fresh westerly winds keep the air clean all day.\n2026-12-15 08:00:00\nMorning fog, clearing by noon;"
                + " moderate levels near busy roads.", texts(cards, R.id.card_text_id).get(bulletin));
    }

    @Test
    public void rankListsTheCitiesByTheirIndexInTheChosenOrderAndPeriod() throws Exception {
        AIMainActivity main = openWithPlaceKnown();
        RecyclerView cards = main.findViewById(R.id.home_cityList_id);
        waitFor(() -> cards.getChildCount() > 0);

        NavigationView drawer = main.findViewById(R.id.main_navigation_id);
        drawer.getMenu().performIdentifierAction(R.id.menu_rank_id, 0);
        ShadowLooper.idleMainLooper();
        RecyclerView rank = main.findViewById(R.id.rank_listView_id);
        waitFor(() -> rank.getChildCount() == 4);
        assertEquals("[London, New York, Shanghai, Beijing]", texts(rank, R.id.rankItem_cityName_id).toString());
        assertEquals("[38, 55, 74, 152]", texts(rank, R.id.rankItem_value_id).toString());

        main.findViewById(R.id.rank_descendingBtn_id).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[Beijing, Shanghai, New York, London]", texts(rank, R.id.rankItem_cityName_id).toString());

        // the month's means of the cities' hourly history, from the backend
        main.findViewById(R.id.rank_recentMontBtn_id).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[161, 79, 58, 40]", texts(rank, R.id.rankItem_value_id).toString());

        // opened again, the page still has the month's means
        drawer.getMenu().performIdentifierAction(R.id.drawerMenu_AQI_id, 0);
        drawer.getMenu().performIdentifierAction(R.id.menu_rank_id, 0);
        ShadowLooper.idleMainLooper();
        RecyclerView again = main.findViewById(R.id.rank_listView_id);
        waitFor(() -> main.getPlaceList() != null && !main.getPlaceList().isEmpty());
        main.findViewById(R.id.rank_recentMontBtn_id).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[40, 58, 79, 161]", texts(again, R.id.rankItem_value_id).toString());
    }

    @Test
    public void testScreenShowsTheVersionAndItsTextOpensTheMainScreen() {
        TestMainActivity test = open(TestMainActivity.class, new Intent()).get();
        TextView text = test.findViewById(R.id.test_textView_id);
        assertEquals("Ver " + BuildConfig.VERSION_NAME, text.getText().toString());
        text.performClick();
        assertEquals(AIMainActivity.class.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeShowsTheBulletinWhenTheOneBeforeTheLatestIsFromToday() throws Exception {
        // London's only bulletins are two from today (by the device's clock): the latest and one before it
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date(ShadowSystem.currentTimeMillis()));
        JSONObject data = new JSONObject(new String(Files.readAllBytes(
                new File("stubs/backend/data.json").toPath()), "UTF-8"));
        data.getJSONObject("bulletins").put("London", new JSONArray()
                .put(new JSONObject().put("date", today + " 08:00:00").put("text", "Morning haze."))
                .put(new JSONObject().put("date", today + " 12:00:00").put("text", "Clear by noon.")));
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        backend.stop();
        backend = BackendServer.start(file);
        AppDataStore.getInstance(App.getInstance()).savePlaceEntries(new ArrayList<>(Arrays.asList(
                new PlaceEntry("London", "gov"), new PlaceEntry("Beijing", "gov"))));
        AIMainActivity main = openWithPlaceKnown();
        RecyclerView cards = main.findViewById(R.id.home_cityList_id);
        waitFor(() -> texts(cards, R.id.card_title_id).contains(today + " 12:00:00"));
    }
}
