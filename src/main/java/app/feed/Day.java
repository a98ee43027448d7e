/*
 * Holds one schedule day: an id, a title, a subtitle and its ordered list of Stage objects, and
 * can be written to a Parcel and rebuilt from it.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Contains the event stages that matches and I.D.
 */
public class Day implements Parcelable {
    public String id;
    public String title;
    public String subtitle;
    public ArrayList<Stage> stages;

    // Containers for session rows
    public Day(){
        this.id = "";
        this.title = "";
        this.subtitle = "";
        this.stages = new ArrayList<Stage>();
    }

    /**
     * Leaves every field null; the parcel creator below fills them all after calling it.
     */
    public Day(int unused){
    }

    public Stage getFirstStage(){
        // Throws IndexOutOfBoundsException when the day has no stages.
        return (Stage)this.stages.get(0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Parcelling support
    public static final Parcelable.Creator<Day> CREATOR=new Parcelable.Creator<Day>(){
        public Day createFromParcel(Parcel parcel){
            Day location = new Day(0);
            location.id = "";
            location.title = "";
            location.subtitle = "";
            location.stages = new ArrayList<Stage>();
            location.id = parcel.readString();
            location.title = parcel.readString();
            location.subtitle = parcel.readString();
            parcel.readList(location.stages, Section.class.getClassLoader());
            return location;
        }
        public Day[] newArray(int size){
            return new Day[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order of id, title, subtitle and then stages must match the reads in
        // createFromParcel.
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeList(this.stages);
    }
}
