/*
 * Holds one race distance with its categories, splits, route segments and fees, and travels
 * through a Parcel. getSegment and getSegmentCount treat the segments as consecutive pieces of the
 * route in list order. The CREATOR rebuilds each segment's back link to its distance, because that
 * link is not written to the Parcel.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

/**
 * One race distance of an event: its id and title, start and end, its length in metres, the
 * categories, the timing points (splits) and the route segments.
 */
public final class RaceDistance implements Parcelable {
    public String distance;
    public String name;
    public Date startTime;
    public Date endTime;
    public int thresholdDistance;
    public ArrayList<Category> categories;
    public ArrayList<Category> nationalCategories;
    public ArrayList<Split> splits;
    public ArrayList<SegmentEntry> segments;
    public ArrayList<EntryFee> entryFees;

    public RaceDistance() {
        this(0);
    }

    /**
     * All lists start empty rather than null, so callers and readList can add to them directly.
     */
    public RaceDistance(int unused) {
        this.distance = "";
        this.name = "";
        this.startTime = null;
        this.endTime = null;
        this.thresholdDistance = 0;
        this.categories = new ArrayList<Category>();
        this.nationalCategories = new ArrayList<Category>();
        this.splits = new ArrayList<Split>();
        this.segments = new ArrayList<SegmentEntry>();
        this.entryFees = new ArrayList<EntryFee>();
    }

    /**
     * Non-numeric text leaves the previous length.
     */
    public void setLength(String s) {
        // Null text throws a NullPointerException, which this catch does not handle; " 5000 " sets
        // 5000.
        try {
            this.thresholdDistance = Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
        }
    }

    /**
     * The number of segments with a positive length.
     */
    public int getSegmentCount() {
        // Segments of zero or negative length are left out, so the count can be lower than
        // segments.size().
        int count = 0;
        for (SegmentEntry segment : segments) {
            if (segment.getLength() > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * The segment a runner at this distance (metres from the start) is on: segments follow each
     * other in list order. A distance past the last one gives the last segment; null when there
     * are no segments.
     */
    public SegmentEntry getSegment(int distance) {
        // Running sum of the lengths, giving the end of each segment.
        int end = 0;
        for (SegmentEntry segment : segments) {
            end += segment.getLength();
            // With lengths 1000 and 2000, distance 500 gives the first segment, and distance 1000
            // already gives the second because the comparison is strict. Distance 3000 or more
            // falls through to the last segment.
            if (distance < end) {
                return segment;
            }
        }
        // A distance past the end, or a list whose lengths are all zero, yields the last segment.
        return segments.size() > 0 ? segments.get(segments.size() - 1) : null;
    }

    public static final Parcelable.Creator<RaceDistance> CREATOR = new Parcelable.Creator<RaceDistance>() {
        public RaceDistance createFromParcel(Parcel parcel) {
            RaceDistance obj = new RaceDistance(0);
            // The reads follow the write order.
            obj.distance = parcel.readString();
            obj.name = parcel.readString();
            // writeValue carries a Date as a serialized value, and null survives the trip as null.
            obj.startTime = (Date) parcel.readValue(Date.class.getClassLoader());
            obj.endTime = (Date) parcel.readValue(Date.class.getClassLoader());
            obj.thresholdDistance = parcel.readInt();
            parcel.readList(obj.categories, Category.class.getClassLoader());
            parcel.readList(obj.nationalCategories, Category.class.getClassLoader());
            parcel.readList(obj.splits, Split.class.getClassLoader());
            parcel.readList(obj.segments, SegmentEntry.class.getClassLoader());
            parcel.readList(obj.entryFees, EntryFee.class.getClassLoader());
            // The back links of the segments are not parcelled.
            for (SegmentEntry segment : obj.segments) {
                // Each segment must point back to this new object, since the object it referred to
                // before parcelling no longer exists in this process.
                segment.distance = obj;
            }
            return obj;
        }

        public RaceDistance[] newArray(int size) {
            return new RaceDistance[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match createFromParcel exactly.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.distance);
        parcel.writeString(this.name);
        parcel.writeValue(this.startTime);
        parcel.writeValue(this.endTime);
        parcel.writeInt(this.thresholdDistance);
        parcel.writeList(this.categories);
        parcel.writeList(this.nationalCategories);
        parcel.writeList(this.splits);
        parcel.writeList(this.segments);
        parcel.writeList(this.entryFees);
    }
}
