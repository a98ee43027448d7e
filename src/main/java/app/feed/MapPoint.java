/*
 * Describes one marker on a race map. It can be built from a racer's result and a position, from a
 * split text row, or field by field through the setters, and it is passed between screens as a
 * Parcel. kind holds a single bit, order a distance along the route, and location the marker
 * position. The title_lang_code resource decides which text columns or which wording are used.
 * writeToParcel and CREATOR share one field order.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import dk.jaldedex.common.data.App;

public final class MapPoint implements Parcelable {
    public String group;
    public int kind;
    public int order;
    public int index;
    public String title;
    public String description;
    public String code;
    public String date;
    public String note;
    public LatLng location;

    public MapPoint() {
        this.title = "";
        this.description = "";
        this.code = "";
        this.date = "";
        this.note = "";
        this.group = "";
        this.location = null;
    }

    /**
     * Order takes the racer's total distance. Kind 64 gets a fixed code instead of a bib: "M1" for
     * licence "M", otherwise "K1" when the language code is "da" and "W1" in any other language.
     * Status 3 adds a finish time to the distance text, as in "Distance: <km> / Finish Time:
     * <time>", with "Sluttid" in Danish.
     */
    public MapPoint(final int kind, final Result entry, final LatLng location) {
        this.title = "";
        this.description = "";
        this.code = "";
        this.date = "";
        this.note = "";
        this.group = "";
        this.location = null;
        try {
            this.kind = kind;
            this.order = entry.timing.getTotalDistance();
            this.code = ((kind == 64) ? (entry.license.equals("M") ? "M1" : (App.getResourceString(R.string.title_lang_code).equals("da") ? "K1" : "W1")) : entry.getBibText());
            this.index = 0;
            this.location = location;
            this.title = entry.getFullName();
            if (App.getResourceString(R.string.title_lang_code).equals("da")) {
                if (entry.timing.getStatus() != 3) {
                    this.description = "Distance: " + entry.timing.formatDistance(true);
                } else {
                    this.description = "Distance: " + entry.timing.formatKm(true) + " / Sluttid: " + Workout.formatTime(entry.timing.lapDuration);
                }
            } else if (entry.timing.getStatus() != 3) {
                this.description = "Distance: " + entry.timing.formatDistance(true);
            } else {
                this.description = "Distance: " + entry.timing.formatKm(true) + " / Finish Time: " + Workout.formatTime(entry.timing.lapDuration);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * More than eleven columns form a full point row. Exactly three give title, group and a "group
     * - third" description, and any other count keeps the empty defaults. A parse failure stops
     * the row where it occurs, so fields set before it stay and the rest keep their defaults.
     */
    public MapPoint(final String[] parts) {
        this.title = "";
        this.description = "";
        this.code = "";
        this.date = "";
        this.note = "";
        this.group = "";
        this.location = null;
        try {
            if (parts.length > 11) {
                // Column 0 is a bit position, so "3" gives kind 8.
                this.kind = 1 << Integer.parseInt(parts[0]);
                this.order = Integer.parseInt(parts[3]);
                this.index = Integer.parseInt(parts[4]);
                this.group = parts[5];
                this.location = new LatLng(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
                // Any language other than English reads the odd columns 7, 9 and 11; English reads
                // 6, 8 and 10.
                if (!App.getResourceString(R.string.title_lang_code).equals("en")) {
                    this.title = parts[7];
                    this.description = parts[9];
                    this.date = parts[11];
                } else {
                    this.title = parts[6];
                    this.description = parts[8];
                    this.date = parts[10];
                }
                // A thirteenth column, when present, is the note.
                if (parts.length > 12) {
                    this.note = parts[12];
                }
            } else if (parts.length == 3) {
                this.title = parts[0];
                this.group = parts[1];
                this.description = parts[1] + " - " + parts[2];
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * A GPSObject's Type is the bit position of its kind, as in the point rows: "1" gives kind 2.
     * Text that is not a number leaves the kind unchanged.
     */
    public void setKind(final String bit) {
        try {
            this.kind = 1 << Integer.parseInt(bit.trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /** A GPSObject's Distance (metres from the start) is its order on the route. */
    public void setOrderAsDistance(final String distance) {
        try {
            this.order = Integer.parseInt(distance.trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /** "lat,lng"; any other text leaves the location unchanged. */
    public void setLocation(final String coords) {
        String[] parts = coords.split(",");
        if (parts.length == 2) {
            try {
                // Whitespace around each number is trimmed, so "55.6, 12.5" is accepted.
                this.location = new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    // Location shifted by a tiny amount; (0, 0) when there is none
    public LatLng offsetLocation() {
        if (this.location != null) {
            // Both coordinates are lowered by the same small constant, so (55.0, 12.0) becomes
            // roughly (54.999999, 11.999999).
            return new LatLng(this.location.latitude - 9.999999974752427E-7, this.location.longitude - 9.999999974752427E-7);
        }
        return new LatLng(0.0, 0.0);
    }

    public static final Parcelable.Creator<MapPoint> CREATOR = new Parcelable.Creator<MapPoint>() {
        public MapPoint createFromParcel(final Parcel parcel) {
            // Reads fields in exactly the order writeToParcel writes them: six strings, three
            // ints, then the location. Reordering either side shifts every later value.
            final MapPoint obj = new MapPoint();
            obj.title = "";
            obj.description = "";
            obj.code = "";
            obj.date = "";
            obj.note = "";
            obj.group = "";
            obj.location = null;
            obj.group = parcel.readString();
            obj.title = parcel.readString();
            obj.description = parcel.readString();
            obj.code = parcel.readString();
            obj.date = parcel.readString();
            obj.note = parcel.readString();
            obj.kind = parcel.readInt();
            obj.order = parcel.readInt();
            obj.index = parcel.readInt();
            // The location was written with writeValue, so a null location round-trips as null.
            obj.location = (LatLng) parcel.readValue(LatLng.class.getClassLoader());
            return obj;
        }

        public MapPoint[] newArray(final int size) {
            return new MapPoint[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel parcel, int flags) {
        parcel.writeString(this.group);
        parcel.writeString(this.title);
        parcel.writeString(this.description);
        parcel.writeString(this.code);
        parcel.writeString(this.date);
        parcel.writeString(this.note);
        parcel.writeInt(this.kind);
        parcel.writeInt(this.order);
        parcel.writeInt(this.index);
        parcel.writeValue(this.location);
    }
}
