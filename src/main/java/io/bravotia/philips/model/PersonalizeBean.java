package io.bravotia.philips.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The answers of the personalisation survey: the chosen readings (indices and their labels),
 * how long the user has lived there (dateIndex) and the room (roomIndex). -1 means not answered.
 * The survey is sent and read back as {"reading": [..], "date": [i], "room": [i]}.
 */
public class PersonalizeBean implements Parcelable {
    public ArrayList<Integer> readingIndices = new ArrayList<>();
    public String readingLabels;
    public int dateIndex = -1;
    public String dateText;
    public int roomIndex = -1;
    public String roomText;

    public PersonalizeBean() {
    }

    public PersonalizeBean(JSONObject userSelection) {
        if (userSelection == null) return;
        JSONArray readings = userSelection.optJSONArray("reading");
        if (readings != null) {
            for (int i = 0; i < readings.length(); i++) readingIndices.add(readings.optInt(i));
        }
        dateIndex = first(userSelection.optJSONArray("date"));
        roomIndex = first(userSelection.optJSONArray("room"));
    }

    private static int first(JSONArray array) {
        return array == null || array.length() == 0 ? -1 : array.optInt(0, -1);
    }

    public HashMap<String, Integer[]> toRemark() {
        HashMap<String, Integer[]> remark = new HashMap<>();
        remark.put("reading", readingIndices == null ? new Integer[0] : readingIndices.toArray(new Integer[0]));
        remark.put("date", new Integer[]{dateIndex});
        remark.put("room", new Integer[]{roomIndex});
        return remark;
    }

    protected PersonalizeBean(Parcel in) {
        readingIndices = new ArrayList<>();
        in.readList(readingIndices, Integer.class.getClassLoader());
        readingLabels = in.readString();
        dateIndex = in.readInt();
        dateText = in.readString();
        roomIndex = in.readInt();
        roomText = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(readingIndices);
        dest.writeString(readingLabels);
        dest.writeInt(dateIndex);
        dest.writeString(dateText);
        dest.writeInt(roomIndex);
        dest.writeString(roomText);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PersonalizeBean> CREATOR = new Creator<PersonalizeBean>() {
        @Override
        public PersonalizeBean createFromParcel(Parcel in) {
            return new PersonalizeBean(in);
        }

        @Override
        public PersonalizeBean[] newArray(int size) {
            return new PersonalizeBean[size];
        }
    };
}
