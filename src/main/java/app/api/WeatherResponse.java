/*
 * Parses a weather reply into current conditions from weather_latest and into hourly and daily
 * WeatherBean lists from weather_forecast. parse calls parseLatest and then parseForecast, and
 * each returns at once when its object is absent. Any field can therefore stay null while status
 * still becomes SUCCESS.
 */
package app.api;

import com.galrilor.airindex.bean.WeatherBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherResponse extends BaseResponse {

    /**
     * Null when weather_latest is missing.
     */
    public WeatherBean latest;
    public ArrayList<WeatherBean> hourly;
    public ArrayList<WeatherBean> daily;


    private void parseLatest(final JSONObject weatherLatest) throws JSONException {
        if (weatherLatest == null) return;
        this.latest = new WeatherBean(weatherLatest);
    }

    /**
     * @param forecast forecast: {}
     * @throws JSONException
     */
    private void parseForecast(final JSONObject forecast) throws JSONException {
        // weather_forecast
        // forecast: {}
        if (forecast == null) return;

        // { hourly: [], daily: [], ...}
        final JSONArray hourlyArray = forecast.optJSONArray("hourly");
        final JSONArray dailyArray = forecast.optJSONArray("daily");

        // hourly and daily are created only for a non-empty array, so an empty array leaves the
        // field null rather than an empty list.
        if (hourlyArray != null) {
            final int hourlyCnt = hourlyArray.length();
            if (hourlyCnt > 0) {
                // Parse hourly data
                this.hourly = new ArrayList<WeatherBean>();
                // Entries keep the JSON array order, so index 0 holds the array's first entry.
                for(int i=0; i<hourlyCnt; i++){
                    final JSONObject hourJson = hourlyArray.getJSONObject(i);
                    hourly.add(new WeatherBean(hourJson));
                }
            }
        }

        if (dailyArray != null) {
            final int dailyCnt = dailyArray.length();
            if (dailyCnt > 0) {
                // Parse daily data
                this.daily = new ArrayList<WeatherBean>();
                // getJSONObject throws JSONException if an entry is not an object. That aborts
                // parse before status is set, and hourly may already be filled by then.
                for (int i=0; i<dailyCnt; i++) {
                    final JSONObject dailyJson = dailyArray.getJSONObject(i);
                    daily.add(new WeatherBean(dailyJson));
                }
            }
        }
    }

    @Override
    public void parse(String jsonData) throws JSONException {
        // weather_latest --> {}
        // weather_forecast --> hourly: [], daily: []

        final JSONObject json = new JSONObject(jsonData);
        final JSONObject weatherLatest = json.optJSONObject("weather_latest");
        parseLatest(weatherLatest);
        final JSONObject weatherForecast = json.optJSONObject("weather_forecast");
        parseForecast(weatherForecast);

        status = SUCCESS;
    }

}
