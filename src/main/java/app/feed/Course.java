/*
 * Parcelable holder for one course record. It keeps the names and nation, the record time both as
 * feed text in label and as seconds in time, and two grace periods. The two setters parse feed
 * text into the grace fields. CREATOR reads the nine fields back in writeToParcel's order.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A course record (RaceRecord of the event data): the record time for one gender and nation, with
 * the grace periods the live tracker allows before the record counts as beaten.
 */
public final class Course implements Parcelable {
    public String name;
    public String longTitle;
    public String license;
    public String nation;
    public String nationCode;
    /** The record time as written in the feed, e.g. "1:02:03". */
    public String label;
    /** The record time in seconds. */
    public int time;
    /**
     * Both grace periods start at 0 and change only through the two setters or parceling.
     */
    public int graceDefault;
    public int graceFinished;

    public Course() {
        this.name = "";
        this.longTitle = "";
        this.license = "";
        this.nation = "";
        this.nationCode = "";
        this.label = "";
        this.time = 0;
        this.graceDefault = 0;
        this.graceFinished = 0;
    }

    /**
     * Non-numeric text leaves the previous value.
     */
    public void setMaxDelay(String s) {
        try {
            // There is no trim here, unlike Category, so " 30" also fails and keeps the previous
            // value. A null s makes parseInt throw NumberFormatException, which is caught the same
            // way.
            this.graceDefault = Integer.parseInt(s);
        } catch (NumberFormatException ex) {
        }
    }

    /**
     * Same parsing rule as setMaxDelay, applied to graceFinished: "45" gives 45, and "45s" keeps
     * the previous value.
     */
    public void setMaxDelayFg(String s) {
        try {
            this.graceFinished = Integer.parseInt(s);
        } catch (NumberFormatException ex) {
        }
    }

    public static final Parcelable.Creator<Course> CREATOR = new Parcelable.Creator<Course>() {
        public Course createFromParcel(Parcel parcel) {
            Course obj = new Course();
            // The reads follow the write order.
            obj.name = parcel.readString();
            obj.longTitle = parcel.readString();
            obj.license = parcel.readString();
            obj.nation = parcel.readString();
            obj.nationCode = parcel.readString();
            obj.label = parcel.readString();
            obj.time = parcel.readInt();
            obj.graceDefault = parcel.readInt();
            obj.graceFinished = parcel.readInt();
            return obj;
        }

        public Course[] newArray(int size) {
            return new Course[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Writes must stay in exactly the order CREATOR reads them: six strings, then time and the two
     * grace periods.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.name);
        parcel.writeString(this.longTitle);
        parcel.writeString(this.license);
        parcel.writeString(this.nation);
        parcel.writeString(this.nationCode);
        parcel.writeString(this.label);
        parcel.writeInt(this.time);
        parcel.writeInt(this.graceDefault);
        parcel.writeInt(this.graceFinished);
    }
}
