/*
 * Builds color and threshold tables for air-level display from one JSON configuration object. The
 * JSON constructor hands five sub-objects to one parser each, and every parser reads only the
 * entry stored under jsonKey. The results are maps from a category key to a list, plus one flat
 * list of index colors. A sub-object that is absent leaves its field null. A parse error leaves a
 * partly filled map, because entries put before the failing key stay.
 */
package com.galrilor.airindex.bean;

import android.graphics.Color;

import androidx.annotation.Nullable;

import app.util2.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 负责空气等级显示的颜色 */
public class AirLevelPalette {
    /**
     * Selects which entry of every sub-object is read; must be set before any parse method runs.
     */
    public String jsonKey;
    public String category;

    /**
     * Filled by parseNames; stays empty, not null, when the names object exists but lacks jsonKey.
     */
    public HashMap<String, String> names;
    /**
     * Category key to colors packed as ARGB ints by Color.parseColor.
     */
    public HashMap<String, ArrayList<Integer>> colors;
    public HashMap<String, ArrayList<String>> levels;
    /**
     * Numeric form of breakPointLabels, built from the same string list under the same key, so
     * both maps share keys.
     */
    public HashMap<String, ArrayList<Float>> breakPoints;
    public HashMap<String, ArrayList<String>> breakPointLabels;

    /**
     * 指数对应的颜色
     */
    @Nullable
    public ArrayList<Integer> indexColors;

    /**
     * Leaves every map null, so getLabels and getColors return null until data is put in some
     * other way.
     */
    public AirLevelPalette(String jsonKey, String category) {
        this.jsonKey = jsonKey;
        this.category = category;
    }

    private void parseNames(JSONObject json){
        if(json == null) return;
        try {
            names = new HashMap<>();
            // optJSONObject returns null for a missing key, so this exits quietly with names
            // already empty.
            JSONObject o = json.optJSONObject(jsonKey);
            if (o == null) return;
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String key = it.next();
                names.put(key, o.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseLevels(JSONObject json){
        if(json == null) return;
        levels = new HashMap<>();
        parseStringLists(json, levels);
    }

    /**
     * Fills the given map with key to string list from the object under jsonKey. getJSONObject
     * throws when jsonKey is missing; the catch then leaves the map as far as it got.
     */
    private void parseStringLists(JSONObject json, HashMap<String, ArrayList<String>> map) {
        try {
            // Named colors but holds whatever sub-object was passed in, here the levels.
            JSONObject colors = json.getJSONObject(jsonKey);
            Iterator<String> it = colors.keys();
            while (it.hasNext()) {
                ArrayList<String> list = new ArrayList<>();
                String key = it.next();
                JSONArray names = colors.getJSONArray(key);
                int length = names.length();
                for (int i = 0; i < length; i++) {
                    String s = names.getString(i);
                    list.add(s);
                }
                map.put(key, list);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    private void parseBreakPoints(JSONObject json){
        if(json == null) return;
        breakPointLabels = new HashMap<>();
        breakPoints = new HashMap<>();
        try {
            JSONObject colors = json.getJSONObject(jsonKey);
            Iterator<String> it = colors.keys();
            while (it.hasNext()) {
                ArrayList<String> list = new ArrayList<>();
                String key = it.next();
                JSONArray names = colors.getJSONArray(key);
                int length = names.length();
                for (int i = 0; i < length; i++) {
                    String s = names.getString(i);
                    list.add(s);
                }
                breakPointLabels.put(key, list);
                // Converts the same list just stored as labels, so for key k both maps describe
                // one set of thresholds.
                breakPoints.put(key, ViewUtils.toFloatList(list));
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    private void parseColors(JSONObject json){

        if(json == null) return;

        colors = new HashMap<>();
        try {
            // This local shadows the colors field, which is why the store below goes through
            // this.colors.
            JSONObject colors = json.getJSONObject(jsonKey);
            Iterator<String> it = colors.keys();
            while (it.hasNext()) {
                ArrayList<Integer> list = new ArrayList<>();
                String key = it.next();
                JSONArray names = colors.getJSONArray(key);
                int length = names.length();
                for (int i = 0; i < length; i++) {
                    String s = names.getString(i);
                    // Accepts forms such as "#RRGGBB" or a color name; other text throws
                    // IllegalArgumentException, which is not a JSONException and so is not caught
                    // here.
                    int color = Color.parseColor(s);
                    list.add(color);
                }
                this.colors.put(key, list);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    private void parseIndexColors(JSONObject json){
        if(json == null) return;
        try {
            indexColors = new ArrayList<>();
            // Unlike the map parsers, the value under jsonKey here is itself an array of color
            // strings.
            JSONArray jsonArray = json.optJSONArray(jsonKey);
            if (jsonArray == null) return;
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                String s = jsonArray.getString(i);
                int color = Color.parseColor(s);
                indexColors.add(color);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * The parameter shadows the category field, so the lookup uses the caller's key; an unknown
     * key gives null.
     */
    public ArrayList<String> getLabels(String category){
        if(ViewUtils.isNullOrEmpty(breakPointLabels)) return null;
        return breakPointLabels.get(category);
    }
    public ArrayList<Integer> getColors(String category){
        if(ViewUtils.isNullOrEmpty(colors)) return null;
        return colors.get(category);
    }

    /**
     * Writes only into an existing non-empty label map, under a prefixed key. For example "co2" is
     * stored as "AirVibe_co2", and any category outside the four listed is ignored.
     */
    public void putLabels(String category, ArrayList<String> labels){
        if(ViewUtils.isNullOrEmpty(breakPointLabels)) return;
        if("pm25".equals(category)) breakPointLabels.put("AirVibe_pm25", labels);
        else if("co2".equals(category)) breakPointLabels.put("AirVibe_co2", labels);
        else if("temp".equals(category)) breakPointLabels.put("AirVibe_temperature", labels);
        else if("rh".equals(category)) breakPointLabels.put("AirVibe_humidity", labels);
    }

    /**
     * json must not be null; a missing sub-object reaches its parser as null and leaves that field
     * null.
     */
    public AirLevelPalette(String jsonKey, String category, JSONObject json) {
        this.jsonKey = jsonKey;
        this.category = category;

        parseNames(json.optJSONObject("names"));
        parseLevels(json.optJSONObject("levels"));
        parseBreakPoints(json.optJSONObject("break_point"));
        parseColors(json.optJSONObject("colors"));
        parseIndexColors(json.optJSONObject("idx_color"));
    }
}
