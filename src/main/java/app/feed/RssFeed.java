/*
 * Holds the feed's records in one list and carries them across a Parcel. writeToParcel writes the
 * whole list with writeList, and CREATOR reads it back into the empty list of a new instance, so
 * the records come back in the same order.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The home feed: its records in feed order.
 */
public final class RssFeed implements Parcelable {
    public ArrayList<FeedRecord> records;

    public RssFeed() {
        this.records = new ArrayList<FeedRecord>();
    }

    public static final Parcelable.Creator<RssFeed> CREATOR = new Parcelable.Creator<RssFeed>() {
        public RssFeed createFromParcel(Parcel parcel) {
            RssFeed obj = new RssFeed();
            parcel.readList(obj.records, FeedRecord.class.getClassLoader());
            return obj;
        }

        public RssFeed[] newArray(int size) {
            return new RssFeed[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeList(this.records);
    }
}
