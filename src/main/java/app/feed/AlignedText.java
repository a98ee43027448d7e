/*
 * Carries one piece of text with start and end padding, an integer gravity code, and a column id
 * and width, and lets it travel as an Android Parcelable. writeToParcel and CREATOR must keep the
 * same field order: text, paddingStart, paddingEnd, gravity, id, width.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

public final class AlignedText implements Parcelable {
    /**
     * Rebuilds an instance by reading the six fields in exactly the order writeToParcel writes
     * them; the read values replace the defaults set just before. Changing the order on one side
     * only shifts every later value.
     */
    public static final Creator<AlignedText> CREATOR = new Creator() {
        public final app.feed.AlignedText createFromParcel(Parcel parcel) {
            app.feed.AlignedText alignedText = new app.feed.AlignedText();
            alignedText.text = "";
            alignedText.paddingStart = 0;
            alignedText.paddingEnd = 0;
            alignedText.gravity = 0;
            alignedText.text = parcel.readString();
            alignedText.paddingStart = parcel.readInt();
            alignedText.paddingEnd = parcel.readInt();
            alignedText.gravity = parcel.readInt();
            alignedText.id = parcel.readInt();
            alignedText.width = parcel.readInt();
            return alignedText;
        }

        public final app.feed.AlignedText[] newArray(int i) {
            return new app.feed.AlignedText[i];
        }
    };
    public int gravity;
    public int paddingEnd;
    public int paddingStart;
    public String text;
    /** Field id and width of a results column (Configurations/Field); width 0 is "auto". */
    public int id;
    public int width;

    public AlignedText() {
        text = "";
        paddingStart = 0;
        paddingEnd = 0;
        gravity = 0;
    }

    /**
     * Leaves text null and every int at 0, unlike the no-argument constructor, which sets text to
     * an empty string.
     */
    public AlignedText(int i) {
    }

    /**
     * Matches without regard to case: "right" gives 5, "center" gives 17, and "left" or any other
     * string gives 3. A null argument throws NullPointerException.
     */
    public final void setAlignment(String str) {
        int i = 3;
        if (!str.equalsIgnoreCase("left")) {
            if (str.equalsIgnoreCase("right")) {
                i = 5;
            } else if (str.equalsIgnoreCase("center")) {
                i = 17;
            }
        }
        this.gravity = i;
    }

    public final int describeContents() {
        return 0;
    }

    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.text);
        parcel.writeInt(this.paddingStart);
        parcel.writeInt(this.paddingEnd);
        parcel.writeInt(this.gravity);
        parcel.writeInt(this.id);
        parcel.writeInt(this.width);
    }
}
