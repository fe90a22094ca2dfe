package com.galrilor.airindex.card;

import com.galrilor.airindex.App;
import com.galrilor.airindex.model.AirIndex;
import com.galrilor.airindex.model.City;
import com.galrilor.airindex.util.IndexTable;

/**
 * An advisory card of the older main screen: a title or a message, or the level of a place's
 * index. Cards of higher priority come first.
 */
public class AdvisoryCard extends CardItem2 {
    public final int priority;
    public String title;
    public String message;

    public AdvisoryCard(int priority) {
        super(3);
        this.priority = priority;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The index and its level at the station, or else at the city in the given source ("gov" or
     * "embassy").
     */
    public void update(City station, City city, String source) {
        City place = station != null ? station : city;
        AirIndex readings = station != null ? station.getGovData()
                : "embassy".equals(source) ? city.getNetData() : city.getGovData();
        title = place.getName();
        message = readings == null || readings.aqi < 0 ? null
                : readings.aqi + " " + IndexTable.getInstance().getIndexLevel(readings.aqi, source == null ? "gov" : source);
    }
}
