/*
 * A Parcelable record of a title, counters, three long times, a ratio, a flag, a list of Criteria
 * and an untyped history of Checkpoint points. Only some fields travel through the parcel:
 * enabled2 and history are not written, so a restored copy has them at their constructor values.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class Settings implements Parcelable {

  public String title;
  public int level;
  public int position;
  public int enabled2;
  public long startTime;
  public long endTime;
  public long updatedTime;
  public double ratio;
  public boolean enabled;
  public List<Criteria> criteria;
  public ArrayList history;

  public Settings() {
    this.title = "";
    this.level = 0;
    this.position = 0;
    this.enabled2 = 0;
    this.startTime = 0;
    this.endTime = 0;
    this.updatedTime = 0;
    this.ratio = 0;
    this.enabled = false;
    this.criteria = new ArrayList<Criteria>();
    this.history = new ArrayList();
  }

  /**
   * Appends as given, so null and duplicate entries are kept.
   */
  public void addCriteria(Criteria split) {
    this.criteria.add(split);
  }

  /** One tracked or estimated position; the live tracker reads one per second of race time. */
  public void addPoint(Checkpoint point) {
    this.history.add(point);
  }

  /** The slow-down warning of the tracking feed: Yes, True, On or 1 set it. */
  public void setActive(String value) {
    // The words match in any case, but 1 matches only exactly. Any other text clears the flag, and
    // a null value throws NullPointerException.
    this.enabled = value.equalsIgnoreCase("Yes") || value.equalsIgnoreCase("True") || value.equalsIgnoreCase("On") || value.equals("1");
  }

  public int describeContents() {
    return 0;
  }

  /**
   * The creator reads title, the two ints, the three longs, the ratio, the flag array and the
   * criteria list in this exact order.
   */
  public void writeToParcel(Parcel p, int flags) {
    p.writeString(this.title);
    p.writeInt(this.level);
    p.writeInt(this.position);
    p.writeLong(this.startTime);
    p.writeLong(this.endTime);
    p.writeLong(this.updatedTime);
    p.writeDouble(this.ratio);

    p.writeBooleanArray(new boolean[] { this.enabled });
    p.writeList(this.criteria);
  }

  public static final Parcelable.Creator<Settings> CREATOR
      = new Parcelable.Creator<Settings>() {

    public Settings createFromParcel(Parcel in) {
      Settings result = new Settings();
      boolean[] auto = new boolean[1];

      result.title = in.readString();
      result.level = in.readInt();
      result.position = in.readInt();
      result.startTime = in.readLong();
      result.endTime = in.readLong();
      result.updatedTime = in.readLong();
      result.ratio = in.readDouble();

      // auto must have length one to match the one-element array written above.
      in.readBooleanArray(auto);
      result.enabled = auto[0];

      in.readList(result.criteria, Criteria.class.getClassLoader());

      return result;
    }

    public Settings[] newArray(int size) {
      return new Settings[size];
    }
  };

}
