package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public final class Checkpoint2 implements Parcelable {
	public int id;
	public Date time;
    public String name;
	public String address;
	public String description;
    public LatLng location;

    /**
     * This sets the default state. Checkpoint2(int) skips it, so its strings stay null.
     */
    public Checkpoint2() {
        this.id = 0;
        this.time = null;
        this.name = "";
        this.address = "";
        this.description = "";
        this.location = null;
    }

    public Checkpoint2(int i) {
    }

    public final int describeContents() {
        return 0;
    }
    public final void writeToParcel(final Parcel out, final int flags) {
        out.writeInt(this.id);
        out.writeString(this.name);
        out.writeString(this.address);
        out.writeString(this.description);
        // writeValue accepts null, so an unset time or location reads back as null. The read order
        // must stay id, name, address, description, time, location.
        out.writeValue(this.time);
        out.writeValue(this.location);
    }

    public static final Parcelable.Creator<Checkpoint2> CREATOR = new Parcelable.Creator<Checkpoint2>() {
        public final Checkpoint2 createFromParcel(final Parcel in) {
        	Checkpoint2 info = new Checkpoint2();
            info.id = in.readInt();
            info.name = in.readString();
            info.address = in.readString();
            info.description = in.readString();
            info.time = (Date) in.readValue(Date.class.getClassLoader());
            info.location = (LatLng) in.readValue(LatLng.class.getClassLoader());
            
            return info;
        }
        
        public final Checkpoint2[] newArray(final int n) {
            return new Checkpoint2[n];
        }
    };

}
