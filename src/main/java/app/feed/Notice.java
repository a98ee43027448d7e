package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Parcelable notice. stamp starts null; kind and count default to zero as Java int fields.
 */
public final class Notice implements Parcelable {

  public Checkpoint stamp;
  public String label;
  public String note;
  public int kind;
  public int count;

  public Notice() {
    this.stamp = null;
    this.label = "";
    this.note = "";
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
  }

  public static final Parcelable.Creator<Notice> CREATOR
      = new Parcelable.Creator<Notice>() {

    public Notice createFromParcel(Parcel in) {
      Notice result = new Notice();

      result.stamp = (Checkpoint)in.readValue(Date.class.getClassLoader());
      result.label = in.readString();
      result.note = in.readString();
      result.kind = in.readInt();
      result.count = in.readInt();

      return result;
    }

    public Notice[] newArray(int size) {
      return new Notice[size];
    }
  };

}
