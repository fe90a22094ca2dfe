package com.galrilor.airindex.qrcode;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What QRCodeActivity shows: the text to encode, the name and extra line under the code, and the
 * seconds until the code expires (-1 for never).
 */
public class QRCodeContent implements Parcelable {
    public final String code;
    public final String name;
    public final String extra;
    public final int expireSeconds;

    public QRCodeContent(String code, String name, String extra, int expireSeconds) {
        this.code = code;
        this.name = name;
        this.extra = extra;
        this.expireSeconds = expireSeconds;
    }

    private QRCodeContent(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(extra);
        dest.writeInt(expireSeconds);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QRCodeContent> CREATOR = new Creator<QRCodeContent>() {
        @Override
        public QRCodeContent createFromParcel(Parcel in) {
            return new QRCodeContent(in);
        }

        @Override
        public QRCodeContent[] newArray(int size) {
            return new QRCodeContent[size];
        }
    };
}
