package mapdata;

import android.graphics.Color;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * One reading of one place, as a point on the map.
 */
public class MapPoint {
    public String name;
    public String id;
    public double latitude;
    public double longitude;
    /** Marker colour and text, from the reading. */
    public int color;
    public String valueText;
    /** The place's map_point_mode; "tiny" draws a dot instead of a value bubble. */
    public String mode;

    public MapPoint(String name, String id, double latitude, double longitude, JSONObject reading) {
        this.name = name;
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        valueText = reading.optString("value");
        String colorText = reading.optString("color");
        if (!TextUtils.isEmpty(colorText)) {
            color = Color.parseColor(colorText);
        }
    }
}
