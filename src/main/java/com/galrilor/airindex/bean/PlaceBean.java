/*
 * Models a place, such as a locality or a station, with coordinates, a parent place, and a brief
 * text with its color. It can be filled from a server JSON object, from a database cursor row
 * (which also sets orderIndex and fromDatabase), or from a Parcel, and each source fills a
 * different subset of fields. Parcel writing and reading carry only the id, name, type,
 * coordinates, brief text and brief color, so the parent, description, displayMode and orderIndex
 * do not survive a parcel round trip. toJson sends only the id, type and name.
 */
package com.galrilor.airindex.bean;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceBean implements Parcelable {
    public boolean fromDatabase = false; // indicates query from database
    /**
     * Starts at 3 and is carried over by copy().
     */
    public int displayMode = 3;
    public String placeId;
    public String name;
    public String type;
    public double latitude;
    public double longitude;
    public String parentPlaceId;
    public String parentPlaceName;
    public int orderIndex;

    // brief indicator
    public String briefText;
    public int briefColor;

    public String description;

    public PlaceBean(){
    }

    // copies all fields except description, orderIndex and fromDatabase
    public PlaceBean copy() {
        PlaceBean place = new PlaceBean();
        place.placeId = this.placeId;
        place.name = this.name;
        place.type = this.type;
        place.briefText = this.briefText;
        place.briefColor = this.briefColor;
        place.latitude = this.latitude;
        place.longitude = this.longitude;
        place.parentPlaceId = this.parentPlaceId;
        place.parentPlaceName = this.parentPlaceName;
        place.displayMode = this.displayMode;
        return place;
    }

    /**
     * Returns true only for the type strings locality and administrative_area_level_1. Any other
     * type, including null, gives false.
     */
    public boolean isLocalityLevel() {
        if ("locality".equals(type)) {
            return true;
        } else if ("administrative_area_level_1".equals(type)) {
            return true;
        }
        return false;
    }

    public boolean isStation(){
        return "station".equals(type);
    }

    /**
     * A null parent is ignored and leaves the current parent id and name unchanged.
     */
    public void setParentPlace(PlaceBean parent) {
        if (parent == null) return;
        this.parentPlaceId = parent.placeId;
        this.parentPlaceName = parent.name;
    }


    public JSONObject toJson() throws JSONException{
        JSONObject json = new JSONObject();
        json.put("place_id", placeId);
        json.put("type", type);
        json.put("name", name);
        return json;
    }

    public static final Creator<PlaceBean> CREATOR = new Creator<PlaceBean>() {
        public PlaceBean createFromParcel(Parcel source) {
            return new PlaceBean(source);
        }

        public PlaceBean[] newArray(int size) {
            return new PlaceBean[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.placeId);
        dest.writeString(this.name);
        dest.writeString(this.type);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.briefText);
        dest.writeInt(this.briefColor);
    }

    public PlaceBean(JSONObject data) {
        if (data == null) return;
        name = data.optString("name");
        placeId = data.optString("place_id");
        type = data.optString("type");
        description = data.optString("description");
        // optDouble returns NaN for a missing lat or lon, so a place without coordinates holds NaN
        // rather than 0.
        latitude = data.optDouble("lat");
        longitude = data.optDouble("lon");

        final JSONObject brief = data.optJSONObject("brief");
        if (brief != null) {
            briefText = brief.optString("text");
            // The brief color must be a string that Color.parseColor accepts, such as a hex color;
            // any other string makes parseColor throw, and this constructor lets the exception
            // through.
            briefColor = Color.parseColor(brief.optString("color"));
        }
    }

    /**
     * The cursor must already be positioned on a row, and each column is looked up by name.
     * fromDatabase is set last to mark that the place came from storage.
     */
    public PlaceBean(Cursor cursor) {
        if (cursor == null) return;

        placeId = cursor.getString(cursor.getColumnIndex("PLACE_ID"));
        name = cursor.getString(cursor.getColumnIndex("NAME"));
        type = cursor.getString(cursor.getColumnIndex("TYPE"));
        latitude = cursor.getDouble(cursor.getColumnIndex("LATITUDE"));
        longitude = cursor.getDouble(cursor.getColumnIndex("LONGITUDE"));
        parentPlaceId = cursor.getString(cursor.getColumnIndex("PARENT_PLACE_ID"));
        parentPlaceName = cursor.getString(cursor.getColumnIndex("PARENT_PLACE_NAME"));
        orderIndex = cursor.getInt(cursor.getColumnIndex("ORDER_INDEX"));

        fromDatabase = true;
    }

    /**
     * Fields are read in the order writeToParcel wrote them; all fields that are not parcelled
     * keep their defaults.
     */
    protected PlaceBean(Parcel in) {
        this.placeId = in.readString();
        this.name = in.readString();
        this.type = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.briefText = in.readString();
        this.briefColor = in.readInt();
    }
}
