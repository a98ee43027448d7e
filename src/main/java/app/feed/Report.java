/*
 * A Parcelable record of two ints, five strings (city, street, zip, country, phone), a list of
 * ScheduleEntry and an extraInfo string. CREATOR restores them in write order.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class Report implements Parcelable {

  public int start;
  public int end;
  public String city;
  public String street;
  public String zip;
  public String country;
  public String phone;
  public String extraInfo;
  public ArrayList<ScheduleEntry> details;

  /**
   * Strings start empty and details starts as an empty list, which createFromParcel fills in
   * place.
   */
  public Report() {
    this.start = 0;
    this.end = 0;
    this.city = "";
    this.street = "";
    this.zip = "";
    this.country = "";
    this.phone = "";
    this.extraInfo = "";
    this.details = new ArrayList<ScheduleEntry>();
  }

  public int describeContents() {
    return 0;
  }

  /**
   * The write order is the parcel layout: two ints, five strings, the list, then extraInfo. The creator reads
   * exactly this sequence.
   */
  public void writeToParcel(Parcel p, int flags) {
    p.writeInt(this.start);
    p.writeInt(this.end);
    p.writeString(this.city);
    p.writeString(this.street);
    p.writeString(this.zip);
    p.writeString(this.country);
    p.writeString(this.phone);
    p.writeList(this.details);
    p.writeString(this.extraInfo);
  }

  public static final Parcelable.Creator<Report> CREATOR
      = new Parcelable.Creator<Report>() {

    public Report createFromParcel(Parcel in) {
      Report result = new Report();

      result.start = in.readInt();
      result.end = in.readInt();
      result.city = in.readString();
      result.street = in.readString();
      result.zip = in.readString();
      result.country = in.readString();
      result.phone = in.readString();
      // readList appends to that list using ScheduleEntry's class loader. extraInfo is read only
      // after the whole list, matching its position in writeToParcel.
      in.readList(result.details, ScheduleEntry.class.getClassLoader());
      result.extraInfo = in.readString();

      return result;
    }

    public Report[] newArray(int size) {
      return new Report[size];
    }
  };

}
