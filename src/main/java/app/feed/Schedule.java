package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import util.StringUtils;

/**
 * Root container for a parsed schedule: holds a list of Day entries.
 */
public class Schedule implements Parcelable {

    /**
     * The no-argument constructor gives an empty list and label. The int constructor leaves both
     * null for the parcel creator to fill.
     */
    public Schedule(){
        this.entries = new ArrayList<Day>();
        this.label = "";
    }

    public Schedule(int unused){
    }

    /**
     * Returns the first Day whose id equals id. Otherwise it returns the first entry, or a new
     * empty Day that is not added to entries. id must not be null.
     */
    public Day findEntry(String id){
        Day entry;
        for (int i=0; i<entries.size();i++){
            entry= (Day)entries.get(i);
            if (id.equals(entry.id)) return entry;
        }
        // Default
        if (entries.size()>0) return (Day)entries.get(0);
        else return  new Day();
    }
    public Day findEntryAt(String id, int slice){
        Day entry;
        if  (slice>0){
            // id "sat" with slice 2 looks for "sat-2". A slice of 0 or less, or no match, falls
            // back to findEntry(id).
            String sliceId = String.format("%s-%d",id,slice);
            for (int i=0; i<entries.size();i++){
                entry= (Day)entries.get(i);
                if (sliceId.equals(entry.id)) return entry;
            }
        }
        return findEntry(id);
    }
    // Filter the entry in place so that it only includes the rows that match the search expression

    public Day filterByKeywords(String id, String searchExpression){
        String[] tokens;
        boolean hit;
        Day item = findEntry(id);

        // Keywords of a row are delimited by a single comma, e.g. all,football,danish.
        if (searchExpression != null) {
            searchExpression = searchExpression.toLowerCase();
            for (Stage stage : (ArrayList<Stage>) item.stages){
                ArrayList<Section> sections = new ArrayList<>();
                for (Section section : stage.sessions){
                    ArrayList<Item> rows = new ArrayList<>();
                    for (Item listItem : section.rows){
                        if (!StringUtils.isEmpty(listItem.tag)) {
                            tokens = listItem.tag.toLowerCase().split(",");
                            hit = false;
                            for (String field : tokens) {
                                // Tags are read left to right. "football,!kids" is kept for
                                // "football kids" because the positive tag comes first, while
                                // "!kids,football" drops it.
                                if (field.startsWith("!")) {
                                    // The first negated keyword decides on its own
                                    hit = !searchExpression.contains(field.substring(1));
                                    break;
                                } else if (searchExpression.contains(field)) {
                                    hit = true;
                                    break; // break because one of the fields must be a hit that the iteration can stop.
                                }
                            }
                            if (hit) rows.add(listItem);
                        } else {
                            // There are no search field, so we must assume the row is wanted.
                            rows.add(listItem);
                        }
                    }
                    section.rows = rows;
                    // Sections left with no rows are removed, but stages are kept even when they
                    // end up empty.
                    if (rows.size()>0) sections.add(section);
                }
                stage.sessions = sections;
            }
        }
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Storage
    public ArrayList<Day> entries;
    public String label;

    // Parcelling support
    public static final Parcelable.Creator<Schedule> CREATOR=new Parcelable.Creator<Schedule>(){
        public Schedule createFromParcel(Parcel parcel){
            Schedule item = new Schedule(0);
            item.entries = new ArrayList<Day>();
            item.label = "";
            // The read order must mirror writeToParcel: entries, then label.
            parcel.readList(item.entries, Day.class.getClassLoader());
            item.label = parcel.readString();
            return item;
        }
        public Schedule[] newArray(int size){
            return new Schedule[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(entries);
        dest.writeString(label);
    }
}
