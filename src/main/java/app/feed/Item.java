/*
 * A Parcelable record for one feed row: fifteen strings, two optional dates and two ints, with
 * accessors that pick fallbacks. writeToParcel and CREATOR share one fixed field order, which
 * differs from the declaration order.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import util.StringUtils;

import java.util.Date;

public final class Item implements Parcelable {

  public String code;
  public String globalId;
  public String title;
  public String details;
  public String distance;
  public String location;
  public String encoding;
  public String extra;
  public String type;
  public String tag;
  public String user;
  public String url;
  public String image;
  public String thumb;
  public String blocked;
  public Date date;
  public Date endDate;
  public int priority;
  public int sortOrder;

  /**
   * Returns details unless StringUtils.isEmpty reports it empty, in which case it returns title.
   * For example, empty details with a set title gives the title.
   */
  public final String getHeading() {
    if (StringUtils.isEmpty(this.details)) {
      return this.title;
    }
    return this.details;
  }
  /**
   * Uses globalId as the key when present; otherwise it uses the url passed through
   * StringUtils.sanitize, so rows without a globalId are keyed by their link.
   */
  public final String getKey() {
    if (StringUtils.isEmpty(this.globalId)) {
      return StringUtils.sanitize(this.url);
    }
    return this.globalId;
  }

  /** The TYPE of the row: the section (screen) a menu or feature item opens. */
  public final String getSection() { return this.type; }

  /**
   * Writes type, the same field getSection reads.
   */
  public final void setSection(String section) { this.type = section; }

  public final String getTitle() { return this.title; }

  public final void setTitle(String title) { this.title = title; }

  public final String getUrl() { return this.url; }

  public final void setUrl(String url) { this.url = url; }

  public final String getExtra() { return this.extra; }

  public final void setExtra(String extra) { this.extra = extra; }

  public final String getThumb() { return this.thumb; }

  public final String getCode() { return this.code; }

  public final String getGlobalId() { return this.globalId; }

  public final String getDetails() { return this.details; }

  /**
   * Strings start empty and dates start null. The parser overwrites only the fields whose tags
   * appear.
   */
  public Item() {
    this.code = "";
    this.globalId = "";
    this.title = "";
    this.details = "";
    this.distance = "";
    this.location = "";
    this.encoding = "";
    this.extra = "";
    this.type = "";
    this.tag = "";
    this.user = "";
    this.url = "";
    this.image = "";
    this.thumb = "";
    this.blocked = "";
    this.date = null;
    this.endDate = null;
    this.priority = 0;
    this.sortOrder = 0;
  }

  public int describeContents() {
    return 0;
  }

  /**
   * title is written after the dates rather than with the other strings. createFromParcel reads it
   * at that same point, so both must change together.
   */
  public void writeToParcel(Parcel p, int flags) {
    p.writeString(this.code);
    p.writeString(this.globalId);
    p.writeString(this.tag);
    p.writeString(this.details);
    p.writeString(this.distance);
    p.writeString(this.location);
    p.writeString(this.encoding);
    p.writeString(this.extra);
    p.writeString(this.type);
    p.writeString(this.user);
    p.writeString(this.url);
    p.writeString(this.thumb);
    p.writeString(this.image);
    p.writeString(this.blocked);
    // writeValue records a type marker before each value, so a null date round-trips as null.
    p.writeValue(this.date);
    p.writeValue(this.endDate);
    p.writeString(this.title);
    p.writeInt(this.priority);
    p.writeInt(this.sortOrder);
  }

  public static final Parcelable.Creator<Item> CREATOR
      = new Parcelable.Creator<Item>() {
    public Item createFromParcel(Parcel in) {
      Item result = new Item();

      result.code = in.readString();
      result.globalId = in.readString();
      result.tag = in.readString();
      result.details = in.readString();
      result.distance = in.readString();
      result.location = in.readString();
      result.encoding = in.readString();
      result.extra = in.readString();
      result.type = in.readString();
      result.user = in.readString();
      result.url = in.readString();
      result.thumb = in.readString();
      result.image = in.readString();
      result.blocked = in.readString();
      // readValue returns the object described by the marker written above, null included. The
      // cast expects a Date or null to have been written.
      result.date = (Date)in.readValue(Date.class.getClassLoader());
      result.endDate = (Date)in.readValue(Date.class.getClassLoader());
      result.title = in.readString();
      result.priority = in.readInt();
      result.sortOrder = in.readInt();

      return result;
    }

    public Item[] newArray(int size) {
      return new Item[size];
    }
  };

}
