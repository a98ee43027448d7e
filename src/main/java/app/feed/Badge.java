/*
 * A Parcelable value holder of six strings and four ints. The constructor sets the strings to
 * empty text and the ints to zero. writeToParcel flattens the fields, and CREATOR rebuilds a Badge
 * by reading them back in the same order.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

public final class Badge implements Parcelable {

  public String name;
  public String label;
  public String summary;
  public String note;
  public String icon;
  public String color;

  public int priority;
  public int minValue;
  public int maxValue;
  public int mode;

  public Badge() {
    this.name = "";
    this.label = "";
    this.summary = "";
    this.note = "";
    this.icon = "";
    this.color = "";
    this.priority = 0;
    this.minValue = 0;
    this.maxValue = 0;
    this.mode = 0;
  }

  public int describeContents() {
    return 0;
  }

  /**
   * Ints go first, then strings, and createFromParcel reads exactly this sequence. Reordering or
   * adding a field here needs the same change there, or every later value is read from the wrong
   * slot.
   */
  public void writeToParcel(Parcel p, int flags) {
    p.writeInt(this.priority);
    p.writeInt(this.minValue);
    p.writeInt(this.maxValue);
    p.writeInt(this.mode);
    p.writeString(this.name);
    p.writeString(this.label);
    p.writeString(this.summary);
    p.writeString(this.note);
    p.writeString(this.icon);
    p.writeString(this.color);
  }

  public static final Parcelable.Creator<Badge> CREATOR
      = new Parcelable.Creator<Badge>() {

    public Badge createFromParcel(Parcel in) {
      Badge result = new Badge();

      result.priority = in.readInt();
      result.minValue = in.readInt();
      result.maxValue = in.readInt();
      result.mode = in.readInt();
      result.name = in.readString();
      result.label = in.readString();
      result.summary = in.readString();
      result.note = in.readString();
      result.icon = in.readString();
      result.color = in.readString();

      return result;
    }

    public Badge[] newArray(int size) {
      return new Badge[size];
    }
  };

}
