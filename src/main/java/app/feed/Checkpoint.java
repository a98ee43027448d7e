/*
 * Holds a numbered map position, built empty, from a split text row or from a Parcel, and passed
 * between Android components as a Parcelable; writeToParcel and CREATOR must keep the same field
 * order.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public final class Checkpoint implements Parcelable {
    public int number;
    public LatLng location;

    public Checkpoint() {
        this.number = 0;
        this.location = null;
    }

    /**
     * Needs at least four columns: latitude comes from index 0, longitude from 1 and the number
     * from 3, and fewer columns keep the defaults. The number is parsed first, so a bad coordinate
     * after a good number leaves the number set and the location null.
     */
    public Checkpoint(final String[] array) {
        this.number = 0;
        this.location = null;
        if (array.length >= 4) {
            try {
                this.number = Integer.parseInt(array[3]);
                this.location = new LatLng(Double.parseDouble(array[0]), Double.parseDouble(array[1]));
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Text that is not a number leaves the number unchanged.
     */
    public void setNumber(final String s) {
        try {
            this.number = Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
        }
    }

    public static final Parcelable.Creator<Checkpoint> CREATOR = new Parcelable.Creator<Checkpoint>() {
        public Checkpoint createFromParcel(final Parcel parcel) {
            final Checkpoint obj = new Checkpoint();
            obj.number = 0;
            obj.location = null;
            obj.number = parcel.readInt();
            obj.location = new LatLng(parcel.readDouble(), parcel.readDouble());
            return obj;
        }

        public Checkpoint[] newArray(final int size) {
            return new Checkpoint[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Writes number, latitude, longitude in that order; a null location goes out as 0.0, 0.0 and
     * comes back as a LatLng at (0, 0), not as null.
     */
    public void writeToParcel(final Parcel parcel, int flags) {
        parcel.writeInt(this.number);
        parcel.writeDouble((this.location != null) ? this.location.latitude : 0.0f);
        parcel.writeDouble((this.location != null) ? this.location.longitude : 0.0f);
    }
}
