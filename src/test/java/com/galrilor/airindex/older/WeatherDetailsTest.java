package com.galrilor.airindex.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galrilor.airindex.AIWeatherDetails;
import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.data.DeviceRepository;
import com.galrilor.airindex.model.WeatherRecord;
import com.galrilor.airindex.util.ShareManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WeatherDetailsTest extends WithBackend {

    @Before
    public void handOverTheWeatherNow() throws Exception {
        DeviceRepository.getInstance(App.getInstance()).requestCities();
        // what the caller hands over before it starts the screen
        App.getInstance().setCurrentWeather(new WeatherRecord(new JSONObject()
                .put("weather", "Cloudy").put("temp_c", 1).put("humidity", "50%").put("wind_kph", 4)));
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    private static String text(AIWeatherDetails screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Intent city(String name) {
        return new Intent().putExtra("com.galrilor.airindex.cityPYName", name).putExtra("com.galrilor.airindex.cityName", name);
    }

    @Test
    public void weatherOfTheCityComesFromTheBackendAndIsShared() throws Exception {
        AIWeatherDetails weather = open(AIWeatherDetails.class, city("Beijing")).get();
        assertEquals("Beijing\nCloudy", text(weather, R.id.weatherDetails_cityName_id));
        waitFor(() -> "9 km/h".equals(text(weather, R.id.weatherDetails_windSpeed_id)));
        assertEquals("35%", text(weather, R.id.weatherDetails_humidity_id));
        assertEquals("1\u00b0", text(weather, R.id.weatherDetails_temp_id)); // the header keeps the handed-over reading

        weather.findViewById(R.id.weatherDetails_shareBtn_id).performClick();
        PopupWindow channels = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) channels.getContentView();
        int text = java.util.Arrays.asList(ShareManager.SHARE_PLATFORMS).indexOf(ShareManager.TEXT_CHANNEL);
        list.performItemClick(null, text, text);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("The weather in Beijing", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aConditionWithoutATranslationIsShownAsGiven() throws Exception {
        App.getInstance().setLocale("de", "DE");
        App.getInstance().setCurrentWeather(new WeatherRecord(new JSONObject()
                .put("weather", "Dust Storm").put("temp_c", 1).put("humidity", "50%").put("wind_kph", 4)));
        AIWeatherDetails weather = open(AIWeatherDetails.class, city("Beijing")).get();
        assertEquals("Beijing\nDust Storm", text(weather, R.id.weatherDetails_cityName_id));
    }

    @Test
    public void aCityTheBackendLacksKeepsTheHandedOverWeather() throws Exception {
        AIWeatherDetails weather = open(AIWeatherDetails.class, city("Atlantis")).get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(App.getInstance().getString(R.string.obtain_data_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("50%", text(weather, R.id.weatherDetails_humidity_id));
    }

    @Test
    public void aRecreatedScreenKeepsItsCurrentWeather() throws Exception {
        ActivityController<AIWeatherDetails> screen = open(AIWeatherDetails.class, city("Beijing"));
        waitFor(() -> "9 km/h".equals(text(screen.get(), R.id.weatherDetails_windSpeed_id)));
        assertEquals("Beijing\nClear", text(screen.recreate().get(), R.id.weatherDetails_cityName_id));
    }
}
