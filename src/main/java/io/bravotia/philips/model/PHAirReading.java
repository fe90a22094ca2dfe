package io.bravotia.philips.model;

import android.os.Parcelable;

/**
 * One air reading (PM2.5, humidity, TVOC, ...) as the reading views show it: its kind and type, the
 * display name, value text, level, unit, level colour and the ratio of the value on its scale.
 */
public abstract class PHAirReading implements Parcelable {
    public String type;
    public String kind;
    public String name;
    public String value;
    public String level;
    public String unit;
    public String allergens;
    public float ratio;
    public int color;
    /** The string resource of the level text, used while there is no level from data. */
    public int levelTextRes;
}
