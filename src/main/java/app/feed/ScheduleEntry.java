/*
 * Holds one schedule item, a date plus title, subtitle, location and contact strings, and parcels
 * it. The date is either set directly or derived lazily by getParsedDate from dateText and
 * timeText, then cached in date. Only date and the eight strings from title to notes go through
 * the parcel; dateText and timeText are not written and come back as empty strings.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import helpers.MenuHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class ScheduleEntry implements Parcelable {
    /**
     * Resets all ten strings to "", then reads the date followed by eight strings in writeToParcel
     * order; dateText and timeText keep "".
     */
    public static final Creator<ScheduleEntry> CREATOR = new Creator() {
        public final app.feed.ScheduleEntry createFromParcel(Parcel parcel) {
            app.feed.ScheduleEntry scheduleEntry = new app.feed.ScheduleEntry();
            scheduleEntry.dateText = "";
            scheduleEntry.timeText = "";
            scheduleEntry.title = "";
            scheduleEntry.subtitle = "";
            scheduleEntry.location = "";
            scheduleEntry.contact = "";
            scheduleEntry.phone = "";
            scheduleEntry.email = "";
            scheduleEntry.website = "";
            scheduleEntry.notes = "";
            scheduleEntry.date = (Date) parcel.readValue(Date.class.getClassLoader());
            scheduleEntry.title = parcel.readString();
            scheduleEntry.subtitle = parcel.readString();
            scheduleEntry.location = parcel.readString();
            scheduleEntry.contact = parcel.readString();
            scheduleEntry.phone = parcel.readString();
            scheduleEntry.email = parcel.readString();
            scheduleEntry.website = parcel.readString();
            scheduleEntry.notes = parcel.readString();
            return scheduleEntry;
        }

        public final app.feed.ScheduleEntry[] newArray(int i) {
            return new app.feed.ScheduleEntry[i];
        }
    };
    public String contact;
    public Date date;
    public String dateText;
    public String email;
    public String location;
    public String notes;
    public String phone;
    public String subtitle;
    public String timeText;
    public String title;
    public String website;

    public ScheduleEntry() {
        dateText = "";
        timeText = "";
        title = "";
        subtitle = "";
        location = "";
        contact = "";
        phone = "";
        email = "";
        website = "";
        notes = "";
    }

    /**
     * Leaves every field null, unlike the no-argument constructor.
     */
    public ScheduleEntry(int i) {
    }

    /**
     * When date is null, parses dateText, a space and timeText with the pattern dd/MM/yy HH:mm in
     * the device's default zone; for example, "05/03/24" and "14:30" give 5 March 2024, 14:30
     * local time. A failed parse is swallowed and date stays null, so each later call tries again;
     * a date set once is returned from then on, even if the texts change.
     */
    public final Date getParsedDate() {
        if (this.date == null) {
            String concat = MenuHelper.concat(this.dateText, " ", this.timeText);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yy HH:mm");
            try {
                simpleDateFormat.setTimeZone(TimeZone.getDefault());
                this.date = simpleDateFormat.parse(concat);
            } catch (ParseException unused) {
            }
        }
        return this.date;
    }

    public final int describeContents() {
        return 0;
    }

    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeValue(this.date);
        parcel.writeString(this.title);
        parcel.writeString(this.subtitle);
        parcel.writeString(this.location);
        parcel.writeString(this.contact);
        parcel.writeString(this.phone);
        parcel.writeString(this.email);
        parcel.writeString(this.website);
        parcel.writeString(this.notes);
    }
}
