/*
 * Holds one participant's race result in public fields, turns those fields into display text, and
 * passes the result between Android components as a Parcelable. String fields start as empty
 * strings, and most display getters fall back to "-" when a value is missing. getTitle,
 * getSubtitle and formatTemplate are built from the smaller getters such as getFullName,
 * getBibLabel and getTeamAndNation, while timing figures are read from the two Workout fields.
 * writeToParcel and CREATOR must handle the same fields in the same order, or every field read
 * after the first mismatch gets shifted data.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import helpers.MenuHelper;
import util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public final class Result implements Parcelable {
    public int rank = 0;
    public int sex = 0;
    public int ageClass = 0;
    public int laps = 0;
    public String event = "";
    public String firstName = "";
    public String lastName = "";
    public String bib = "";
    public String club = "";
    public String team = "";
    public String city = "";
    public String nation = "";
    public String nationCode = "";
    public String license = "";
    public String email = "";
    public String category = "";
    public String gender = "";
    public String timingPoint = "";
    public int startGroup = 0;
    public int finishOrder = 0;
    
    public String distanceTitle = "";
    public String categoryTitle = "";
    public String note = "";
    public String photoUrl = "";
    public String comment = "";
    public List<String> tags = new ArrayList<>();
    
    public String label = "";
    /** Short label of a leader row (e.g. "M" / "W"), set by ResultsLoader. */
    public String order = "";
    
    /**
     * Both Workout objects start non-null because formatTemplate dereferences timing for most
     * tokens, and both are written to the parcel as nested Parcelables.
     */
    public Workout timing = new Workout();
    public Workout referenceTiming = new Workout();
    /**
     * These flags are boxed but are unboxed in getBibText, isEnabled, hasTimingData and
     * writeToParcel, so none of them may be set to null.
     */
    public Boolean bibShown = true;
    public Boolean finished = false;
    public Boolean disqualified = false;
    public Boolean dnf = false;
    
    public Boolean active = true;
    public Boolean published = true;
    public Boolean enabled = true;
    /**
     * Both enabled and active must be true; a null in either throws a NullPointerException on
     * unboxing.
     */
    public Boolean isEnabled() { return (enabled && active); }

    /**
     * Matches "yes", "true" and "on" in any letter case, and "1" exactly, so "0", "no" or any
     * other text gives false; a null value throws.
     */
    private static boolean isTruthy(String value) {
        return value.equalsIgnoreCase("Yes") || value.equalsIgnoreCase("True") || value.equalsIgnoreCase("On") || value.equals("1");
    }

    /** The OnReg id; text that is not a number leaves it unchanged. */
    public void setAgeClass(String value) {
        try {
            this.ageClass = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
        }
    }

    public void setActive(String value) { this.active = isTruthy(value); }

    public void setPublished(String value) { this.published = isTruthy(value); }

    public void setEnabled(String value) { this.enabled = isTruthy(value); }
    
    /**
     * Gives the bare bib only while it is non-empty and bibShown is true; otherwise gives "-", the
     * same rule getBibLabel and getTitle apply.
     */
    public String getBibText() {
        if (!StringUtils.isEmpty(bib) && bibShown) {
            return bib;
        }
        return "-";
    }
    /**
     * With a visible bib the title joins the "#"-prefixed label and the full name through
     * MenuHelper.concat; otherwise it is the name alone, or "-" when both name parts are empty.
     */
    public String getTitle() {
        if (!StringUtils.isEmpty(bib) && bibShown) {
            return MenuHelper.concat(getBibLabel(), ": ", getFullName());
        }
        return getFullName().length() > 0 ? getFullName() : "-";
    }
    public String getSubtitle() {
        // Length greater than 1 rejects the one-character "-" placeholder that getTeamAndNation
        // can return when team, club, nation and code are all empty, so in that case only the bib
        // label (itself possibly "-") is shown.
        if (getTeamAndNation().length() > 1) {
            if (!StringUtils.isEmpty(bib) && bibShown) {
                return MenuHelper.concat(getBibLabel(), " | ", getTeamAndNation());
            }
            return getTeamAndNation();
        }
        return getBibLabel();
    }
    
    // Replaces [TOKEN] placeholders with this result's values; unknown tokens stay in upper case.
    public String formatTemplate(String template) {
        String text = "";
        if (template.length() > 0) {
            int open = template.indexOf('[', 0);
            int close = template.indexOf(']', open);
            String output = "";
            int pos = 0;
            while (open >= 0 && open < close) {
                if (open > pos) {
                    output = output + template.substring(pos, open);
                }
                StringBuilder builder = new StringBuilder(output);
                // Upper-casing makes token matching case-insensitive, so "[Name]" and "[NAME]"
                // select the same branch.
                String value = template.substring(open + 1, close).toUpperCase();
                if (value.equals("RANK")) {
                    // A positive rank stored on the timing wins; zero or a negative rank falls
                    // back to the Workout's text getter.
                    int timingRank = this.timing.rank;
                    if (timingRank > 0) {
                        value = Integer.toString(timingRank);
                    } else {
                        value = this.timing.getCaloriesText();
                    }
                } else if (value.equals("NAME")) {
                    value = this.getFullName();
                } else if (value.equals("FIRSTNAME")) {
                    value = this.firstName;
                } else if (value.equals("LASTNAME")) {
                    value = this.lastName;
                } else if (value.equals("BIB")) {
                    value = this.getBibText();
                } else if (value.equals("CLUB")) {
                    if (this.club.length() > 0) {
                        value = this.club;
                    } else {
                        value = "-";
                    }
                } else if (value.equals("TEAM")) {
                    value = this.getTeamName();
                } else if (value.equals("NATION")) {
                    value = this.getNationName();
                } else if (value.equals("NATIONCODE")) {
                    if (this.nationCode.length() > 0) {
                        value = this.nationCode;
                    } else {
                        value = "-";
                    }
                } else if (value.equals("CITY")) {
                    value = this.city;
                } else if (value.equals("TIME")) {
                    value = Workout.formatTime(this.timing.getDuration());
                } else if (value.equals("PACE")) {
                    value = Workout.formatPace(this.timing.getAverageSpeed()).concat("");
                } else if (value.equals("OFFSET")) {
                    int offset = this.timing.offset;
                    // Zero counts as positive, so an offset of 0 gets a "+" sign; an offset of -75
                    // is negated to 75 before formatting and then given a "-" prefix.
                    if (offset >= 0) {
                        value = "+".concat(Workout.formatDuration(offset));
                    } else {
                        value = "-".concat(Workout.formatDuration(-offset));
                    }
                } else if (value.equals("TIMINGPOINT")) {
                    value = this.timingPoint;
                } else if (value.equals("DISTANCE")) {
                    value = this.timing.formatKm(false);
                } else if (value.equals("LAPS")) {
                    value = String.valueOf(this.timing.lapCount);
                } else if (value.equals("LAPSKM")) {
                    // Divides the lap distance by 1000 as a float, so 2500 gives "2.5" and 1000
                    // gives "1.0".
                    value = String.valueOf(((float) this.timing.lapDistance) / 1000f);
                } else if (value.equals("RANKALL")) {
                    value = this.timing.getCaloriesText();
                } else if (value.equals("TIMERANKDISTANCE")) {
                    value = this.timing.getCaloriesText();
                } else if (value.equals("RANKSEX")) {
                    value = this.timing.getStepCountText();
                } else if (value.equals("TIMERANKDISTANCESEX")) {
                    value = this.timing.getStepCountText();
                } else if (value.equals("RANKCAT")) {
                    value = this.timing.getElevationText();
                } else if (value.equals("TIMERANKDISTANCECATEGORY")) {
                    value = this.timing.getElevationText();
                } else if (value.equals("RANKSTRG") || value.equals("TIMERANKDISTANCESSTARTGROUP")) {
                    // A non-positive maxSpeed falls back to the last lap's margin, or to 0 when
                    // there are no laps.
                    int groupRank = this.timing.maxSpeed;
                    if (groupRank <= 0) {
                        if (this.timing.laps.size() > 0) {
                            groupRank = this.timing.getLastLap().margin;
                        } else {
                            groupRank = 0;
                        }
                    }
                    // A number is printed only when the group rank is positive and the timing
                    // status equals 3; every other case shows "-".
                    if (groupRank <= 0 || this.timing.getStatus() != 3) {
                        value = "-";
                    } else {
                        value = Integer.toString(groupRank);
                    }
                } else if (value.equals("DISTANCETITLE")) {
                    value = this.distanceTitle;
                } else if (value.equals("CATEGORYTITLE")) {
                    if (this.categoryTitle.length() > 0) {
                        value = this.categoryTitle;
                    } else {
                        value = "-";
                    }
                } else if (value.equals("CATEGORY")) {
                    value = this.category;
                } else if (value.equals("EVENT")) {
                    value = this.event;
                } else if (value.equals("DATE")) {
                    try {
                        // Uses the device's default locale for the month name; any exception while
                        // formatting, for instance a missing date, leaves the token empty instead
                        // of aborting the whole template.
                        value = new SimpleDateFormat("d. MMM").format(this.timing.date);
                    } catch (Exception e) {
                        value = "";
                    }
                } else if (value.equals("DATEYEAR")) {
                    try {
                        value = new SimpleDateFormat("d. MMM yyyy").format(this.timing.date);
                    } catch (Exception e) {
                        value = "";
                    }
                }
                // A token that matches no branch keeps its upper-cased name, so "[foo]" becomes
                // "FOO" with the brackets dropped.
                output = builder.append(value).toString();
                pos = close + 1;
                open = template.indexOf('[', pos);
                close = template.indexOf(']', open);
            }
            // Copies any text after the last token; an empty template skips everything and returns
            // "".
            text = pos < template.length() ? output + template.substring(pos, template.length()) : output;
        }
        return text;
    }

    public String getBibLabel() {
        if (!StringUtils.isEmpty(bib) && bibShown) {
            return "#" + bib;
        }
        return "-";
    }
    /**
     * Either name part may be empty; only when both are present are they joined with a space, and
     * with both empty the result is "" rather than "-".
     */
    public String getFullName() {
        if (firstName.length() > 0 && lastName.length() > 0) {
            return MenuHelper.concat(firstName, " ", lastName);
        }
        if (firstName.length() > 0) {
            return firstName;
        }
        if (lastName.length() > 0) {
            return lastName;
        }
        return "";
    }
    public String getNationName() {
        if (nation.length() > 0) {
            return nation;
        }
        if (nationCode.length() > 0) {
            return nationCode;
        }
        return "-";
    }
    /**
     * Shows both forms only when both are present, for example "Norway (NOR)"; otherwise it falls
     * back to getNationName.
     */
    public String getNationLabel() {
        if (nation.length() > 0 && nationCode.length() > 0) {
            return nation + " (" + nationCode + ")";
        }
        return getNationName();
    }
    /**
     * Team has priority over club, and "-" is returned when both are empty, which is why callers
     * test for a length greater than 1.
     */
    public String getTeamName() {
        if (team.length() > 0) {
            return team;
        }
        if (club.length() > 0) {
            return club;
        }
        return "-";
    }
    /**
     * The nation code is preferred in the brackets; the full nation name is used only when it is
     * shorter than 4 characters. For example, team "Oslo RC" with no code and nation "NOR" gives
     * "Oslo RC (NOR)". Without a usable team name the result is the nation label, which may be
     * "-".
     */
    public String getTeamAndNation() {
        if (getTeamName().length() > 1) {
            if (nationCode.length() > 0) {
                return getTeamName() + " (" + (nationCode.length() > 0 ? nationCode : "-") + ")";
            }
            if (nation.length() > 0 && nation.length() < 4) {
                return getTeamName() + " (" + getNationName() + ")";
            }
            return getTeamName();
        }
        return getNationLabel();
    }
    
    /**
     * Returns true only when there is a photo URL longer than 6 characters or at least one tag,
     * and the result is also published and active; in every other case it returns false.
     */
    public boolean hasTimingData() {
        if(this.photoUrl != null) {
            if(this.photoUrl.length() > 6) {
                return !this.published.booleanValue() ? false : this.active;
            }
        }

        if(this.tags != null) {
            if(this.tags.size() > 0) {
                return !this.published.booleanValue() ? false : this.active;
            }
        }

        return false;
    }
    
    public Result() {
    }

    /**
     * Used by CREATOR; it sets nothing beyond the field initializers, which createFromParcel then
     * overwrites.
     */
    public Result(int i) {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.rank);
        dest.writeInt(this.sex);
        dest.writeInt(this.ageClass);
        dest.writeInt(this.laps);
        dest.writeInt(this.startGroup);
        dest.writeInt(this.finishOrder);
        dest.writeString(this.event);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.bib);
        dest.writeString(this.team);
        dest.writeString(this.club);
        dest.writeString(this.city);
        dest.writeString(this.nation);
        dest.writeString(this.nationCode);
        dest.writeString(this.license);
        dest.writeString(this.email);
        dest.writeString(this.category);
        dest.writeString(this.gender);
        dest.writeString(this.timingPoint);
        dest.writeString(this.distanceTitle);
        dest.writeString(this.categoryTitle);
        dest.writeString(this.note);
        dest.writeString(this.photoUrl);
        dest.writeList(this.tags);
        // The five flags travel as one array, and the reader must use an array of exactly this
        // length in the same order.
        dest.writeBooleanArray(new boolean[]{this.bibShown, this.finished, this.disqualified, this.dnf, this.active});
        dest.writeParcelable(this.timing, 0);
        dest.writeParcelable(this.referenceTiming, 0);
    }

    public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
        @Override
        public final Result createFromParcel(Parcel in) {
            Result result = new Result(0);
            result.rank = in.readInt();
            result.sex = in.readInt();
            result.ageClass = in.readInt();
            result.laps = in.readInt();
            result.startGroup = in.readInt();
            result.finishOrder = in.readInt();
            result.event = in.readString();
            result.firstName = in.readString();
            result.lastName = in.readString();
            result.bib = in.readString();
            result.team = in.readString();
            result.club = in.readString();
            result.city = in.readString();
            result.nation = in.readString();
            result.nationCode = in.readString();
            result.license = in.readString();
            result.email = in.readString();
            result.category = in.readString();
            result.gender = in.readString();
            result.timingPoint = in.readString();
            result.distanceTitle = in.readString();
            result.categoryTitle = in.readString();
            result.note = in.readString();
            result.photoUrl = in.readString();
            // Appends into the tags list that the field initializer has just created empty, so the
            // restored list holds only the parcelled entries.
            in.readList(result.tags, String.class.getClassLoader());
            // Order matches the array written in writeToParcel
            boolean[] flags = {true, false, false, false, true};
            // readBooleanArray fills the given array in place and throws when its length differs
            // from the stored length, so this array must stay five long; the initial values are
            // all overwritten.
            in.readBooleanArray(flags);
            result.bibShown = flags[0];
            result.finished = flags[1];
            result.disqualified = flags[2];
            result.dnf = flags[3];
            result.active = flags[4];
            // Both Workouts are read with Workout's class loader in the same order they were
            // written, timing first.
            result.timing = (Workout) in.readParcelable(Workout.class.getClassLoader());
            result.referenceTiming = (Workout) in.readParcelable(Workout.class.getClassLoader());
            return result;
        }

        @Override
        public final Result[] newArray(int size) {
            // Required by Parcelable.Creator for typed arrays; the slots start as null.
            return new Result[size];
        }
    };
}
