/*
 * Describes one segment of a race distance and derives two figures from it: the number of route
 * points, and its length in metres from the distance's splits. setGpsTrack fills
 * mapAnnotation.points from text and getEntryCount counts them. getLength scans the splits of the
 * linked distance for this segment's id. Parcelling writes and reads every field except that link
 * in one fixed order.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * A segment of a distance (e.g. the run of a half marathon, or swim/bike/run of a triathlon): its
 * id and titles, its route (GPSTrack) and the points along it (GPSObject) in mapAnnotation, and a
 * link back to its distance.
 */
public final class SegmentEntry implements Parcelable {
    public String id;
    public String title;
    public String mobileAlias;
    public String avgType;
    public String startPoint;
    public String endPoint;
    public int startIndex;
    public int endIndex;
    public MapAnnotation mapAnnotation;
    public RaceDistance distance;

    /**
     * The int argument is ignored. Every string starts empty rather than null, and both links
     * start null until setGpsTrack or the distance fills them.
     */
    public SegmentEntry(int unused) {
        this.id = "";
        this.title = "";
        this.mobileAlias = "";
        this.avgType = "";
        this.startPoint = "";
        this.endPoint = "";
        this.startIndex = 0;
        this.endIndex = 0;
        this.mapAnnotation = null;
        this.distance = null;
    }

    /**
     * The route of the segment, "lat,lng" pairs separated by ";" (spaces and line breaks around
     * them are allowed), becomes mapAnnotation.points. Pairs that don't parse are skipped.
     */
    public void setGpsTrack(String track) {
        // An existing annotation is kept and only its points list is replaced, so each call
        // discards the points of the call before.
        if (this.mapAnnotation == null) {
            this.mapAnnotation = new MapAnnotation();
        }
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        // Example: "55.1,12.5; 55.2 ,12.6;x" gives two points, because parseDouble ignores the
        // spaces left around the comma and "x" splits into one part and is skipped. A pair with
        // three numbers is skipped too, and an empty track yields an empty list.
        for (String pair : track.split(";")) {
            String[] parts = pair.trim().split(",");
            if (parts.length == 2) {
                try {
                    points.add(new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1])));
                } catch (NumberFormatException ex) {
                }
            }
        }
        this.mapAnnotation.points = points;
    }

    /**
     * The number of route points of the segment.
     */
    public int getEntryCount() {
        return this.mapAnnotation != null ? this.mapAnnotation.points.size() : 0;
    }

    /**
     * Length in metres: from the last timing point before the segment (or the start) to its last
     * timing point, by the segment ids of the distance's splits. 0 without a distance or without
     * timing points in the segment.
     */
    public int getLength() {
        if (this.distance == null) {
            return 0;
        }
        // start keeps the distance of the last split seen before this segment's first split, and
        // end keeps the distance of the segment's last split. Example: splits at 5000 (segment a),
        // 10000 and 21097 (segment b) and 30000 (segment c). For b, start becomes 5000 and end
        // 21097, so the result is 16097. An id that matches no split leaves end at -1 and returns
        // 0.
        int start = 0;
        int end = -1;
        for (Split split : this.distance.splits) {
            if (split.segmentId.equals(this.id)) {
                end = split.distance;
            } else if (end < 0) {
                start = split.distance;
            }
        }
        return end > start ? end - start : 0;
    }

    public static final Parcelable.Creator<SegmentEntry> CREATOR = new Parcelable.Creator<SegmentEntry>() {
        public SegmentEntry createFromParcel(Parcel parcel) {
            // Reads the fields in exactly the order writeToParcel writes them; changing one side
            // alone shifts every later field.
            SegmentEntry obj = new SegmentEntry(0);
            obj.id = parcel.readString();
            obj.title = parcel.readString();
            obj.mobileAlias = parcel.readString();
            obj.avgType = parcel.readString();
            obj.startPoint = parcel.readString();
            obj.endPoint = parcel.readString();
            obj.startIndex = parcel.readInt();
            obj.endIndex = parcel.readInt();
            obj.mapAnnotation = parcel.readParcelable(MapAnnotation.class.getClassLoader());
            return obj;
        }

        public SegmentEntry[] newArray(int size) {
            return new SegmentEntry[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * The link back to the distance is not written; the distance sets it again when it is read.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.id);
        parcel.writeString(this.title);
        parcel.writeString(this.mobileAlias);
        parcel.writeString(this.avgType);
        parcel.writeString(this.startPoint);
        parcel.writeString(this.endPoint);
        parcel.writeInt(this.startIndex);
        parcel.writeInt(this.endIndex);
        parcel.writeParcelable(this.mapAnnotation, 0);
    }
}
