/*
 * Turns air-quality history JSON into time-ordered lists of LevelDescription chart points.
 * Readings are grouped by hour in a TreeMap of Accumulators, averaged, and converted according to
 * sensor type and device model. Hours with no reading get time-only placeholder points, from a
 * reference date up to the present. parseDeviceHistory, parseHistory and parseIaqiSeries write
 * their result into the public dataType and records fields, which callers read after the call,
 * while the static parseRecords returns its list directly.
 */
package com.galrilor.airindex.philips;

import android.text.TextUtils;

import com.galrilor.airindex.bean.LevelDescription;
import com.galrilor.airindex.bean.AirLevelPalette;

import app.philips.control.ApplianceControl;
import app.philips.devicedisplay.DeviceDisplayHelper;
import app.util2.Accumulator;
import app.util2.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirQualityHistoryParser {

    /**
     * Set by parseEntries from the first entry's key. parseIaqiSeries sets it to "iaqi" before it
     * checks the array, so that method changes it even when it returns early.
     */
    public String dataType;

    /**
     * Replaced as a whole on each successful parse. It stays null until then and keeps its old
     * list when parsing fails.
     */
    public ArrayList<LevelDescription> records;

    /**
     * The pattern covers only the date and the hour, and parse(String) ignores trailing text, so
     * both full timestamps and 13-character hour keys map to the start of their hour. The
     * formatter holds mutable state, so one parser instance should be used by one thread at a
     * time.
     */
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH");

    public AirQualityHistoryParser() {
        // GMT makes hour keys read as UTC hours whatever the device time zone is.
        timestampFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Builds the temperature axis from the raw min and max, stores its five labels in the palette,
     * then emits one scaled point per hour bucket, with placeholder points filling the gaps.
     */
    private ArrayList<LevelDescription> buildTemperatureRecords(TreeMap<String, Accumulator> items, Date referenceDate,
                                                         float minTemp, float maxTemp, AirLevelPalette entryHelper) {
        ArrayList<LevelDescription> result = new ArrayList<>();
        float tempMin = (float) Math.floor(minTemp / 10);
        float tempMax = (float) Math.ceil(maxTemp / 10);
        if (tempMax - tempMin <= 2.0f) {
            tempMin -= 1.0f;
            tempMax += 1.0f;
        }
        // Example: min 215 and max 243 give 21 and 25, which are more than 2 apart, so padding is
        // 0.8. The bounds then become floor(20.2)=20 and ceil(25.8)=26, the midpoint is 23, and
        // the labels are 20.0, 21.5, 23.0, 24.5 and 26.0.
        final float padding = (tempMax - tempMin) * 0.2f;
        tempMin = (float) Math.floor(tempMin - padding);
        tempMax = (float) Math.ceil(tempMax + padding);
        float tempMid = (tempMin + tempMax) / 2;
        final ArrayList<String> labels = new ArrayList<>();
        labels.add(tempMin + "");
        // Quarter points between min and mid and between mid and max, so the five labels are
        // evenly spaced.
        labels.add((tempMid + tempMin) / 2 + "");
        labels.add(tempMid + "");
        labels.add((tempMid + tempMax) / 2 + "");
        labels.add(tempMax + "");
        entryHelper.putLabels("temp", labels);
        Date lastDate = referenceDate;
        for (final Map.Entry<String, Accumulator> entry : items.entrySet()) {
            final String timeKey = entry.getKey();
            final Date timestamp = parseTimestamp(timeKey);
            // TreeMap keys in this fixed format sort chronologically, so each gap runs forward in
            // time. A null reference date or an unparseable key skips the gap before the next
            // bucket.
            if (lastDate != null && timestamp != null) {
                fillHourlyRecords(lastDate.getTime(), timestamp.getTime(), result);
            }
            final Accumulator accumulator = entry.getValue();
            // Integer mean, then divided by 10. For example, a total of 650 over 3 readings gives
            // 216, then 21.
            int temp = accumulator.total / accumulator.count / 10;
            final Date pointTime = parseTimestamp(timeKey);
            // Integer division truncates toward zero, so any mean between -9 and 9 scales to 0 and
            // is stored as 1.
            if (temp == 0) {
                temp = 1;
            }
            result.add(LevelDescription.ofScaledValue(temp, tempMin, tempMax, pointTime));
            lastDate = timestamp;
        }
        // Pads with placeholders from the last bucket up to the current time.
        if (lastDate != null) {
            fillHourlyRecords(lastDate.getTime(), System.currentTimeMillis(), result);
        }
        return result;
    }

    /**
     * Looks up the palette labels for the model and sensor name, parses them to floats, and passes
     * them to the per-type factory for each hour's mean.
     */
    private ArrayList<LevelDescription> buildRecords(TreeMap<String, Accumulator> items, Date referenceDate,
                                              AirLevelPalette helper, String model, String dataType) {
        final String entryKey = DeviceDisplayHelper.getAirVibeSensorName(model, dataType);
        final ArrayList<String> labels = helper.getLabels(entryKey);
        final ArrayList<Float> values = ViewUtils.parseFloatList(labels);
        final ArrayList<LevelDescription> result = new ArrayList<>();
        Date lastDate = referenceDate;
        for (final Map.Entry<String, Accumulator> entry : items.entrySet()) {
            final String timeKey = entry.getKey();
            final Date timestamp = parseTimestamp(timeKey);
            if (lastDate != null && timestamp != null) {
                fillHourlyRecords(lastDate.getTime(), timestamp.getTime(), result);
            }
            final Accumulator accumulator = entry.getValue();
            // Integer mean: readings 35, 36 and 40 give 111 / 3 = 37.
            final int data = accumulator.total / accumulator.count;
            result.add(createRecordForType(data, timeKey, values, model, dataType));
            lastDate = timestamp;
        }
        if (lastDate != null) {
            fillHourlyRecords(lastDate.getTime(), System.currentTimeMillis(), result);
        }
        return result;
    }

    /**
     * Appends one time-only point for each whole hour strictly between the two times. A gap of one
     * hour or less, or a negative gap, adds nothing.
     */
    private void fillHourlyRecords(long lastTimeStamp, long timeStamp, ArrayList<LevelDescription> result) {
        // hours to fill -- convert timestamp to hours and subtract one hour as the items exist
        final long numHours = (timeStamp - lastTimeStamp - 3600000L) / 3600000L;
        // Example: starting at 10:00, 13:00 gives (3h - 1h) / 1h = 2 points, at 11:00 and 12:00. A
        // time of 12:30 truncates to 1 point, at 11:00.
        for (int i = 0; i < numHours; i++) {
            // The start time is advanced before each add, so the first placeholder is one hour
            // after it.
            LevelDescription point = LevelDescription.ofTimeOnly(lastTimeStamp += 3600000L);
            result.add(point);
        }
    }

    /**
     * Builds one record per JSON item for the given key, keeping input order and not filling gaps.
     */
    public static ArrayList<LevelDescription> parseRecords(final JSONArray items,
                                                    final String dataType, final ArrayList<Float> labels) {
        final ArrayList<LevelDescription> result = new ArrayList<>();
        if (items != null ) {
            final int len = items.length();
            if (len > 0) {
                final long now = System.currentTimeMillis();
                for (int i = 0 ; i < len ; i++) {
                    final JSONObject item = items.optJSONObject(i);
                    // A missing key yields 0xFFFF, which is passed to the factory unchanged.
                    final int value = item.optInt(dataType, 0xFFFF);
                    final String timeKey = item.optString("time");
                    final LevelDescription record = createRecord(value, timeKey, dataType, labels);
                    // Drops items of an unsupported type, for which createRecord returns null, and
                    // points stamped later than now.
                    if (record != null && now >= record.time.getTime()) {
                        result.add(record);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns null for empty or unparseable keys and prints the stack trace instead of throwing.
     */
    private Date parseTimestamp(String timeKey) {
        if (TextUtils.isEmpty(timeKey)) {
            return null;
        }
        try {
            return timestampFormat.parse(timeKey);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the "entry" array, groups the values by hour while tracking the overall min and max,
     * and then builds either temperature records or generic records.
     */
    private void parseEntries(String model, String strResponse, String dateStr, AirLevelPalette entryHelper) {
        if (strResponse == null) {
            return;
        }
        JSONObject data;
        try {
            data = new JSONObject(strResponse);
            TreeMap<String, Accumulator> items = new TreeMap<>();
            JSONArray jsonArray = data.optJSONArray("entry");
            if (jsonArray == null) {
                return;
            }
            final int len = jsonArray.length();
            String dataType = null;
            float minTemp = 0.0f;
            float maxTemp = 0.0f;
            for (int i = 0 ; i < len ; i++) {
                final JSONObject entry = jsonArray.optJSONObject(i);
                final JSONObject resource = entry.optJSONObject("resource");
                final String timeKey = resource.optString("timeStamp");
                final int convert = ViewUtils.parseIntValue(resource.optString("value"));
                // Only the first entry sets the type and seeds min and max. Later keys are
                // ignored, so entries with mixed keys are averaged together.
                if (dataType == null) {
                    dataType = resource.optString("key");
                    minTemp = convert;
                    maxTemp = minTemp;
                } else {
                    minTemp = Math.min(minTemp, convert);
                    maxTemp = Math.max(maxTemp, convert);
                }
                // Timestamps must have at least 13 characters. A shorter one throws
                // StringIndexOutOfBoundsException, which the JSONException handler does not catch.
                final String hourKey = timeKey.substring(0, 13);
                final Accumulator accumulator = items.get(hourKey);
                if (accumulator == null) {
                    items.put(hourKey, new Accumulator(convert));
                } else {
                    accumulator.add(convert);
                }
            }
            // A null result disables the leading gap fill in both builders.
            final Date referenceDate = parseTimestamp(dateStr);
            this.dataType = dataType;
            if ("temp".equals(dataType)) {
                records = buildTemperatureRecords(items, referenceDate, minTemp, maxTemp, entryHelper);
            } else {
                records = buildRecords(items, referenceDate, entryHelper, model, dataType);
            }
        } catch (final JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps four type keys to their LevelDescription factories. Any other type yields null, which
     * parseRecords then drops.
     */
    private static LevelDescription createRecord(int value, String timeKey,
                                          String type, ArrayList<Float> labels) {
        Date timestamp = ViewUtils.parseDate(timeKey, 3);
        if ("iaql".equals(type)) {
            return LevelDescription.ofMonth(value, timestamp);
        } else if ("pm25".equals(type)) {
            return LevelDescription.ofIndexList(value, timestamp, labels);
        } else if ("tvoc".equals(type)) {
            return LevelDescription.ofLevelFour(value, timestamp);
        } else if ("rh".equals(type)) {
            return LevelDescription.ofHumidity(value, timestamp);
        }
        return null;
    }

    /**
     * Picks a factory by model first and then by type. For the special model, only pm25, co2 and
     * rh are mapped.
     */
    private LevelDescription createRecordForType(int data, String timeKey,
                                          ArrayList<Float> labels,
                                          String model, String type) {
        Date date = parseTimestamp(timeKey);
        LevelDescription record = null;
        if (DeviceDisplayHelper.isAs350Model(model)) {
            if ("pm25".equals(type)) {
                record = LevelDescription.ofAqiLevel(data, date, labels);
            } else if ("co2".equals(type)) {
                record = LevelDescription.ofAqiLevelDark(data, date, labels);
            } else if ("rh".equals(type)) {
                record = LevelDescription.ofPercentage(data, date);
            }
        } else {
            if ("pm25".equals(type)) {
                record = LevelDescription.ofIndexList(data, date, labels);
            } else if ("iaql".equals(type)) {
                record = LevelDescription.ofMonth(data, date);
            } else if ("iaqi".equals(type)) {
                record = LevelDescription.ofIndexSeries(data, date, labels);
            } else if ("rh".equals(type)) {
                record = LevelDescription.ofHumidity(data, date);
            } else if ("tvoc".equals(type)) {
                record = LevelDescription.ofLevelFour(data, date);
            }
        }
        // Unmapped types still produce a plain record carrying only the value and time, so
        // buildRecords never adds null.
        if (record == null) {
            record = new LevelDescription();
            record.value = data;
            record.time = date;
        }
        return record;
    }

    /**
     * Returns without touching the fields when the palette or the response is missing.
     */
    public void parseDeviceHistory(ApplianceControl device, String strResponse, String dateStr,
                                   AirLevelPalette entryHelper) {
        if (entryHelper == null || strResponse == null || strResponse.isEmpty()) {
            return;
        }
        String model = device.getModelId();
        if (model == null)
            model = "AS350"; // fall back to AS350 when the model is unknown
        parseEntries(model, strResponse, dateStr, entryHelper);
    }

    /**
     * Unlike parseDeviceHistory, this passes a null model id straight to parseEntries.
     */
    public void parseHistory(ApplianceControl device, String strResponse, String dateStr,
                             AirLevelPalette entryHelper) {
        if (entryHelper == null || strResponse == null || strResponse.isEmpty()) {
            return;
        }
        String model = device.getModelId();
        parseEntries(model, strResponse, dateStr, entryHelper);
    }

    /**
     * Parses the "Series" array of Timestamp and DataKeyValuePairs.aqi pairs, grouped by hour,
     * through buildRecords with a fixed model id.
     */
    public void parseIaqiSeries(String strResponse, String dateStr, AirLevelPalette entryHelper) {
        if (entryHelper == null || strResponse == null || strResponse.isEmpty()) {
            return;
        }
        this.dataType = "iaqi";
        TreeMap<String, Accumulator> items = new TreeMap<>();
        try {
            JSONObject jsonObject = new JSONObject(strResponse);
            JSONArray jsonArray = jsonObject.optJSONArray("Series");
            if (jsonArray == null) {
                return;
            }
            final int len = jsonArray.length();
            if (len < 1) {
                return;
            }
            for (int i = 0; i < len; i++) {
                JSONObject entry = jsonArray.getJSONObject(i);
                final String timeKey = entry.optString("Timestamp");
                final JSONObject resource = entry.optJSONObject("DataKeyValuePairs");
                // optString gives "" for a missing aqi, so Integer.parseInt throws
                // NumberFormatException, which is not caught here.
                final int convert = Integer.parseInt(resource.optString("aqi"));
                final String hourKey = timeKey.substring(0, 13);
                final Accumulator accumulator = items.get(hourKey);
                if (accumulator == null) {
                    items.put(hourKey, new Accumulator(convert));
                } else {
                    accumulator.add(convert);
                }
            }
            final Date referenceDate = parseTimestamp(dateStr);
            this.records = buildRecords(items, referenceDate, entryHelper, "AC4373", this.dataType);
        } catch (final JSONException ex) {
            ex.printStackTrace();
        } finally {
            // Runs on every exit, including the early returns. The built records do not reference
            // the map.
            items.clear();
        }
    }
}
