/*
 * Holds one home-feed record as plain public fields and passes it between components through a
 * Parcel. CREATOR reads the five strings and then the three sizes in exactly the order
 * writeToParcel writes them. Adding or moving a field means changing both methods the same way, or
 * every later value is read into the wrong field.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One record of the home feed: its type, a background image and three text lines with their text
 * sizes (in dp).
 */
public final class FeedRecord implements Parcelable {
    public String recordType;
    public String backgroundPath;
    public String textLine1;
    public String textLine2;
    public String textLine3;
    public int textSize1;
    public int textSize2;
    public int textSize3;

    /**
     * Every text starts as an empty string and every size at 0, so a record built here holds no
     * null text until a caller sets one.
     */
    public FeedRecord() {
        this.recordType = "";
        this.backgroundPath = "";
        this.textLine1 = "";
        this.textLine2 = "";
        this.textLine3 = "";
        this.textSize1 = 0;
        this.textSize2 = 0;
        this.textSize3 = 0;
    }

    public static final Parcelable.Creator<FeedRecord> CREATOR = new Parcelable.Creator<FeedRecord>() {
        public FeedRecord createFromParcel(Parcel parcel) {
            // The fresh object's defaults are all overwritten below, so a parcelled null string
            // comes back as null rather than as an empty string.
            FeedRecord obj = new FeedRecord();
            obj.recordType = parcel.readString();
            obj.backgroundPath = parcel.readString();
            obj.textLine1 = parcel.readString();
            obj.textLine2 = parcel.readString();
            obj.textLine3 = parcel.readString();
            obj.textSize1 = parcel.readInt();
            obj.textSize2 = parcel.readInt();
            obj.textSize3 = parcel.readInt();
            return obj;
        }

        public FeedRecord[] newArray(int size) {
            return new FeedRecord[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Strings first, then ints; createFromParcel depends on this exact sequence.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.recordType);
        parcel.writeString(this.backgroundPath);
        parcel.writeString(this.textLine1);
        parcel.writeString(this.textLine2);
        parcel.writeString(this.textLine3);
        parcel.writeInt(this.textSize1);
        parcel.writeInt(this.textSize2);
        parcel.writeInt(this.textSize3);
    }
}
