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
    /** Marker text and colour, from the reading. */
    public String value;
    public int color;
    /** The place's map_point_mode; "tiny" draws a dot instead of a value bubble. */
    public String mode;

    public MapPoint(String name, String id, double latitude, double longitude) {
        this.name = name;
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public MapPoint(String name, String id, double latitude, double longitude, JSONObject reading) {
        this(name, id, latitude, longitude);
        value = reading.optString("value");
        String colorText = reading.optString("color");
        if (!TextUtils.isEmpty(colorText)) {
            color = Color.parseColor(colorText);
        }
    }

    public void setColor(int color) {
        this.color = color;
    }
}
