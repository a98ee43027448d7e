/*
 * A Parcelable holding a name, a description and three lists of AlignedText. It is written as the
 * two strings followed by the lists, and CREATOR restores it in that order.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class Catalog implements Parcelable {

  public ArrayList<AlignedText> tags;
  public ArrayList<AlignedText> groups;
  public ArrayList<AlignedText> notes;
  public String name;
  public String description;

  public Catalog() {
    this.tags = new ArrayList<AlignedText>();
    this.groups = new ArrayList<AlignedText>();
    this.notes = new ArrayList<AlignedText>();
    this.name = "";
    this.description = "";
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel p, int flags) {
    p.writeString(this.name);
    p.writeString(this.description);
    p.writeList(this.tags);
    p.writeList(this.groups);
    p.writeList(this.notes);
  }

  public static final Parcelable.Creator<Catalog> CREATOR
      = new Parcelable.Creator<Catalog>() {

    public Catalog createFromParcel(Parcel in) {
      Catalog result = new Catalog();

      result.name = in.readString();
      result.description = in.readString();
      // readList appends to the empty lists the constructor made and resolves each element with
      // AlignedText's class loader. The three calls must follow the tags, groups, notes order of
      // writeToParcel.
      in.readList(result.tags, AlignedText.class.getClassLoader());
      in.readList(result.groups, AlignedText.class.getClassLoader());
      in.readList(result.notes, AlignedText.class.getClassLoader());

      return result;
    }

    public Catalog[] newArray(int size) {
      return new Catalog[size];
    }
  };

}
