/*
 * Map overlay image with its URL, plus its north-east and south-west corners as {lat, lon} pairs
 * read from JSON. label is not set here.
 */
package com.galrilor.airindex.bean;

import org.json.JSONObject;

public class ImageBounds {
    public String imageUrl;
    public double[] northEast;
    public double[] southWest;

    public String label;

    public ImageBounds() {}

    public ImageBounds(JSONObject json) {
        // Null JSON leaves every field null.
        if(json == null) return;
        this.imageUrl = json.optString("image_url");
        JSONObject nw = json.optJSONObject("north_west");
        JSONObject ne = json.optJSONObject("north_east");
        JSONObject sw = json.optJSONObject("south_west");
        JSONObject se = json.optJSONObject("south_east");
        // Precondition: all four corner objects are present. optDouble returns NaN for a missing
        // lat or lon, and that NaN is stored as is.
        double nwLat = nw.optDouble("lat");
        double nwLon = nw.optDouble("lon");
        double neLat = ne.optDouble("lat");
        double neLon = ne.optDouble("lon");
        this.northEast = new double[]{neLat, neLon};
        double swLat = sw.optDouble("lat");
        double swLon = sw.optDouble("lon");
        this.southWest = new double[]{swLat, swLon};
        double seLat = se.optDouble("lat");
        double seLon = se.optDouble("lon");
    }
}
