/*
 * A Parcelable bundle of three strings, integer bounds, layout sizes, a coordinate pair, an
 * enabled flag and a transition time in seconds. writeToParcel flattens these, and CREATOR reads
 * them back in the identical order.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

public final class Criteria implements Parcelable {

  public String label;
  public String value;
  public String unit;

  public int minCount;
  public int maxCount;
  public int minLevel;
  public int maxLevel;
  public int step;
  public int mode;
  public double latitude;
  public double longitude;

  public int width;
  public int height;
  public int padding;
  public int margin;
  public boolean enabled;
  /** Transition time of the split in seconds (TimeTrans). */
  public int transTime;

  /**
   * transTime is not assigned here and keeps the Java default of zero.
   */
  public Criteria() {
    this.label = "";
    this.value = "";
    this.unit = "";
    this.minCount = 0;
    this.maxCount = 0;
    this.minLevel = 0;
    this.maxLevel = 0;
    this.step = 0;
    this.mode = 0;
    this.latitude = 0;
    this.longitude = 0;
    this.width = 0;
    this.height = 0;
    this.padding = 0;
    this.margin = 0;
    this.enabled = false;
  }

  /**
   * Stores the value unchanged, with no range check.
   */
  public void setTimeTrans(int seconds) {
    this.transTime = seconds;
  }

  public int describeContents() {
    return 0;
  }

  /**
   * The order is the three strings, the six ints, the two doubles, the four size ints, the flag,
   * then transTime; createFromParcel reads the same sequence.
   */
  public void writeToParcel(Parcel p, int flags) {
    p.writeString(this.label);
    p.writeString(this.value);
    p.writeString(this.unit);
    p.writeInt(this.minCount);
    p.writeInt(this.maxCount);
    p.writeInt(this.minLevel);
    p.writeInt(this.maxLevel);
    p.writeInt(this.step);
    p.writeInt(this.mode);
    p.writeDouble(this.latitude);
    p.writeDouble(this.longitude);

    p.writeInt(this.width);
    p.writeInt(this.height);
    p.writeInt(this.padding);
    p.writeInt(this.margin);

    // The flag travels as a one-element boolean array, which Parcel writes as a length followed by
    // the element.
    p.writeBooleanArray(new boolean[] { enabled });
    p.writeInt(this.transTime);
  }

  public static final Parcelable.Creator<Criteria> CREATOR
      = new Parcelable.Creator<Criteria>() {

    public Criteria createFromParcel(Parcel in) {
      Criteria result = new Criteria();
      // readBooleanArray fills a caller-supplied array and fails if its length differs from the
      // written one, so this buffer must have length one.
      boolean[] auto = new boolean[1];

      result.enabled = false;

      result.label = in.readString();
      result.value = in.readString();
      result.unit = in.readString();
      result.minCount = in.readInt();
      result.maxCount = in.readInt();
      result.minLevel = in.readInt();
      result.maxLevel = in.readInt();
      result.step = in.readInt();
      result.mode = in.readInt();
      result.latitude = in.readDouble();
      result.longitude = in.readDouble();

      result.width = in.readInt();
      result.height = in.readInt();
      result.padding = in.readInt();
      result.margin = in.readInt();

      in.readBooleanArray(auto);
      result.enabled  = auto[0];
      result.transTime = in.readInt();

      return result;
    }

    public Criteria[] newArray(int size) {
      return new Criteria[size];
    }
  };

}
