/*
 * Holds an id, rank, score and label for a position, set from text through lenient parsers and
 * passed as a Parcel in the order id, rank, score, label.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

public final class PositionStats implements Parcelable {
    public int id;
    public int rank;
    public int score;
    public String label;

    public PositionStats() {
        this.label = "";
    }

    /**
     * Input that is not a number, including null, leaves the previous id.
     */
    public void setId(final String s) {
        try {
            this.id = Integer.parseInt(s);
        } catch (NumberFormatException ex) {
        }
    }

    /**
     * Same rule as setId: the text is not trimmed, so " 7" or null keeps the previous rank, while
     * "7" sets it.
     */
    public void setRank(final String s) {
        try {
            this.rank = Integer.parseInt(s);
        } catch (NumberFormatException ex) {
        }
    }

    /**
     * Score follows the same rule; a value beyond int range, such as "3000000000", also throws and
     * is ignored.
     */
    public void setScore(final String s) {
        try {
            this.score = Integer.parseInt(s);
        } catch (NumberFormatException ex) {
        }
    }

    public static final Parcelable.Creator<PositionStats> CREATOR = new Parcelable.Creator<PositionStats>() {
        public PositionStats createFromParcel(final Parcel parcel) {
            final PositionStats obj = new PositionStats();
            obj.label = "";
            obj.id = parcel.readInt();
            obj.rank = parcel.readInt();
            obj.score = parcel.readInt();
            obj.label = parcel.readString();
            return obj;
        }

        public PositionStats[] newArray(final int size) {
            return new PositionStats[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Must mirror createFromParcel's order: three ints, then the label string.
     */
    public void writeToParcel(final Parcel parcel, int flags) {
        parcel.writeInt(this.id);
        parcel.writeInt(this.rank);
        parcel.writeInt(this.score);
        parcel.writeString(this.label);
    }
}
