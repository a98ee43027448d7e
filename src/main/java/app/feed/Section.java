/*
 * A Parcelable group of rows with code, globalId, tag and header strings. getRow and getRowCount
 * give indexed access, and the parcel holds the four strings followed by the row list.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class Section implements Parcelable {

  public String code;
  public String globalId;
  public String tag;
  public String header;
  public List<Item> rows;

  /**
   * Delegates to List.get, so an index below zero or at least getRowCount() throws
   * IndexOutOfBoundsException.
   */
  public final Item getRow(int index) {
    return this.rows.get(index);
  }

  public final int getRowCount() {
    return this.rows.size();
  }

  public Section() {
    this.code = "";
    this.globalId = "";
    this.tag = "";
    this.header = "";
    this.rows = new ArrayList<Item>();
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel p, int flags) {
    p.writeString(this.code);
    p.writeString(this.globalId);
    p.writeString(this.tag);
    p.writeString(this.header);
    p.writeList(this.rows);
  }

  public static final Parcelable.Creator<Section> CREATOR
      = new Parcelable.Creator<Section>() {

    public Section createFromParcel(Parcel in) {
      Section result = new Section();

      result.code = in.readString();
      result.globalId = in.readString();
      result.tag = in.readString();
      result.header = in.readString();
      // The Item elements are resolved with Section's class loader and appended to the
      // constructor's empty list.
      in.readList(result.rows, Section.class.getClassLoader());

      return result;
    }

    public Section[] newArray(int size) {
      return new Section[size];
    }
  };

}
