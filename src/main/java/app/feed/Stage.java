/*
 * Describes one stage of a day: display texts, a sort order, a code and its list of Section
 * sessions. It can be written to a Parcel and rebuilt from it, with the creator reading fields in
 * exactly the order writeToParcel writes them.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Stage implements Parcelable {
    public String name;
    public String subtitle;
    public String timeText;
    public String dateText;
    public int order;
    /** The CONFIG code of the group, or the one it inherits from its language. */
    public String code;
    public List<Section> sessions;

    /**
     * Containers for session rows
     */
    public Stage(){
        this.name = "";
        this.subtitle = "";
        this.timeText = "";
        this.dateText = "";
        this.order = 0;
        this.code = "";
        this.sessions = new ArrayList<Section>();
    }

    /**
     * Leaves every field null; the parcel creator sets them afterwards.
     */
    public Stage(int unused){
    }

    public Section getSession(int i){
        // Throws IndexOutOfBoundsException when i is outside 0 to sessions.size() - 1.
        return this.sessions.get(i);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Parcelling support
    public static final Parcelable.Creator<Stage> CREATOR=new Parcelable.Creator<Stage>(){
        public Stage createFromParcel(Parcel parcel){
            Stage item = new Stage(0);
            item.name = "";
            item.subtitle = "";
            item.timeText = "";
            item.dateText = "";
            item.order = 0;
            item.sessions = new ArrayList<Section>();
            // The read order must mirror writeToParcel: the four strings, order, code, then sessions.
            item.name = parcel.readString();
            item.subtitle = parcel.readString();
            item.timeText = parcel.readString();
            item.dateText = parcel.readString();
            item.order = parcel.readInt();
            item.code = parcel.readString();
            parcel.readList(item.sessions, Section.class.getClassLoader());
            return item;
        }
        public Stage[] newArray(int size){
            return new Stage[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field must be added at the same position here and in createFromParcel, or every
        // later value is read into the wrong field.
        dest.writeString(this.name);
        dest.writeString(this.subtitle);
        dest.writeString(this.timeText);
        dest.writeString(this.dateText);
        dest.writeInt(this.order);
        dest.writeString(this.code);
        dest.writeList(this.sessions);
    }
}
