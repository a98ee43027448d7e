/*
 * Parcelable holder for one result category. Its setters turn feed text into the numeric kind and
 * age fields. writeToParcel and CREATOR then carry all eight fields between Android components,
 * reading them back in the order they were written.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A result category of a distance (Category or NCCategory of the event data). stamp starts null;
 * kind and count default to zero as Java int fields.
 */
public final class Category implements Parcelable {

  public Checkpoint stamp;
  public String label;
  public String note;
  public int kind;
  public int count;
  public String id;
  /**
   * Both ages start at 0 and keep their last valid value, because the setters ignore text that
   * does not parse.
   */
  public int minAge;
  public int maxAge;

  public Category() {
    this.stamp = null;
    this.label = "";
    this.note = "";
    this.id = "";
  }

  /** Sex of a category: M gives 1, W 2, X 3, anything else 0. */
  public void setKind(String sex) {
    // The match ignores case, so "w" also gives 2. sex must not be null, since equalsIgnoreCase is
    // called on it.
    this.kind = sex.equalsIgnoreCase("M") ? 1 : sex.equalsIgnoreCase("W") ? 2 : sex.equalsIgnoreCase("X") ? 3 : 0;
  }

  /** Text that is not a number leaves the age unchanged. */
  public void setMinAge(String age) {
    try {
      // trim lets padded text such as " 18 " parse to 18. A null age throws NullPointerException
      // from trim, which this catch does not handle.
      this.minAge = Integer.parseInt(age.trim());
    } catch (NumberFormatException e) {
    }
  }

  /**
   * Same rules as setMinAge: " 65 " gives 65, and "abc" keeps the previous maxAge.
   */
  public void setMaxAge(String age) {
    try {
      this.maxAge = Integer.parseInt(age.trim());
    } catch (NumberFormatException e) {
    }
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel p, int flags) {
    // writeValue lets a null stamp come back as null. The creator casts the value it reads to
    // Checkpoint.
    p.writeValue(this.stamp);
    p.writeString(this.label);
    p.writeString(this.note);
    p.writeInt(this.kind);
    p.writeInt(this.count);
    p.writeString(this.id);
    p.writeInt(this.minAge);
    p.writeInt(this.maxAge);
  }

  public static final Parcelable.Creator<Category> CREATOR
      = new Parcelable.Creator<Category>() {

    public Category createFromParcel(Parcel in) {
      // The instance starts from the constructor defaults, then every field is overwritten. The
      // reads below must follow writeToParcel exactly, or values land in the wrong fields.
      Category result = new Category();

      result.stamp = (Checkpoint)in.readValue(Checkpoint.class.getClassLoader());
      result.label = in.readString();
      result.note = in.readString();
      result.kind = in.readInt();
      result.count = in.readInt();
      result.id = in.readString();
      result.minAge = in.readInt();
      result.maxAge = in.readInt();

      return result;
    }

    public Category[] newArray(int size) {
      return new Category[size];
    }
  };

}
