/*
 * Parcelable value for one price period. It holds a date range whose ends may be null, the price
 * and service fee as separate doubles, and an entry limit. CREATOR rebuilds it by reading the
 * fields in writeToParcel's order.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One price period of a distance in the registration event list.
 */
public final class EntryFee implements Parcelable {
    /**
     * Either date may be null. writeValue and readValue carry that null across a Parcel.
     */
    public Date startDate;
    public Date endDate;
    public double price;
    public double serviceFee;
    public int maxEntries;

    public EntryFee() {
        this.startDate = null;
        this.endDate = null;
        this.price = 0;
        this.serviceFee = 0;
        this.maxEntries = 0;
    }

    public static final Parcelable.Creator<EntryFee> CREATOR = new Parcelable.Creator<EntryFee>() {
        public EntryFee createFromParcel(Parcel parcel) {
            EntryFee obj = new EntryFee();
            // The reads mirror writeToParcel: two dates, two doubles, one int. Changing either
            // side alone shifts every later field.
            obj.startDate = (Date) parcel.readValue(Date.class.getClassLoader());
            obj.endDate = (Date) parcel.readValue(Date.class.getClassLoader());
            obj.price = parcel.readDouble();
            obj.serviceFee = parcel.readDouble();
            obj.maxEntries = parcel.readInt();
            return obj;
        }

        public EntryFee[] newArray(int size) {
            return new EntryFee[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeValue(this.startDate);
        parcel.writeValue(this.endDate);
        parcel.writeDouble(this.price);
        parcel.writeDouble(this.serviceFee);
        parcel.writeInt(this.maxEntries);
    }
}
