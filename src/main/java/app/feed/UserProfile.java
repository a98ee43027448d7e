/*
 * getInstance reads the profile back from the preferences with Gson and never returns null; this
 * class has no method that writes it.
 */
package app.feed;

import com.google.gson.Gson;

import dk.jaldedex.common.data.App;

import util.RemoteConfig;

/**
 * The user's own profile (training team and contact data), kept as JSON in the preferences under
 * the key that BL_PROFILE_KEY names.
 */
public final class UserProfile {
    public int id;
    public int onRegId;
    /** Negative when no team is chosen. */
    public int favoriteTeamId;
    public String favoriteTeamName;
    public String email;
    public String phone;
    public String address;
    public String firstName;
    public String lastName;

    public UserProfile() {
        this.id = 0;
        this.onRegId = 0;
        this.favoriteTeamId = -1;
        this.favoriteTeamName = "";
        this.email = "";
        this.phone = "";
        this.address = "";
        this.firstName = "";
        this.lastName = "";
    }

    /**
     * The stored profile, or a new empty one when none is stored or it can't be read.
     */
    public static UserProfile getInstance() {
        String key = RemoteConfig.getString("BL_PROFILE_KEY");
        // An empty key skips the preferences read entirely.
        String json = key.length() > 0 ? App.getPreferences().getString(key, null) : null;
        if (json != null) {
            try {
                // Gson builds the object with the no-argument constructor, so fields absent from
                // the JSON keep its defaults, such as favoriteTeamId -1. An empty string makes
                // Gson return null, which falls through to the new profile.
                UserProfile profile = new Gson().fromJson(json, UserProfile.class);
                if (profile != null) {
                    return profile;
                }
            } catch (RuntimeException ex) {
                // Malformed JSON throws a RuntimeException subclass, which is logged here and not
                // rethrown.
                ex.printStackTrace();
            }
        }
        return new UserProfile();
    }
}
