/*
 * Carries a name and a count across Android parcels; createFromParcel reads the string and then
 * the int in the order writeToParcel writes them, so the two methods must change together.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelItem implements Parcelable {
	public String name;
	public int count;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeInt(count);
	}

	public static final Parcelable.Creator<ParcelItem> CREATOR = new Parcelable.Creator() {
		@Override
		public Object createFromParcel(Parcel in) {
			ParcelItem i = new ParcelItem();
			i.name = "";
			i.count = 0;
			i.name = in.readString();
			i.count = in.readInt();
			return i;
		}

		@Override
		public Object[] newArray(int size) {
			return new ParcelItem[size];
		}
	};
}
