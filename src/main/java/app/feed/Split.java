/*
 * Holds one timing point of a distance and parses the text that sets its distance.
 * SegmentEntry.getLength matches segmentId against a segment's id and reads distance as metres.
 * The fields are parcelled in the order id, name, segmentId, distance, and CREATOR reads them back
 * in that order.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A timing point (split) of a distance: its id, title, the segment it belongs to and its distance
 * from the start in metres.
 */
public final class Split implements Parcelable {
    public String id;
    public String name;
    public String segmentId;
    public int distance;

    public Split() {
        this.id = "";
        this.name = "";
        this.segmentId = "";
        this.distance = 0;
    }

    /**
     * The id the results API takes as the time filter.
     */
    public String getTimeKey() {
        return this.id;
    }

    /**
     * Non-numeric text leaves the previous distance.
     */
    public void setLength(String s) {
        // Example: " 21097 " gives 21097, and "21.1" keeps the old value. A null s throws
        // NullPointerException, which is not caught.
        try {
            this.distance = Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
        }
    }

    public static final Parcelable.Creator<Split> CREATOR = new Parcelable.Creator<Split>() {
        public Split createFromParcel(Parcel parcel) {
            Split obj = new Split();
            obj.id = parcel.readString();
            obj.name = parcel.readString();
            obj.segmentId = parcel.readString();
            obj.distance = parcel.readInt();
            return obj;
        }

        public Split[] newArray(int size) {
            return new Split[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.id);
        parcel.writeString(this.name);
        parcel.writeString(this.segmentId);
        parcel.writeInt(this.distance);
    }
}
