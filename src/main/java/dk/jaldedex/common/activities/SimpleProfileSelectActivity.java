/*
 * Screen where the user picks spectator or participant and returns the chosen SimpleProfile to its
 * caller. Spectator builds and saves a profile for the main event at once. Participant opens
 * either the event list in search mode or SearchProfileActivity, both with request code 100, and
 * onActivityResult forwards the profile they return. An entry id in the extras skips the choice
 * and goes straight to the participant search, passing the id along once.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import dk.jaldedex.common.R;
import dk.jaldedex.common.data.App;

import app.screens.BaseActivity;
import app.screens.EventListActivity2;

import app.feed.SimpleProfile;

/**
 * Lets the user choose spectator or participant. The chosen profile is returned under
 * "dk.jaldedex.profile".
 */
public class SimpleProfileSelectActivity extends BaseActivity {

	/**
	 * Entry id handed on to the search screen. It is zeroed once used, so it is passed only once.
	 */
	public int entryId = 0;
	public boolean multiEvent = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setupLayout(R.layout.activity_profile_select);
	    
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
            multiEvent = extras.getBoolean("dk.jaldedex.multi_event", false);
        	// Read on first creation only: a recreated screen has already used it.
        	entryId = (savedInstanceState == null) ? extras.getInt("dk.jaldedex.entry_id", 0) : 0;
        	if (entryId > 0) {
        		// A null view is acceptable because the click handler ignores it. Without a
        		// network, this shows the alert instead.
        		onParticipantButtonClick(null);
        	}
        }
	}
	
	public void onSpectatorButtonClick(View v) {
        SimpleProfile profile = new SimpleProfile(1, App.getSettings().mainEvent);
        SimpleProfile.saveProfile(profile);
        // Stay lock to default event
        App.setActiveEventId(profile.eventId);

        Intent returnIntent = new Intent();
        returnIntent.putExtra("dk.jaldedex.profile", profile);
        setResult(RESULT_OK, returnIntent);
        // Closing the screen delivers the result set just above to the caller.
        super.onBackPressed();
	}
	
	public void onParticipantButtonClick(View v) {
		// Checked first, so neither search screen opens while offline.
		if (!isNetworkAvailable()) {
			showAlert(R.string.app_no_network_alert_title, R.string.app_no_network_alert_message, "app_no_network_alert");
			return;
		}
		
        if (multiEvent ) {
            Intent intent = new Intent(getApplicationContext(), EventListActivity2.class);
            intent.putExtra("dk.jaldedex.search_mode", true);
            startActivityForResult(intent, 100);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        } else {
        	// Clear filters in filter handler
            App.clearFilters();
            // SearchProfileActivity reads App.selectedEvent as the event to query, so it must be
            // set before the intent starts.
            App.selectedEvent = App.getEventData().findEvent(App.getSettings().mainEvent);

            Intent intent = new Intent(getApplicationContext(), SearchProfileActivity.class);
            intent.putExtra("dk.jaldedex.event_id", App.getSettings().mainEvent);
            intent.putExtra("dk.jaldedex.navigation.drawer", false);
            if (entryId > 0) {
            	intent.putExtra("dk.jaldedex.entry_id", entryId);
            	entryId = 0;
            }
            startActivityForResult(intent, 100);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Both participant paths use request 100, so results from either one land here.
        case 100:
            // A cancelled search leaves this screen open for another choice.
            if (resultCode == RESULT_OK) {
                SimpleProfile profile = data.getParcelableExtra("dk.jaldedex.profile");
                // Change active event to new event
                App.setActiveEventId(profile.eventId);

                Intent returnIntent = new Intent();
                returnIntent.putExtra("dk.jaldedex.profile", profile);
                setResult(RESULT_OK, returnIntent);
                super.onBackPressed();
            }
            break;
        }
    }
}
