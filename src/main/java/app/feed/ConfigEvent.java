/*
 * Parcelable record of one menu event: id, time, name, address, description and map position.
 * CREATOR rebuilds an instance through the no-argument constructor and overwrites each field from
 * the Parcel. It reads them in the order writeToParcel wrote them.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * One event of the app configuration (an Event element of the Config XML), as listed in the menu.
 */
public final class ConfigEvent implements Parcelable {
	public int id;
	public Date time;
    public String name;
	public String address;
	public String description;
    /**
     * Google Maps LatLng, null until a position is set.
     */
    public LatLng location;

    /**
     * This sets the default state. ConfigEvent(int) skips it, so its strings stay null.
     */
    public ConfigEvent() {
        this.id = 0;
        this.time = null;
        this.name = "";
        this.address = "";
        this.description = "";
        this.location = null;
    }

    public ConfigEvent(int i) {
    }

    public final int describeContents() {
        return 0;
    }
    public final void writeToParcel(final Parcel out, final int flags) {
        // The id and the three strings use fixed-type writes. writeString lets a null string come
        // back as null.
        out.writeInt(this.id);
        out.writeString(this.name);
        out.writeString(this.address);
        out.writeString(this.description);
        // writeValue accepts null, so an unset time or location reads back as null. The read order
        // must stay id, name, address, description, time, location.
        out.writeValue(this.time);
        out.writeValue(this.location);
    }

    public static final Parcelable.Creator<ConfigEvent> CREATOR = new Parcelable.Creator<ConfigEvent>() {
        public final ConfigEvent createFromParcel(final Parcel in) {
        	// Every field is replaced from the Parcel, so none of this constructor's defaults
        	// survive.
        	ConfigEvent info = new ConfigEvent();
            info.id = in.readInt();
            info.name = in.readString();
            info.address = in.readString();
            info.description = in.readString();
            info.time = (Date) in.readValue(Date.class.getClassLoader());
            // LatLng is itself Parcelable, which is what lets writeValue store it and readValue
            // restore it.
            info.location = (LatLng) in.readValue(LatLng.class.getClassLoader());
            
            return info;
        }
        
        public final ConfigEvent[] newArray(final int n) {
            return new ConfigEvent[n];
        }
    };

}
