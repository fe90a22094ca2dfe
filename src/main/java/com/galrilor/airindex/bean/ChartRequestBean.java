/*
 * Describes one chart data request by type, kind, and an optional interval and start time. Static
 * factories fill these fields for index, pollen, pollutant and reading charts, choosing daily or
 * hourly data, and toJson turns the result into the request body. A separate factory and the JSON
 * constructor set a name instead of an interval and start time. The index factory reads the app's
 * selected id when it is called, so its kind reflects whatever is selected at that moment.
 */
package com.galrilor.airindex.bean;

import com.galrilor.airindex.App;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartRequestBean {
    public String type, kind, name;
    public String interval; // "hourly" or "daily"
    public String startTime;

    public ChartRequestBean(){

    }

    /**
     * The kind is taken from the App's selected id at call time, so two index requests built
     * before and after a selection change carry different kinds.
     */
    public static ChartRequestBean createIndexRequest(String startTime){
        final ChartRequestBean request = new ChartRequestBean();
        request.type = "index";
        request.kind = App.Companion.getInstance().getSelectedId();
        request.interval = "daily";
        request.startTime = startTime;
        return request;
    }

    public static ChartRequestBean createReadingRequest(ReadingBean reading, String startTime) {
        final ChartRequestBean request = new ChartRequestBean();
        request.type = reading.type;
        request.kind = reading.kind;
        request.interval = "daily";
        request.startTime = startTime;
        return request;
    }

    /**
     * The widget's forecast fields: the index first, then pollen, the two that AirQualityDetail reads.
     */
    public static ChartRequestBean primaryForecastField(String startTime) {
        return createIndexRequest(startTime);
    }

    /**
     * This delegates to the pollen factory, so the secondary field is type allergy, kind pollen,
     * daily interval.
     */
    public static ChartRequestBean secondaryForecastField(String startTime) {
        return createPollenRequest(startTime);
    }

    public static ChartRequestBean createPollenRequest(String startTime) {
        final ChartRequestBean request = new ChartRequestBean();
        request.type = "allergy";
        request.kind = "pollen";
        request.interval = "daily";
        request.startTime = startTime;
        return request;
    }

    public static ChartRequestBean createDailyPollutantRequest(String pollutantKind, String startTime){
        final ChartRequestBean request = new ChartRequestBean();
        request.type = "pollutant";
        request.kind = pollutantKind;
        request.interval = "daily";
        request.startTime = startTime;
        return request;
    }

    /**
     * This leaves interval and startTime null, so toJson writes only type and kind. The name is
     * stored but toJson never writes it.
     */
    public static ChartRequestBean createRequest(String type, String kind, String name){
        final ChartRequestBean request = new ChartRequestBean();
        request.type = type;
        request.kind = kind;
        request.name = name;
        return request;
    }


    /**
     * Same as the daily reading request, but takes a map reading kind and asks for hourly data.
     */
    public static ChartRequestBean createHourlyRequest(AirReading reading, String startTime) {
        final ChartRequestBean request = new ChartRequestBean();
        request.type = reading.type;
        request.kind = reading.kind;
        request.interval = "hourly";
        request.startTime = startTime;
        return request;
    }

    /**
     * This matches createHourlyRequest field for field but takes a ReadingBean instead of an
     * AirReading.
     */
    public static ChartRequestBean createHourlyReadingRequest(ReadingBean reading, String startTime) {
        final ChartRequestBean request = new ChartRequestBean();
        request.type = reading.type;
        request.kind = reading.kind;
        request.interval = "hourly";
        request.startTime = startTime;
        return request;
    }

    public static ChartRequestBean createHourlyPollutantRequest(String kind, String startTime) {
        final ChartRequestBean request = new ChartRequestBean();
        request.type = "pollutant";
        request.kind = kind;
        request.interval = "hourly";
        request.startTime = startTime;
        return request;
    }



    /**
     * type and kind are always put, while interval and start_time are added only when non-null.
     * For example, createPollenRequest(t) yields type allergy, kind pollen, interval daily and
     * start_time t, whereas a createRequest result yields only type and kind.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("kind", kind);
        if (interval != null) {
            json.put("interval", interval);
        }
        if (startTime != null) {
            json.put("start_time", startTime);
        }
        return json;
    }

    /**
     * optString turns absent keys into empty strings rather than null, and interval and startTime
     * stay null, so toJson on this object writes only type and kind.
     */
    public ChartRequestBean(JSONObject json) {
        type = json.optString("type");
        kind = json.optString("kind");
        name = json.optString("name");
    }
}
