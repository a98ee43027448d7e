/*
 * Hosts the app settings screen and keeps the beacon preference consistent with device support.
 * The activity sets its title after showSettings builds the layout, then listens to the default
 * shared preferences. When pref_beacons_enabled turns on and checkPlayServices(true) fails, it
 * writes false back. SettingsFragment loads the preferences XML and fills the version and config
 * summaries.
 */
package dk.jaldedex.common.activities;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;

import dk.jaldedex.common.R;

import util.RemoteConfig;

import util.StringUtils;

public class SettingsActivity extends DrawerActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout and its toolbar come first, so the title set below lands on the toolbar.
		showSettings();

		// With the custom title layout, the label is upper-cased and used only when no title was
		// already set.
		if (getResources().getBoolean(R.bool.custom_title_layout)) {
			String activityTitle = getString(R.string.setting_label).toUpperCase();
			if (StringUtils.isEmpty(title)) {
				setTitleText(activityTitle);
			}
		} else {
			setTitleIfEmpty(R.string.setting_label);
		}

		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		appPrefs.registerOnSharedPreferenceChangeListener(this);
	}

    @Override
	public void onBackPressed() {
		// finish comes before overridePendingTransition, so the slide-out animation applies to
		// this closing.
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The toolbar's home arrow closes the screen with the same animation as the back key.
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            return true;
		default:
			return super.onOptionsItemSelected(item);
	    }
	}
	
	

	/**
	 * Both constructors leave the fragment empty, and its content comes only from onCreate.
	 */
	public static final class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

		public SettingsFragment() {}

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			
			// Read version from package and show it in the version preference
			Preference pref = this.findPreference("pref_version");
			if (pref != null) {
				try {
					PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
					String version = packageInfo.versionName;
					int buildNo = packageInfo.versionCode;

					// Example: versionName "2.4" and versionCode 31 show as "2.4.31".
					pref.setSummary(String.format("%s.%d", version, buildNo));
				} catch (PackageManager.NameNotFoundException e) {
					// If the package is not found, the summary stays as the XML defines it.
					e.printStackTrace();
				}
			}
			pref = this.findPreference("pref_config");
			if (pref != null) {
				pref.setSummary(RemoteConfig.getString("BL_CFG_VERSION"));
			}
		}

		@Override
		public void onSharedPreferenceChanged(final SharedPreferences sharedPref, String key) {
			// Only logs the changed key.
			Log.d("DEBUG", "onSharedPreferenceChanged: " + key);

			key.equals("pref_beacons_enabled");
		}

		public SettingsFragment(int i) {}
	}
	
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPref, String key) {
		Log.d("DEBUG", "onSharedPreferenceChanged: " + key);

		if (key.equals("pref_beacons_enabled")) {
			// Turning beacons on without Play Services rolls the switch back. That write fires
			// this listener again with false, which stops here because the first condition fails.
			if (sharedPref.getBoolean(key, false) && !checkPlayServices(true)) {
				// Deactivate beacon
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("pref_beacons_enabled", false);
				// commit writes synchronously, so the stored value is off before this method
				// returns.
				prefsEditor.commit();
			}
		}
	}

}
