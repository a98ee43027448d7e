/*
 * Carries a named map area between two corner points through a Parcel, writing name, start and end
 * in the order CREATOR reads them back.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public final class MapArea implements Parcelable {
    public String name;
    public LatLng start;
    public LatLng end;

    public MapArea() {
        this.name = "";
        this.start = null;
        this.end = null;
    }

    public static final Parcelable.Creator<MapArea> CREATOR = new Parcelable.Creator<MapArea>() {
        public MapArea createFromParcel(final Parcel parcel) {
            final MapArea obj = new MapArea();
            obj.name = "";
            obj.start = null;
            obj.end = null;
            obj.name = parcel.readString();
            obj.start = (LatLng) parcel.readValue(LatLng.class.getClassLoader());
            obj.end = (LatLng) parcel.readValue(LatLng.class.getClassLoader());
            return obj;
        }

        public MapArea[] newArray(final int size) {
            return new MapArea[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * writeValue records each LatLng with its type and writes a null corner as a null marker, so
     * it reads back as null; the matching readValue calls need the LatLng class loader.
     */
    public void writeToParcel(final Parcel parcel, int flags) {
        parcel.writeString(this.name);
        parcel.writeValue(this.start);
        parcel.writeValue(this.end);
    }
}
