/*
 * Models one feed event: identity, dates and sale window, contact and venue strings, tag lists,
 * and a list of sessions (RaceDistance) that each carry categories, splits and segments. The
 * string setters parse numbers leniently and keep the old value on bad input, so a feed parser can
 * call them without checks. Display helpers turn tag codes, bracketed tokens and session data into
 * localized labels through App.getResourceString. Every constructor except Event(int) sets strings
 * to empty and lists to new ArrayLists, which the add and session methods rely on. writeToParcel
 * and CREATOR must list fields in the same order, and CREATOR also links each segment back to its
 * session.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;


import com.google.android.gms.maps.model.LatLng;

import dk.jaldedex.common.data.App;

import helpers.MenuHelper;
import util.StringUtils;
import util.TimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.SimpleTimeZone;

public final class Event implements Parcelable {

    /**
     * Filled with eventId by getFavoritesFileName; for example, id 42 gives "favorites42.txt".
     */
    private static final String FAVORITES_FILE_FORMAT = "favorites%d.txt";

    public Organizer organizer;
    public int eventId;
    public Date startDate;
    public Date endDate;
    public String name;
    public String subtitle;
    public String venue;
    public String region;
    public String locality;
    public String city;

    public String routeName;
    public String note;
    public String routeCode;
    /**
     * A value of 1 makes getSaleState return 3 before any other check.
     */
    public int status;
    public Date saleStart;
    public Date saleEnd;
    /**
     * formatPercent treats 0 and 100 specially; other values are printed as they are.
     */
    public int percentFull;
    public boolean isOpen;
    /**
     * Codes "M", "W" and "X" become labels in getPrimaryTagNames; any other code is skipped there.
     */
    public ArrayList<String> primaryTags;
    public String phone;
    public String email;
    public int ageLimit;
    public String category;
    public String type;
    public String fallbackUrl;
    public String imageUrl;
    public LatLng location;
    public String postalCode;
    public String description;
    public String address;
    public int sortOrder;
    /**
     * Set only by setTimeZoneOffset; while null, getTimeZone falls back.
     */
    public SimpleTimeZone timeZone;
    /** Content filter the event belongs to (0 = shown for every filter). */
    public int filterId;

    public ArrayList<String> notesList;
    /**
     * Added to every session's timeUntil result in isSessionActive, which shifts the window in
     * which a session counts as active.
     */
    public long offsetMillis;
    public String sourceUrl;
    public boolean isCancelled;
    public boolean isFeatured;
    public boolean isSpecial;
    public long duration;
    public String ticketLink;
    public String ticketInfo;

    public String rawUrl;
    public ArrayList<RaceDistance> sessions;
    public ArrayList<Course> alerts;
    public ArrayList<String> secondaryTags;
    public boolean isVisible;
    public Section venueInfo;
    public Result priceInfo;
    public ScheduleEntry timing;
    public MapAnnotation mediaInfo;
    public Catalog accessInfo;

    /**
     * Never returns null: a missing start date yields the current moment, as a new Date on each
     * call.
     */
    public final Date getStartDate() {
        return startDate != null ? startDate : new Date();
    }

    public final SimpleTimeZone getTimeZone() {
        // Falls back to TimeUtils.getTimeZone() when no offset was set.
        return timeZone != null ? timeZone : TimeUtils.getTimeZone();
    }

    /**
     * Chooses one of three forms. No start gives "". No end, or an end with the same day and month
     * as the start, gives the full start date and time, with the literal "at" swapped for the
     * localized word; for example, in English this is "3. May 2024 at 14.05" before the swap.
     * Otherwise both dates are printed as dd.MM.yyyy and joined by " - ", so 3 May to 5 May 2024
     * gives "03.05.2024 - 05.05.2024". The day-and-month check ignores the year.
     */
    public final String formatDates() {
        if (startDate == null) {
            return "";
        } else if (endDate == null || new SimpleDateFormat("d. MMMM", App.getLocale()).format(endDate)
                .equals(new SimpleDateFormat("d. MMMM", App.getLocale()).format(startDate))) {
            return new SimpleDateFormat("d. MMMM yyyy 'at' HH.mm", App.getLocale()).format(startDate).replace("at", App.getResourceString(R.string.date_at));
        } else {
            DateFormat format = new SimpleDateFormat("dd.MM.yyyy", App.getLocale());
            String str = format.format(startDate);
            String ts = format.format(endDate);
            if (!ts.equals(str)) {
                return MenuHelper.concat(str, " - ", ts);
            } else {
                return str;
            }
        }
    }

    /**
     * Gives "name (subtitle)" when both are non-empty, otherwise whichever one is non-empty; when
     * both are empty it returns subtitle, which is "". A null name or subtitle throws.
     */
    public final String getDisplayName() {
        return name.length() > 0 && subtitle.length() > 0 ? name + " (" + subtitle + ")" : name.length() > 0 ? name : subtitle;
    }

    /**
     * Gives "" for 0, the localized "full" text in parentheses for exactly 100, and otherwise the
     * percentage followed by the localized "booked" word, e.g. 45 gives "(45% …)".
     */
    public final String formatPercent() {
        return percentFull == 0 ? "" :
                percentFull == 100 ?
                        MenuHelper.concat("(", App.getResourceString(R.string.event_full), ")")
                        : String.format("(%d%% %s)", percentFull, App.getResourceString(R.string.event_booked));
    }

    public final String getFavoritesFileName() {
        return String.format(FAVORITES_FILE_FORMAT, eventId);
    }

    /**
     * Text that is not a number leaves the id unchanged.
     */
    public final void setId(String id) {
        // trim lets padded feed values such as " 12 " parse; a null argument throws
        // NullPointerException rather than being ignored.
        try {
            eventId = Integer.parseInt(id.trim());
        } catch (NumberFormatException e) {
            // Ignore
        }
    }

    /**
     * Same lenient pattern as setId: text that is not a number keeps the previous sortOrder, and
     * null throws.
     */
    public final void setSortOrder(String value) {
        try {
            sortOrder = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            // Ignore
        }
    }

    /**
     * Non-numeric text keeps the previous ageLimit; getSaleState treats a limit of zero or below
     * as "no sale state".
     */
    public final void setAgeLimit(String value) {
        try {
            ageLimit = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            // Ignore
        }
    }

    public final void setRegion(String region) {
        this.region = region;
    }

    public final void setLocality(String locality) {
        this.locality = locality;
    }

    /**
     * Expects "lat,lng", e.g. "55.67,12.56"; Double.parseDouble ignores surrounding spaces, so
     * "55.67, 12.56" also works. Any other number of comma-separated parts leaves location
     * unchanged, and numbers that cannot be parsed are printed and ignored.
     */
    public final void setLocation(String coords) {
        String[] parts = coords.split(",");
        if (parts.length == 2) {
            try {
                location = new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
            } catch (NumberFormatException ex) {
                System.out.println(ex);
            }
        }
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public final void setRouteCode(String code) {
        this.routeCode = code;
    }

    /**
     * Builds a GMT id and a raw offset in milliseconds: -90 gives "GMT-01:30" and -5,400,000 ms,
     * 330 gives "GMT+05:30", and 0 gives "GMT". A SimpleTimeZone built this way has no
     * daylight-saving rules, so the offset stays the same all year.
     */
    public final void setTimeZoneOffset(int offsetMinutes) {
        String offset = offsetMinutes < 0
                ? String.format("GMT-%02d:%02d", Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60)
                : offsetMinutes > 0
                ? String.format("GMT+%02d:%02d", offsetMinutes / 60, offsetMinutes % 60)
                : "GMT";
        timeZone = new SimpleTimeZone(offsetMinutes * 60 * 1000, offset);
        Log.d("DEBUG", "EventTimeZone: " + timeZone.getDisplayName() + " // " + offset);
    }

    /**
     * No trim here, so " 1" fails to parse and keeps the old flag; any positive number sets true,
     * and zero or a negative number sets false.
     */
    public final void setSpecial(String value) {
        try {
            isSpecial = Integer.parseInt(value) > 0;
        } catch (NumberFormatException e) {
            // Ignore
        }
    }

    /**
     * This and the other add methods need the lists created by the constructors; on an Event built
     * with Event(int) the lists are null and the call throws.
     */
    public final void addPrimaryTag(String tag) {
        primaryTags.add(tag);
    }

    public final void addSecondaryTag(String tag) {
        secondaryTags.add(tag);
    }

    public final void addAlert(Course alert) {
        alerts.add(alert);
    }

    /**
     * Compares sessionId with each session's distance string, exactly and case-sensitively, and
     * returns the first match or null.
     */
    public final RaceDistance findSessionById(String sessionId) {
        for (RaceDistance routeInfo : sessions) {
            if (routeInfo.distance.equals(sessionId)) {
                return routeInfo;
            }
        }
        return null;
    }

    /**
     * One name per session in list order, with duplicates kept; a lone "-" stands in when there
     * are no sessions, so a picker always has an entry.
     */
    public final ArrayList<String> getSessionNameList() {
        ArrayList<String> list = new ArrayList<>();
        for (RaceDistance routeInfo : sessions) {
            list.add(routeInfo.name);
        }
        if (list.size() == 0) {
            list.add("-");
        }
        return list;
    }

    /**
     * Skips empty names, drops duplicates that differ only in case while keeping the first
     * spelling, and joins the rest with ", ". For example, sessions "10K", "10k" and "5K" give
     * "10K, 5K"; no usable names give "-".
     */
    public final String getSessionNamesJoined() {
        ArrayList<String> names = new ArrayList<>();
        for (RaceDistance routeInfo : sessions) {
            String sessionName = routeInfo.name;
            if (!StringUtils.isEmpty(sessionName)) {
                boolean foundDuplicate = false;
                for (String name : names) {
                    if (sessionName.equalsIgnoreCase(name)) {
                        foundDuplicate = true;
                        break;
                    }
                }
                if (!foundDuplicate) {
                    names.add(sessionName);
                }
            }
        }

        if (names.size() == 0) {
            return "-";
        }
        String namesJoined = "";
        for (String name : names) {
            if (StringUtils.isEmpty(namesJoined)) {
                namesJoined = name;
            } else {
              namesJoined = MenuHelper.concat(namesJoined, ", ", name);
            }
        }
        return namesJoined;
    }

    /**
     * Starts with getPrimaryTagNames(false), which is an "all" entry plus gender labels, then
     * appends each category label of the chosen session. Each label has its tokens expanded and
     * the fixed words replaced by the resource strings for men, women and years. An index at or
     * past the end returns only the tag entries; a negative index makes sessions.get throw.
     */
    public final ArrayList<String> getSessionChoices(int sessionIndex) {
        ArrayList<String> list = getPrimaryTagNames(false);
        if (sessionIndex < sessions.size()) {
            for (Category sessionLine : sessions.get(sessionIndex).categories) {
                String text = expandTokens(sessionLine.label)
                        .replace("M\u00e6nd", App.getResourceString(R.string.gender_men))
                        .replace("Kvinder", App.getResourceString(R.string.gender_women))
                        .replace("\u00e5r", App.getResourceString(R.string.date_years));
                list.add(text);
            }
        }
        return list;
    }

    /**
     * Mirrors getSessionChoices, but uses the secondary tags and the session's nationalCategories.
     */
    public final ArrayList<String> getSessionAddOns(int sessionIndex) {
        ArrayList<String> list = getSecondaryTagNames(false);
        if (sessionIndex < sessions.size()) {
            for (Category sessionLine : sessions.get(sessionIndex).nationalCategories) {
                list.add(expandTokens(sessionLine.label).replace("M\u00e6nd", App.getResourceString(R.string.gender_men))
                        .replace("Kvinder", App.getResourceString(R.string.gender_women))
                        .replace("\u00e5r", App.getResourceString(R.string.date_years)));
            }
        }
        return list;
    }

    /**
     * The localized standings label always comes first, followed by each split name of the chosen
     * session; an index out of range past the end leaves only that label.
     */
    public final ArrayList<String> getSessionTags(int sessionIndex) {
        ArrayList<String> list = new ArrayList<>();
        list.add(App.getResourceString(R.string.label_results_standings));
        if (sessionIndex < sessions.size()) {
            for (Split routePoint : sessions.get(sessionIndex).splits) {
                list.add(routePoint.name);
            }
        }
        return list;
    }

    /**
     * The first entry is the "all" label, or its info variant when appendExtraInfo is true. It is
     * followed by one label for each "M", "W" or "X" tag in list order, with other codes skipped
     * and duplicates kept; a null list gives just the "all" entry.
     */
    public final ArrayList<String> getPrimaryTagNames(boolean appendExtraInfo) {
        ArrayList<String> list = new ArrayList<>();
        list.add(App.getResourceString(appendExtraInfo ? R.string.results_category_all_info : R.string.results_category_all));
        if (primaryTags != null) {
            Iterator it = primaryTags.iterator();
            while (it.hasNext()) {
                String next = (String) it.next();
                int resId;
                if (next.equals("M")) {
                    resId = R.string.gender_men;
                } else if (next.equals("W")) {
                    resId = R.string.gender_women;
                } else if (next.equals("X")) {
                    resId = R.string.gender_mixed;
                } else {
                    continue;
                }
                list.add(App.getResourceString(resId));
            }
        }
        return list;
    }

    /**
     * Same mapping as getPrimaryTagNames, applied to secondaryTags with the championship "all"
     * labels.
     */
    public final ArrayList<String> getSecondaryTagNames(boolean appendExtraInfo) {
        ArrayList<String> list = new ArrayList<>();
        list.add(App.getResourceString(appendExtraInfo ? R.string.results_championship_all_info : R.string.results_championship_all));
        if (secondaryTags != null) {
            Iterator it = secondaryTags.iterator();
            while (it.hasNext()) {
                String next = (String) it.next();
                int resId;
                if (next.equals("M")) {
                    resId = R.string.gender_men;
                } else if (next.equals("W")) {
                    resId = R.string.gender_women;
                } else if (next.equals("X")) {
                    resId = R.string.gender_mixed;
                } else {
                    continue;
                }
                list.add(App.getResourceString(resId));
            }
        }
        return list;
    }

    /**
     * Returns 3 when status is 1. Returns 0 when ageLimit is at most 0, the encoded URL is empty,
     * or saleStart is null. Otherwise it returns 1 before saleStart, 4 after saleEnd, and 2 in
     * between, e.g. a sale that started yesterday and ends tomorrow gives 2. After saleStart has
     * passed, saleEnd must be non-null.
     */
    public final int getSaleState() {
        if (status == 1) {
            return 3;
        } else if (ageLimit <= 0 || StringUtils.isEmpty(getEncodedUrl()) || saleStart == null) {
            return 0;
        } else {
            Date now = new Date();
            return saleStart.after(now) ? 1 : saleEnd.before(now) ? 4 : 2;
        }
    }

    /**
     * Returns true at the first segment of any session whose mapAnnotation exists and holds at
     * least one map point.
     */
    public final boolean hasGalleryItems() {
        for (RaceDistance routeInfo : sessions) {
            for (SegmentEntry segmentInfo : routeInfo.segments) {
                MapAnnotation mediaInfo = segmentInfo.mapAnnotation;
                if (mediaInfo != null && mediaInfo.mapPoints.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Only spaces are turned into "%20"; other characters pass through unchanged, and an empty
     * rawUrl returns fallbackUrl as it is.
     */
    public final String getEncodedUrl() {
        return StringUtils.isEmpty(rawUrl) ? fallbackUrl :
                rawUrl.replace(" ", "%20");
    }

    /**
     * The order here must match CREATOR exactly. Booleans go out as 1 or 0. location and filterId
     * are not written, so a restored event has a null location and a filterId of 0.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.eventId);
        dest.writeInt(ageLimit);
        dest.writeInt(sortOrder);
        dest.writeString(category);
        dest.writeString(type);
        dest.writeString(subtitle);
        dest.writeString(name);
        dest.writeString(venue);
        dest.writeString(description);
        dest.writeString(imageUrl);
        dest.writeString(postalCode);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(region);
        dest.writeString(locality);
        dest.writeString(fallbackUrl);
        dest.writeString(ticketLink);
        dest.writeString(ticketInfo);
        dest.writeString(sourceUrl);
        dest.writeString(routeName);
        dest.writeString(note);
        dest.writeString(routeCode);
        dest.writeString(rawUrl);
        dest.writeInt(status);
        dest.writeInt(percentFull);
        dest.writeLong(duration);
        dest.writeInt(isSpecial ? 1 : 0);
        dest.writeInt(isFeatured ? 1 : 0);
        dest.writeInt(isCancelled ? 1 : 0);
        dest.writeInt(isVisible ? 1 : 0);
        dest.writeInt(isOpen ? 1 : 0);
        // writeValue accepts null and stores Date and SimpleTimeZone as Serializable objects.
        dest.writeValue(startDate);
        dest.writeValue(endDate);
        dest.writeValue(saleStart);
        dest.writeValue(saleEnd);
        dest.writeValue(timeZone);
        dest.writeLong(offsetMillis);
        dest.writeList(primaryTags);
        dest.writeList(secondaryTags);
        dest.writeList(sessions);
        dest.writeList(alerts);
        dest.writeList(notesList);
        dest.writeParcelable(venueInfo, 0);
        dest.writeParcelable(mediaInfo, 0);
        dest.writeParcelable(accessInfo, 0);
        dest.writeParcelable(organizer, 0);
        dest.writeParcelable(priceInfo, 0);
        dest.writeParcelable(timing, 0);
    }

    /**
     * isVisible and isOpen start true, and organizer stays null, so isAvailable throws until an
     * organizer is assigned.
     */
    public Event() {
        eventId = 0;
        ageLimit = 0;
        sortOrder = 0;
        category = "";
        type = "";
        subtitle = "";
        name = "";
        venue = "";
        description = "";
        imageUrl = "";
        phone = "";
        email = "";
        address = "";
        postalCode = "";
        city = "";
        region = "";
        locality = "";
        fallbackUrl = "";
        ticketLink = "";
        ticketInfo = "";
        sourceUrl = "";
        rawUrl = "";
        status = 0;
        percentFull = 0;
        routeName = "";
        note = "";
        routeCode = "";
        duration = 0;
        isSpecial = false;
        isFeatured = false;
        isCancelled = false;
        isVisible = true;
        isOpen = true;
        offsetMillis = 0;

        primaryTags = new ArrayList<>();
        secondaryTags = new ArrayList<>();
        sessions = new ArrayList<>();
        alerts = new ArrayList<>();
        notesList = new ArrayList<>();

        venueInfo = null;
        priceInfo = null;
        timing = null;
        mediaInfo = null;
        accessInfo = null;
        organizer = null;
    }

    /**
     * Same defaults as the no-argument constructor, but with the given organizer.
     */
    public Event(Organizer org) {
        eventId = 0;
        ageLimit = 0;
        sortOrder = 0;
        category = "";
        type = "";
        subtitle = "";
        name = "";
        venue = "";
        description = "";
        imageUrl = "";
        phone = "";
        email = "";
        address = "";
        postalCode = "";
        city = "";
        region = "";
        locality = "";
        fallbackUrl = "";
        ticketLink = "";
        ticketInfo = "";
        sourceUrl = "";
        rawUrl = "";
        status = 0;
        percentFull = 0;
        routeName = "";
        note = "";
        routeCode = "";
        duration = 0;
        isSpecial = false;
        isFeatured = false;
        isCancelled = false;
        isVisible = true;
        isOpen = true;
        offsetMillis = 0;

        primaryTags = new ArrayList<>();
        secondaryTags = new ArrayList<>();
        sessions = new ArrayList<>();
        alerts = new ArrayList<>();
        notesList = new ArrayList<>();

        venueInfo = null;
        priceInfo = null;
        timing = null;
        mediaInfo = null;
        accessInfo = null;

        organizer = org;
    }

    /**
     * Applies the standard defaults, then sets the id and start date and creates a fresh
     * Organizer, so isAvailable works right away.
     */
    public Event(int eventId, Date date) {
        this.eventId = 0;
        ageLimit = 0;
        sortOrder = 0;
        category = "";
        type = "";
        subtitle = "";
        name = "";
        venue = "";
        description = "";
        imageUrl = "";
        phone = "";
        email = "";
        address = "";
        postalCode = "";
        city = "";
        region = "";
        locality = "";
        fallbackUrl = "";
        ticketLink = "";
        ticketInfo = "";
        sourceUrl = "";
        rawUrl = "";
        status = 0;
        percentFull = 0;
        routeName = "";
        note = "";
        routeCode = "";
        duration = 0;
        isSpecial = false;
        isFeatured = false;
        isCancelled = false;
        isVisible = true;
        isOpen = true;
        offsetMillis = 0;

        primaryTags = new ArrayList<>();
        secondaryTags = new ArrayList<>();
        sessions = new ArrayList<>();
        alerts = new ArrayList<>();
        notesList = new ArrayList<>();

        venueInfo = null;
        priceInfo = null;
        timing = null;
        mediaInfo = null;
        accessInfo = null;
        organizer = null;

        this.eventId = eventId;
        startDate = date;

        organizer = new Organizer();
    }

    /**
     * Leaves every field at its Java default: strings, lists and organizer are null and flags are
     * false, so the add, session and display methods throw on such an instance.
     */
    public Event(int i) {
    }

    /**
     * With a non-empty id, only that session is checked, and an unknown id makes findSessionById
     * return null, which then throws. With an empty id, the method returns true as soon as any
     * session qualifies. A session is active when its start value, timeUntil plus offsetMillis, is
     * at or below zero and its end value is at or above zero; for example, -60000 and 300000 give
     * true.
     */
    public final boolean isSessionActive(String sessionId) {
        if (sessionId.length() > 0) {
            RaceDistance session = findSessionById(sessionId);
            long begin = TimeUtils.timeUntil(session.startTime) + offsetMillis;
            long end = TimeUtils.timeUntil(session.endTime) + offsetMillis;

            return begin <= 0L && end >= 0L;
        } else {
            Iterator it = this.sessions.iterator();

            while(it.hasNext()) {
                RaceDistance r = (RaceDistance)it.next();
                long begin = TimeUtils.timeUntil(r.startTime) + offsetMillis;
                long end = TimeUtils.timeUntil(r.endTime) + offsetMillis;
                if (begin <= 0L && end >= 0L) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Uses organizer.availableForAll while any session is active, otherwise organizer.available;
     * organizer must be non-null.
     */
    public final boolean isAvailable() {
        return isSessionActive("") ? organizer.availableForAll : organizer.available;
    }

    // Replaces bracketed tokens such as [M] or [W] with their localized labels.
    public static final String expandTokens(String input) {
        // Empty input returns "". Otherwise j marks the first character not yet copied.
        String cropStr = "";
        if (input.length() > 0) {
            int j = 0;
            int open = input.indexOf('[', 0);
            int close = input.indexOf(']', open);

            // Each pass copies the text before '[' and then the uppercased token, mapped for M, W,
            // B, G, X and Y; an unknown token stays uppercased without brackets, so "[abc]"
            // becomes "ABC". The loop stops when no ']' follows the next '['. For example, "10 km
            // [m]" gives "10 km " followed by the men label.
            for (; open >= 0 && open < close; open = input.indexOf('[', j), close = input.indexOf(']', open)) {
                if (open > j) {
                    cropStr = new StringBuilder(cropStr).append(input.substring(j, open)).toString();
                }

                StringBuilder builder = new StringBuilder(cropStr);
                open++;
                String replaceStr = input.substring(open, close).toUpperCase();
                if (replaceStr.equals("M")) {
                    replaceStr = App.getResourceString(R.string.gender_men);
                } else if (replaceStr.equals("W")) {
                    replaceStr = App.getResourceString(R.string.gender_women);
                } else if (replaceStr.equals("B")) {
                    replaceStr = App.getResourceString(R.string.gender_boys);
                } else if (replaceStr.equals("G")) {
                    replaceStr = App.getResourceString(R.string.gender_girls);
                } else if (replaceStr.equals("X")) {
                    replaceStr = App.getResourceString(R.string.gender_mixed);
                } else if (replaceStr.equals("Y")) {
                    replaceStr = App.getResourceString(R.string.date_years);
                }

                cropStr = builder.append(replaceStr).toString();
                j = close + 1;
            }

            // Copies whatever follows the last closed token, including any unmatched '['.
            if (j < input.length()) {
                cropStr = new StringBuilder(cropStr).append(input.substring(j, input.length())).toString();
            }
        }
        return cropStr;
    }

    /**
     * Builds from new Event() so the lists already exist for readList, then reads fields in
     * exactly the order writeToParcel writes them.
     */
    public static final Creator<Event> CREATOR = new Creator() {
        @Override
        public Event createFromParcel(Parcel parcel) {
            Event event = new Event();
            event.eventId = parcel.readInt();
            event.ageLimit = parcel.readInt();
            event.sortOrder = parcel.readInt();
            event.category = parcel.readString();
            event.type = parcel.readString();
            event.subtitle = parcel.readString();
            event.name = parcel.readString();
            event.venue = parcel.readString();
            event.description = parcel.readString();
            event.imageUrl = parcel.readString();
            event.postalCode = parcel.readString();
            event.phone = parcel.readString();
            event.email = parcel.readString();
            event.address = parcel.readString();
            event.city = parcel.readString();
            event.region = parcel.readString();
            event.locality = parcel.readString();
            event.fallbackUrl = parcel.readString();
            event.ticketLink = parcel.readString();
            event.ticketInfo = parcel.readString();
            event.sourceUrl = parcel.readString();
            event.routeName = parcel.readString();
            event.note = parcel.readString();
            event.routeCode = parcel.readString();
            event.rawUrl = parcel.readString();
            event.status = parcel.readInt();
            event.percentFull = parcel.readInt();
            event.duration = parcel.readLong();
            event.isSpecial = (parcel.readInt() > 0);
            event.isFeatured = (parcel.readInt() > 0);
            event.isCancelled = (parcel.readInt() > 0);
            event.isVisible = (parcel.readInt() > 0);
            event.isOpen = (parcel.readInt() > 0);
            event.startDate = (Date) parcel.readValue(Date.class.getClassLoader());
            event.endDate = (Date) parcel.readValue(Date.class.getClassLoader());
            event.saleStart = (Date) parcel.readValue(Date.class.getClassLoader());
            event.saleEnd = (Date) parcel.readValue(Date.class.getClassLoader());
            event.timeZone = (SimpleTimeZone) parcel.readValue(SimpleTimeZone.class.getClassLoader());
            event.offsetMillis = parcel.readLong();
            // readList appends into the empty lists made by new Event().
            parcel.readList(event.primaryTags, String.class.getClassLoader());
            parcel.readList(event.secondaryTags, String.class.getClassLoader());
            parcel.readList(event.sessions, RaceDistance.class.getClassLoader());
            parcel.readList(event.alerts, Course.class.getClassLoader());
            parcel.readList(event.notesList,
                    String.class.getClassLoader());
            event.venueInfo = parcel.readParcelable(Section.class.getClassLoader());
            event.mediaInfo = parcel.readParcelable(MapAnnotation.class.getClassLoader());
            event.accessInfo = parcel.readParcelable(Catalog.class.getClassLoader());
            event.organizer = parcel.readParcelable(Organizer.class.getClassLoader());
            event.priceInfo = parcel.readParcelable(Result.class.getClassLoader());
            event.timing = parcel.readParcelable(ScheduleEntry.class.getClassLoader());

            // Link each segment back to its session
            for (RaceDistance session : event.sessions) {
                Iterator it = session.segments.iterator();
                while (it.hasNext()) {
                    ((SegmentEntry) it.next()).distance = session;
                }
            }
            return event;
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
