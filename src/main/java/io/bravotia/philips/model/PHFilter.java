/*
 * Holds one filter's display and status state for an appliance: catalog text and links copied in
 * from FilterData, a lifetime and remaining time from which a whole-number percentage is derived,
 * visibility and warning flags, and a string resource for the action chosen by actionType.
 * Instances cross Android component boundaries as Parcelable, so writeToParcel and the Parcel
 * constructor must keep the same field order. compareTo orders by remaining percentage, while
 * equals and hashCode look only at identity-like fields, never at remaining time or status.
 */
package io.bravotia.philips.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import common.Strings;

import filters.FilterData;

import io.bravotia.philips.appliance.R;

import java.util.ArrayList;
import java.util.Objects;

public class PHFilter implements Parcelable, Comparable<PHFilter> {
   public String name, subtitle, description;
    public String iconUrl;
    /**
     * Zero means no known lifetime; both setters hide the filter in that case, and the percentage
     * is never computed while it is zero.
     */
    public int lifetime = 0;
    public int remainingTime = 0;
    /**
     * Percentage of lifetime left, rounded up by updateRemainingRatio.
     */
    public int remainingRatio = 0;
    public int iconRes;
    public int statusColor;
    public String statusText;
    public String imageUrl;
    public String purchaseUrl;
    public String maintenanceUrl;
    public boolean highlighted = false;
    public boolean visible = true;
    public boolean resettable = true;
    public boolean warning = false;

    /**
     * A value of 1 selects the clean action; any other value selects replace.
     */
    public int actionType;
    public int action;
    public String command;
    /**
     * Raw list taken by reference from FilterData in copyFrom; it is neither written to nor read
     * from the parcel.
     */
    public ArrayList items;

    /**
     * Chooses the action resource once, here; assigning actionType later does not change action.
     */
    public PHFilter(String name, int actionType, String command) {
        this.name = name;
        this.command = command;
        this.actionType = actionType;
        if(1 == actionType) {
            action = R.string.Philips_FilterClean;
        } else {
            action = R.string.Philips_FilterReplace;
        }
    }

    public PHFilter(String name, int lifetime, int actionType, String command) {
        this(name, actionType, command);
        this.lifetime = lifetime;
    }

    public PHFilter(String name, int actionType ){
        this(name, actionType, null);
    }

