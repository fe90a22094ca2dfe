package com.galrilor.airindex.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIDimWebActivity;
import com.galrilor.airindex.activity.FIPlaceDetailActivity;
import com.galrilor.airindex.activity.StationsActivity;
import com.galrilor.airindex.bean.PlaceBean;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** One place's readings, and the list of its stations. */
@RunWith(RobolectricTestRunner.class)
public class PlaceDetailTest extends WithBackend {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void detailShowsThePlacesReadingsAndItsStationsOnTheMap() throws Exception {
        // As MainActivity.startWithPlace and the deep links start it: the id and name only.
        FIPlaceDetailActivity activity = Robolectric.buildActivity(FIPlaceDetailActivity.class,
                new Intent(app, FIPlaceDetailActivity.class).putExtra("id", "beijing").putExtra("placeName", "Beijing"))
                .setup().get();

        TextView index = activity.findViewById(R.id.detail_index_id);
        Screens.until(() -> index.getText().length() > 0);
        assertEquals("Beijing", activity.<CollapsingToolbarLayout>findViewById(R.id.toolbar_layout_id).getTitle().toString());
        // The index reading heads the screen; the grid holds the others (PM2.5, PM10).
        assertEquals(2, activity.<ViewGroup>findViewById(R.id.place_detail_reading_layout_id).getChildCount());
        Screens.find(activity.findViewById(R.id.map_id), "Dongcheng", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

        // The weather section: each button lists its own forecast, hours by time of day, days with high and low.
        Screens.until(() -> activity.findViewById(R.id.detail_weather_forecast_id) != null);
        RecyclerView forecast = activity.findViewById(R.id.detail_weather_forecast_id);
        ViewGroup weather = (ViewGroup) forecast.getParent();
        Screens.find(weather, "Hourly", View.FIND_VIEWS_WITH_TEXT).performClick();
        Screens.until(() -> forecast.getAdapter().getItemCount() == 24
                && forecastText(forecast, R.id.weather_item_time_id).matches("\\d\\d:\\d\\d"));
        Screens.find(weather, "Daily", View.FIND_VIEWS_WITH_TEXT).performClick();
        Screens.until(() -> forecast.getAdapter().getItemCount() == 3
                && !forecastText(forecast, R.id.weather_item_time_id).contains(":"));
        // Beijing's first day, 6 and -4 °C, in the app's default °F.
        assertEquals("43°F", forecastText(forecast, R.id.weather_item_high_temp_id));
        assertEquals("25°F", forecastText(forecast, R.id.weather_item_low_temp_id));

        View stations = activity.findViewById(R.id.place_detail_stations_btn_id);
        assertTrue(stations.isShown());
        stations.performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(StationsActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(2, list.<PlaceBean>getParcelableArrayListExtra("list").size());
    }

    @Test
    public void dailyListsTheDaysAgainAfterAnEmptyHourly() throws Exception {
        // London's data holds three days of weather and no hours.
        FIPlaceDetailActivity activity = Robolectric.buildActivity(FIPlaceDetailActivity.class,
                new Intent(app, FIPlaceDetailActivity.class).putExtra("id", "london").putExtra("placeName", "London"))
                .setup().get();
        Screens.until(() -> activity.findViewById(R.id.detail_weather_forecast_id) != null);
        RecyclerView forecast = activity.findViewById(R.id.detail_weather_forecast_id);
        ViewGroup weather = (ViewGroup) forecast.getParent();
        Screens.find(weather, "Hourly", View.FIND_VIEWS_WITH_TEXT).performClick();
        Screens.until(() -> forecast.getAdapter().getItemCount() == 0);
        Screens.find(weather, "Daily", View.FIND_VIEWS_WITH_TEXT).performClick();
        Screens.until(() -> forecast.getAdapter().getItemCount() == 3
                && !forecastText(forecast, R.id.weather_item_time_id).contains(":"));
    }

    @Test
    public void shareHandsTheTargetTheTextWithThePlacesName() throws Exception {
        FIPlaceDetailActivity activity = Robolectric.buildActivity(FIPlaceDetailActivity.class,
                new Intent(app, FIPlaceDetailActivity.class).putExtra("id", "shanghai").putExtra("placeName", "Shanghai"))
                .setup().get();
        TextView index = activity.findViewById(R.id.detail_index_id);
        Screens.until(() -> index.getText().length() > 0);

        shadowOf(activity).clickMenuItem(R.id.menu_share_id);
        RecyclerView sheet = (RecyclerView) Screens.find((ViewGroup) ShadowDialog.getLatestDialog().getWindow()
                .getDecorView(), "More", View.FIND_VIEWS_WITH_TEXT).getParent().getParent();
        View more = sheet.getChildAt(sheet.getChildCount() - 1);
        // A tap on the sheet's list (its items take touches, not clicks), 350 ms past its last release.
        long now = SystemClock.uptimeMillis() + 1000;
        float x = more.getLeft() + more.getWidth() / 2f, y = more.getTop() + more.getHeight() / 2f;
        sheet.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        sheet.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Shanghai: "));
    }

    @Test
    public void readingTileOpensItsExplanationPage() throws Exception {
        // London's pollen reading has no level table of its own kind: its page shows its type's (allergy).
        FIPlaceDetailActivity activity = Robolectric.buildActivity(FIPlaceDetailActivity.class,
                new Intent(app, FIPlaceDetailActivity.class).putExtra("id", "london").putExtra("placeName", "London"))
                .setup().get();
        ViewGroup grid = activity.findViewById(R.id.place_detail_reading_layout_id);
        Screens.until(() -> grid.findViewWithTag("pollen") != null);
        grid.findViewWithTag("pollen").performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FIDimWebActivity.class.getName(), started.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(FIDimWebActivity.class, started).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.dimWeb_webView_id)).getLastLoadedUrl();
        String text = Screens.fetch(url);
        assertTrue(text, text.startsWith("200 ") && text.contains("4.8: Low-Medium") && text.contains("12: High"));
    }

    private static String forecastText(RecyclerView forecast, int id) {
        View first = forecast.getChildAt(0);
        return first == null ? "" : first.<TextView>findViewById(id).getText().toString();
    }

    @Test
    public void stationsOpenTheTappedStation() throws Exception {
        ArrayList<PlaceBean> stations = new ArrayList<>();
        for (String id : new String[]{"beijing-dongcheng", "beijing-haidian"}) {
            PlaceBean station = new PlaceBean();
            station.placeId = id;
            station.name = id.equals("beijing-haidian") ? "Haidian" : "Dongcheng";
            station.type = "station";
            stations.add(station);
        }
        Activity activity = Robolectric.buildActivity(StationsActivity.class, new Intent(app, StationsActivity.class)
                .putExtra("list", stations).putExtra("placeName", "Beijing")).setup().get();

        Screens.placeRow(activity, R.id.places_recyclerView_id, "Haidian").performClick();

        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(FIPlaceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("beijing-haidian", detail.getStringExtra("id"));
    }
}
