/*
 * Holds one user's profile for an event (role, ids, name and code) and moves it between three
 * forms. saveProfile and restoreProfile keep it as JSON in the app preferences, writeToParcel and
 * CREATOR carry it in a Parcel, and buildHomeUrl turns it into a home URL from a remote-config
 * template. The preference key is read from RemoteConfig on every save and restore, so both
 * methods reach the same entry only while that config value stays the same. restoreProfile falls
 * back to a default profile and may overwrite the stored one.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import dk.jaldedex.common.data.App;
import app.json.JsonCodec;
import util.RemoteConfig;

/**
 * A profile is stored as JSON in preferences under the key named by BL_SIMPLE_PROFILE_KEY.
 */
public final class SimpleProfile implements Parcelable
{
    public static final int KIND_DEFAULT = 0;

    // Public members
    public String name;
    public String code;
    public int role;
    public int id;
    public int eventId;
    public int onRegId;
    /**
     * session is never set in this class and is left out of the parcel.
     */
    public Result session;

    // Constructor: If parameters ar supplied the member variables will be set, otherwise it is a default profile
    public SimpleProfile(int role, int id){
        this.role = role;
        this.id = id;
        // eventId starts out equal to id.
        this.eventId = id;
        // onRegId starts at 0, which buildHomeUrl writes as "0" for the [onregid] placeholder.
        this.onRegId = 0;
        this.name = "";
        this.code = "";
    }
    /**
     * Leaves the strings null. The parcel creator fills every field except session.
     */
    public SimpleProfile(){
    }

    // Public methods
    // ==============================================================================================

    public final String getRoleName()
    {
        // Only role 2 is "participant". Every other value, including KIND_DEFAULT, is "spectator".
        if (role == 2){
            return "participant";
        } else {
            return "spectator";
        }
    }

    public static void saveProfile(SimpleProfile value)
    {
        String profileKey;
        String userProfileJson;

        // Gson writes every field of value as JSON, session included; null fields are left out of
        // the output.
        userProfileJson = new JsonCodec().toJson(value);
        profileKey = RemoteConfig.getString("BL_SIMPLE_PROFILE_KEY");
        Log.d("DEBUG", "Save profile: ".concat(profileKey));

        // apply() writes to disk asynchronously, but later reads in the same process already see
        // the new value.
        App.getPreferences().edit().putString(profileKey, userProfileJson).apply();
    }

    // The stored profile is only used when its id matches the current main event; otherwise a
    // default profile for the current main event is stored in its place.
    public static SimpleProfile restoreProfile(int eventId){

        String userProfileJson;
        SimpleProfile value;

        String key = RemoteConfig.getString("BL_SIMPLE_PROFILE_KEY");
        Log.d("DEBUG", "restore profile: ".concat(key));
        // A missing entry gives null, which goes straight to the default below without touching
        // the preferences.
        userProfileJson = App.getPreferences().getString(key, null);
        if (userProfileJson != null) {
            try {
                // Gson builds the object with the no-argument constructor, so fields the JSON
                // lacks keep what that constructor left, and name and code can then be null.
                value = (SimpleProfile)new JsonCodec().fromJson(SimpleProfile.class,userProfileJson);
                // The stored id is compared with the config's mainEvent, not the eventId argument.
                // On a mismatch the login token is cleared and a default for mainEvent is saved,
                // yet the returned default uses eventId. JSON errors are swallowed and nothing is
                // saved.
                if (value.id == App.getSettings().mainEvent){
                    return value;
                }
                // The login token is cleared before the default is saved, so a stored profile for
                // another event never keeps its login.
                App.setLoginToken("");
                // Store a default profile (with the new event identifier)
                saveProfile(new SimpleProfile(KIND_DEFAULT, App.getSettings().mainEvent));
            }
            catch (Exception ignored) {
            }
        }
        // Return the default profile (with no name and credentials)
        return new SimpleProfile(KIND_DEFAULT,eventId);
    }


    // Builds the home url from the configured template
    public final String buildHomeUrl()
    {
        String home;
        String base;
        String apu;
        String apk;

        // The base value is substituted first, so placeholder text inside the base, apu or apk
        // values is replaced by the later steps as well.
        home = RemoteConfig.getString("UL_HOME_URL");
        base = RemoteConfig.getString("UL_BASE_URL");
        apu  = RemoteConfig.getString("UL_APU");
        apk  = RemoteConfig.getSecret("UL_APK");

        // Every occurrence of a placeholder is replaced literally. With
        // "[base]/home?e=[eventid]&r=[onregid]", eventId 42 and onRegId 0, the result is the base
        // value followed by "/home?e=42&r=0".
        home = home.replace("[base]", base);
        home = home.replace("[apu]", apu);
        home = home.replace("[apk]", apk);
        // eventId and onRegId are written in decimal, and a negative value keeps its minus sign.
        home = home.replace("[eventid]", String.valueOf(eventId));
        home = home.replace("[onregid]", String.valueOf(onRegId));
        return home;
    }

    // Parcelling
    // ==============================================================================================
    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<SimpleProfile> CREATOR =new Creator<SimpleProfile>(){
        @Override
        public SimpleProfile createFromParcel(Parcel parcel){
            SimpleProfile profile = new SimpleProfile();
            // The read order must match writeToParcel: id, eventId, onRegId, role, name, code.
            // session is not written, so it is null after unparcelling.
            profile.id     = parcel.readInt();
            profile.eventId= parcel.readInt();
            profile.onRegId= parcel.readInt();
            profile.role   = parcel.readInt();
            profile.name   = parcel.readString();
            profile.code   = parcel.readString();
            return profile;
        }
        public SimpleProfile[] newArray(int size){
            return new SimpleProfile[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // Serialize only the direct member variables
        dest.writeInt(this.id);
        dest.writeInt(this.eventId);
        dest.writeInt(this.onRegId);
        dest.writeInt(this.role);
        dest.writeString(this.name);
        dest.writeString(this.code);
    }

}
