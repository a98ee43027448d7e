/*
 * A Parcelable wrapper for a raw list of entries, created as a Badge list and written and read as
 * a whole list.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class EntryList implements Parcelable {

  public ArrayList entries;

  public EntryList() {
    this.entries = new ArrayList<Badge>();
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel p, int flags) {
    p.writeList(this.entries);
  }

  public static final Parcelable.Creator<EntryList> CREATOR
      = new Parcelable.Creator<EntryList>() {

    public EntryList createFromParcel(Parcel in) {
      EntryList result = new EntryList();

      // Elements are appended to the constructor's empty list and resolved with Badge's class
      // loader.
      in.readList(result.entries, Badge.class.getClassLoader());

      return result;
    }

    public EntryList[] newArray(int size) {
      return new EntryList[size];
    }
  };

}
