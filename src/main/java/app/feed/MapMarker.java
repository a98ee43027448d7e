/*
 * Describes one marker kind of a map and travels through a Parcel. resolveValue picks the marker's
 * icon from its parsed code, or else from the drawable for its shift bit through MapAnnotation.
 * The mask from toMask is the bit that MapAnnotation uses to select markers and build flags.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import util.StringUtils;

import dk.jaldedex.common.data.App;

/**
 * A marker kind of a map (MapMarker of the event data): shift is the MarkerID, code the
 * MarkerName and description the MarkerTitle.
 */
public final class MapMarker implements Parcelable {
    public int shift;
    public String code;
    public String description;

    public MapMarker() {
        this.code = "";
        this.description = "";
    }

    /**
     * A non-empty code that parses takes priority. Any exception while parsing falls back to the
     * value for the shift mask.
     */
    public int resolveValue(final boolean b) {
        if (!StringUtils.isEmpty(this.code)) {
            try {
                return App.parseValue(this.code);
            } catch (Exception ex) {
            }
        }
        // Without a usable code, the icon comes from the shift bit; shift 3 gives mask 8 and so
        // "map_marker_3".
        return MapAnnotation.getIconResource(this.toMask(), b);
    }

    // Bit for the shift; shifts of 31 and more map to -17
    public int toMask() {
        // Shift 0 gives mask 0, which MapAnnotation never counts as selected; shift 3 gives 8.
        return (this.shift == 0) ? 0 : ((this.shift < 31) ? (1 << this.shift) : -17);
    }

    public static final Parcelable.Creator<MapMarker> CREATOR = new Parcelable.Creator<MapMarker>() {
        public MapMarker createFromParcel(final Parcel parcel) {
            final MapMarker obj = new MapMarker();
            obj.code = "";
            obj.description = "";
            // The reads must follow the write order: shift, code, description.
            obj.shift = parcel.readInt();
            obj.code = parcel.readString();
            obj.description = parcel.readString();
            return obj;
        }

        public MapMarker[] newArray(final int size) {
            return new MapMarker[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel parcel, int flags) {
        parcel.writeInt(this.shift);
        parcel.writeString(this.code);
        parcel.writeString(this.description);
    }
}
