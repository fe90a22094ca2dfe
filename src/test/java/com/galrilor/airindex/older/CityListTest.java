package com.galrilor.airindex.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galrilor.airindex.AICitySelectActivity;
import com.galrilor.airindex.AIProvinceActivity;
import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIPlaceDetailActivity;
import com.galrilor.airindex.card.PlaceEntry;
import com.galrilor.airindex.data.AppDataStore;
import com.galrilor.airindex.data.DeviceRepository;
import com.galrilor.airindex.model.City;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CityListTest extends WithBackend {

    @Before
    public void loadCities() {
        // as the older main screen does before the pickers open
        assertTrue(DeviceRepository.getInstance(App.getInstance()).requestCities().isSuccess());
    }

    private static ArrayList<String> names(ListView list) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((City) list.getAdapter().getItem(i)).name);
        return names;
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private static Intent started(Activity from, Class<?> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void pickerListsHotCitiesAndProvincesAndAProvinceItsCities() {
        AICitySelectActivity picker = open(AICitySelectActivity.class, new Intent()).get();
        ListView list = picker.findViewById(R.id.citySelect_areaList_id);
        assertEquals("[Beijing, Shanghai, China, United Kingdom, United States]", names(list).toString());

        tap(list, 2);
        Intent intent = started(picker, AIProvinceActivity.class);
        assertEquals("China", intent.getStringExtra("com.galrilor.airindex.provinceName"));
        AIProvinceActivity province = open(AIProvinceActivity.class, intent).get();
        ListView cities = province.findViewById(R.id.province_cities_id);
        assertEquals("[Beijing, Shanghai]", names(cities).toString());

        tap(cities, 1);
        intent = started(province, FIPlaceDetailActivity.class);
        assertEquals("shanghai", intent.getStringExtra("id"));
        assertEquals("Shanghai", intent.getStringExtra("placeName"));
    }

    @Test
    public void searchFindsStationsAndAMissOrAnEmptySearchKeepsTheList() {
        AICitySelectActivity picker = open(AICitySelectActivity.class, new Intent()).get();
        ListView list = picker.findViewById(R.id.citySelect_areaList_id);
        EditText search = picker.findViewById(R.id.citySelect_editText_id);
        View hint = picker.findViewById(R.id.citySelect_hintView_id);

        picker.findViewById(R.id.citySelect_searchBtn_id).performClick();
        assertEquals(5, list.getAdapter().getCount());

        search.setText("zzz");
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(5, list.getAdapter().getCount());

        search.setText("pud");
        assertEquals(View.GONE, hint.getVisibility());
        assertEquals("[Pudong]", names(list).toString());
        tap(list, 0);
        Intent intent = started(picker, FIPlaceDetailActivity.class);
        assertEquals("shanghai-pudong", intent.getStringExtra("id"));
    }

    @Test
    public void aMissAfterAHitKeepsTheFoundRowsAndEmptyingTheBoxBringsBackTheList() {
        AICitySelectActivity picker = open(AICitySelectActivity.class, new Intent()).get();
        ListView list = picker.findViewById(R.id.citySelect_areaList_id);
        EditText search = picker.findViewById(R.id.citySelect_editText_id);

        search.setText("pud");
        search.setText("pudz");
        assertEquals("[Pudong]", names(list).toString());

        search.setText("");
        assertEquals("[Beijing, Shanghai, China, United Kingdom, United States]", names(list).toString());
    }

    @Test
    public void aCityWithAnEmbassyOffersItsSources() {
        AICitySelectActivity picker = open(AICitySelectActivity.class, new Intent()).get();
        ListView list = picker.findViewById(R.id.citySelect_areaList_id);
        tap(list, 0);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView sources = (ListView) popup.getContentView();
        assertEquals(2, sources.getAdapter().getCount());
        sources.performItemClick(null, 1, 1);
        assertEquals("beijing", started(picker, FIPlaceDetailActivity.class).getStringExtra("id"));
    }

    @Test
    public void addModeKeepsTheMissingCardsOnceAndCloses() {
        Intent add = new Intent().putExtra("com.galrilor.airindex.add", true);
        AICitySelectActivity picker = open(AICitySelectActivity.class, add).get();
        tap((ListView) picker.findViewById(R.id.citySelect_areaList_id), 0);
        assertTrue(picker.isFinishing());
        ArrayList stored = AppDataStore.getInstance(App.getInstance()).getPlaceEntries();
        assertEquals(2, stored.size());
        assertEquals("embassy", ((PlaceEntry) stored.get(0)).source);
        assertEquals("gov", ((PlaceEntry) stored.get(1)).source);

        picker = open(AICitySelectActivity.class, add).get();
        tap((ListView) picker.findViewById(R.id.citySelect_areaList_id), 0);
        assertEquals(2, AppDataStore.getInstance(App.getInstance()).getPlaceEntries().size());
    }

    @Test
    public void provinceScreenInAddModeClosesThePickerAndAnUnknownProvinceListsNothing() {
        Intent add = new Intent().putExtra("com.galrilor.airindex.add", true);
        AICitySelectActivity picker = open(AICitySelectActivity.class, add).get();
        AIProvinceActivity province = open(AIProvinceActivity.class, new Intent(add)
                .putExtra("com.galrilor.airindex.provinceName", "United Kingdom")).get();
        tap((ListView) province.findViewById(R.id.province_cities_id), 0);
        ShadowLooper.idleMainLooper();
        assertTrue(province.isFinishing());
        assertTrue(picker.isFinishing());
        assertEquals("London", ((PlaceEntry) AppDataStore.getInstance(App.getInstance()).getPlaceEntries().get(0)).cityName);

        province = open(AIProvinceActivity.class, new Intent().putExtra("com.galrilor.airindex.provinceName", "Atlantis")).get();
        assertEquals(0, ((ListView) province.findViewById(R.id.province_cities_id)).getAdapter().getCount());
        assertNull(shadowOf(province).getNextStartedActivity());
    }
}
