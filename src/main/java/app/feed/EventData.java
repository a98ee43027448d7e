/*
 * Holds the parsed events together with one Organizer. The list is filled through addEvent and
 * searched by findEvent. It is parceled as the Organizer first and the event list second. After
 * reading, CREATOR points every event back at the single restored Organizer, so the events again
 * share one settings object.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The parsed event data (EventXmlHandler): the events in feed order and the server settings of
 * the root element, which every event of the list shares.
 */
public final class EventData implements Parcelable {
    public ArrayList<Event> events;
    /**
     * Shared by reference, so a change made through getConfig is seen by every event that points
     * at it.
     */
    private Organizer config;

    public EventData() {
        this.events = new ArrayList<Event>();
        this.config = new Organizer();
    }

    public Organizer getConfig() {
        return this.config;
    }

    public void addEvent(Event event) {
        this.events.add(event);
    }

    /**
     * The event with this id, or null.
     */
    public Event findEvent(int eventId) {
        // Linear scan in list order. With duplicate ids the first match wins, and an empty list
        // gives null.
        for (Event event : this.events) {
            if (event.eventId == eventId) {
                return event;
            }
        }
        return null;
    }

    public static final Parcelable.Creator<EventData> CREATOR = new Parcelable.Creator<EventData>() {
        public EventData createFromParcel(Parcel parcel) {
            EventData obj = new EventData();
            // This is read before the list, matching the order in writeToParcel.
            obj.config = parcel.readParcelable(Organizer.class.getClassLoader());
            parcel.readList(obj.events, Event.class.getClassLoader());
            // The events share the list's settings again, as after parsing.
            for (Event event : obj.events) {
                event.organizer = obj.config;
            }
            return obj;
        }

        public EventData[] newArray(int size) {
            return new EventData[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(this.config, 0);
        // writeList stores each element with writeValue, so every Event must be a type that Parcel
        // can write.
        parcel.writeList(this.events);
    }
}