    public PHFilter(String name, int lifetime, int actionType) {
        this(name, lifetime, actionType, null);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with each boolean stored as one
     * byte where non-zero means true.
     */
    protected PHFilter(Parcel in) {
        name = in.readString();
        subtitle = in.readString();
        description = in.readString();
        iconUrl = in.readString();
        lifetime = in.readInt();
        remainingTime = in.readInt();
        remainingRatio = in.readInt();
        iconRes = in.readInt();
        statusColor = in.readInt();
        statusText = in.readString();
        imageUrl = in.readString();
        purchaseUrl = in.readString();
        maintenanceUrl = in.readString();
        highlighted = in.readByte() != 0;
        visible = in.readByte() != 0;
        resettable = in.readByte() != 0;
        warning = in.readByte() != 0;
        actionType = in.readInt();
        action = in.readInt();
        command = in.readString();
    }

    public static final Creator<PHFilter> CREATOR = new Creator<PHFilter>() {
        @Override
        public PHFilter createFromParcel(Parcel in) {
            return new PHFilter(in);
        }

        @Override
        public PHFilter[] newArray(int size) {
            return new PHFilter[size];
        }
    };

    /**
     * Parses the lifetime text with Strings.parseLifetime, then applies the same hide and update
     * rules as setLifetimeAndRemaining.
     */
    public void setLifetimeText(String text, int remaining) {
        int lifetime = Strings.parseLifetime(text);
        setLifetimeAndRemaining(lifetime, remaining);
    }

    // A remaining value of 65535 or a lifetime of 0 hides the filter
    public void setLifetimeAndRemaining(int lifetime, int remaining) {
        // The hide check runs before anything is stored, so a hidden filter keeps its previous
        // lifetime, remaining time and percentage.
        if(65535 == remaining || 0 == lifetime) {
            visible = false;
        } else {
            visible = true;
            // The ratio is recomputed only when lifetime or remaining differs from the stored value.
            if(this.remainingTime != remaining || this.lifetime != lifetime) {
                this.lifetime = lifetime;
                this.remainingTime = remaining;
                updateRemainingRatio();
            }
        }
    }

    /**
     * Depends on a lifetime already set by a constructor or setLifetimeAndRemaining; unlike that
     * method, a remaining value of 65535 does not hide the filter here.
     */
    public void setRemainingTime(int remaining) {
        if(0 == lifetime) {
            visible = false;
        } else {
            visible = true;
            if(this.remainingTime != remaining) {
                this.remainingTime = remaining;
                updateRemainingRatio();
            }
        }
    }

    private void updateRemainingRatio() {
        // Callers guarantee lifetime is non-zero. Example: remaining 1000 of lifetime 4800 gives
        // 1000*100/4800 = 20.83, stored as 21. Remaining above lifetime gives more than 100.
        remainingRatio = (int)Math.ceil(remainingTime*100.0f/lifetime);
    }

    @Override
    public int compareTo(PHFilter f) {
        // Ascending order, so sorting puts the filter with the least life left first.
        return Float.compare(this.remainingRatio, f.remainingRatio);
    }

    /**
     * A null argument changes nothing. Every copied field is overwritten even when the source
     * value is null, except iconUrl, which keeps its current value when the new one is null or
     * empty.
     */
    public void copyFrom(FilterData data) {
        if(data != null ) {
            name = data.name;
            subtitle = data.subtitle;
            description = data.description;

            imageUrl = data.imageUrl;
            purchaseUrl = data.purchaseUrl;
            maintenanceUrl = data.maintenanceUrl;
            items = data.items;
            if (!TextUtils.isEmpty(data.iconUrl)) iconUrl = data.iconUrl;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PHFilter filter = (PHFilter) o;
        // Remaining time, percentage and status are ignored, so two readings of the same filter
        // compare equal.
        return  actionType == filter.actionType &&
                lifetime == filter.lifetime &&
                Objects.equals(this.name, filter.name) &&
                Objects.equals(this.imageUrl, filter.imageUrl) &&
                Objects.equals(this.purchaseUrl, filter.purchaseUrl);
    }

    @Override
    public int hashCode() {
        // Sums the hashes of exactly the fields that equals compares, which keeps the two
        // consistent.
        return actionType + lifetime +
                (null == name ? 0 : name.hashCode()) +
                (null == imageUrl ? 0 : imageUrl.hashCode()) +
                (null == purchaseUrl ? 0 : purchaseUrl.hashCode());
    }

    @Override
    public String toString() {
        return "PHFilter{" +
                "name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", lifetime=" + lifetime +
                ", remainingTime=" + remainingTime +
                ", remainingRatio=" + remainingRatio +
                ", icon=" + iconRes +
                ", statusColor=" + statusColor +
                ", statusText='" + statusText + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", purchaseURL='" + purchaseUrl + '\'' +
                ", maintenanceUrl='" + maintenanceUrl + '\'' +
                ", visible=" + visible +
                ", warning=" + warning +
                ", actionType=" + actionType +
                ", action=" + action +
                ", command='" + command + '\'' +
                '}';
    }

    /**
     * Field order must match the Parcel constructor; adding a field means adding it to both in the
     * same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(subtitle);
        dest.writeString(description);
        dest.writeString(iconUrl);
        dest.writeInt(lifetime);
        dest.writeInt(remainingTime);
        dest.writeInt(remainingRatio);
        dest.writeInt(iconRes);
        dest.writeInt(statusColor);
        dest.writeString(statusText);
        dest.writeString(imageUrl);
        dest.writeString(purchaseUrl);
        dest.writeString(maintenanceUrl);
        dest.writeByte((byte) (highlighted ? 1 : 0));
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeByte((byte) (resettable ? 1 : 0));
        dest.writeByte((byte) (warning ? 1 : 0));
        dest.writeInt(actionType);
        dest.writeInt(action);
        dest.writeString(command);
    }
}
