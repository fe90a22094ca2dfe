/*
 * Wraps one ranking entry from JSON: the ranking string plus a nested place and reading. Each
 * nested object is parsed by its own JSON constructor, and a missing nested object leaves that
 * part's fields at their defaults.
 */
package com.galrilor.airindex.bean;

import org.json.JSONObject;

public class RankingBean {
    public String ranking;
    public PlaceBean place;
    public ReadingBean reading;

    public RankingBean(){

    }

    public RankingBean(JSONObject data){
        this.ranking = data.optString("ranking");
        int diff = data.optInt("diff");

        // parse place data
        JSONObject placeData = data.optJSONObject("place");
        this.place = new PlaceBean(placeData);

        // parse reading data
        JSONObject readingData = data.optJSONObject("reading");
        this.reading = new ReadingBean(readingData);
    }

}
