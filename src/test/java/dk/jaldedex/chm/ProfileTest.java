/*
 * Drives SimpleProfileSelectActivity, SearchProfileActivity and MainActivity under Robolectric to
 * check how a profile is chosen, saved and taken up. Helpers build the choice screen, pull the
 * intent its participant button starts and open the search from that intent, so the search gets
 * exactly the extras the choice sets. Searches run through loaders that post to the paused main
 * looper. Tests therefore idle it, or use HostState.waitFor, before reading the list, toasts or
 * dialogs.
 */
package dk.jaldedex.chm;

import static dk.jaldedex.chm.HostState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import app.feed.ConfigLoader;
import app.feed.Result;
import app.feed.SimpleProfile;
import app.screens.BaseMainActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import dk.jaldedex.common.activities.SearchProfileActivity;
import dk.jaldedex.common.activities.SimpleProfileSelectActivity;
import dk.jaldedex.common.data.App;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Choosing a profile: spectator, or a participant found on the results server (the local
 * replacement server), and the home screen taking the chosen profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {


    static Intent choice() {
        return new Intent(RuntimeEnvironment.getApplication(), SimpleProfileSelectActivity.class);
    }

    /** The search as the profile choice opens it. */
    static SearchProfileActivity search(Intent fromChoice) {
        // setup() resumes the search, so its field and list are ready for input.
        return Robolectric.buildActivity(SearchProfileActivity.class, fromChoice).setup().get();
    }

    static Intent searchIntent(SimpleProfileSelectActivity choice) {
        // Calls the participant button's handler directly and returns the intent it started. This
        // is null if it started nothing.
        choice.onParticipantButtonClick(null);
        return shadowOf(choice).getNextStartedActivity();
    }

    static AlertDialog latestDialog() {
        // Dialogs appear only after the paused main looper runs, so it is idled before reading the
        // latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void spectatorIsSavedAndReturnedForTheMainEvent() {
        SimpleProfileSelectActivity choice = Robolectric.buildActivity(SimpleProfileSelectActivity.class, choice()).setup().get();
        // The spectator button returns RESULT_OK with the profile in the dk.jaldedex.profile
        // extra. It also stores the profile, makes its event the active one and finishes the
        // screen.
        choice.findViewById(R.id.button_spectator).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(choice).getResultCode());
        SimpleProfile profile = shadowOf(choice).getResultIntent().getParcelableExtra("dk.jaldedex.profile");
        assertEquals(1, profile.role);
        assertEquals(2701, profile.eventId);
        assertEquals(2701, App.getActiveEventId());
        assertEquals(1, SimpleProfile.restoreProfile(2701).role);
        assertTrue(choice.isFinishing());
    }

    @Test
    public void participantOpensTheSearchOrTheOfflineAlert() {
        SimpleProfileSelectActivity choice = Robolectric.buildActivity(SimpleProfileSelectActivity.class, choice()).setup().get();
        choice.findViewById(R.id.button_participant).performClick();
        Intent search = shadowOf(choice).getNextStartedActivity();
        assertEquals(SearchProfileActivity.class.getName(), search.getComponent().getClassName());
        // The search gets the event id and a false drawer flag, so it opens without the navigation
        // drawer. The click also sets App.selectedEvent.
        assertEquals(2701, search.getIntExtra("dk.jaldedex.event_id", 0));
        assertFalse(search.getBooleanExtra("dk.jaldedex.navigation.drawer", true));
        assertEquals(2701, App.selectedEvent.eventId);

        Context app = RuntimeEnvironment.getApplication();
        // With no active network, the same button shows the offline alert instead of opening the
        // search.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        choice.findViewById(R.id.button_participant).performClick();
        assertEquals(app.getString(R.string.app_no_network_alert_title), shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void nameSearchListsMatchesAndOkReturnsTheParticipant() throws Exception {
        SimpleProfileSelectActivity choice = Robolectric.buildActivity(SimpleProfileSelectActivity.class, choice()).setup().get();
        SearchProfileActivity search = search(searchIntent(choice));
        EditText field = search.findViewById(R.id.search_field);
        field.setText("Hol");
        // Three letters start a server search; the test waits until the loader has posted the two
        // matches.
        waitFor(() -> search.listAdapter.getCount() == 2);
        assertEquals("Anders Holm", ((Result) search.listAdapter.getItem(0)).getFullName());
        assertEquals("Susanne Holt", ((Result) search.listAdapter.getItem(1)).getFullName());

        // "Holm" extends the last query: narrowed on the phone, the server's list is kept
        field.setText("Holm");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, search.listAdapter.getCount());
        // The adapter drops to one row while results still holds both server rows, which shows the
        // filter ran on the phone.
        assertEquals(2, search.results.size());

        // Picking row 0 asks for confirmation with a title of the name and code joined by " / ".
        search.onItemClick(null, null, 0, 0);
        AlertDialog ask = latestDialog();
        assertEquals("Anders Holm / 140", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        SimpleProfile profile = shadowOf(search).getResultIntent().getParcelableExtra("dk.jaldedex.profile");
        // The confirmed participant is returned as role 2, with registration id, name, code and
        // age class taken from the server row.
        assertEquals(2, profile.role);
        assertEquals(1006, profile.onRegId);
        assertEquals("Anders Holm", profile.name);
        assertEquals("140", profile.code);
        assertEquals(1006, profile.session.ageClass);
    }

    /** A search load that shows the modal progress dialog takes it away once its result is in. */
    @Test
    public void progressDialogGoesWithTheResult() {
        SimpleProfileSelectActivity choice = Robolectric.buildActivity(SimpleProfileSelectActivity.class, choice()).setup().get();
        SearchProfileActivity search = search(searchIntent(choice));
        ((EditText) search.findViewById(R.id.search_field)).setText("Holm");
        // The loader made for id 1 is a ConfigLoader. Setting showProgress before startLoading
        // makes it show the modal dialog.
        ConfigLoader loader = (ConfigLoader) search.onCreateLoader(1, null);
        loader.showProgress = Boolean.TRUE;
        loader.startLoading();
        assertTrue(loader.progressDialog.isShowing());
        waitFor(() -> loader.result != null);
        // By the time result is set, the dialog must already be dismissed.
        assertFalse(loader.progressDialog.isShowing());
    }

    @Test
    public void shortUnknownAndEmptySearches() throws Exception {
        SimpleProfileSelectActivity choice = Robolectric.buildActivity(SimpleProfileSelectActivity.class, choice()).setup().get();
        SearchProfileActivity search = search(searchIntent(choice));
        EditText field = search.findViewById(R.id.search_field);

        field.setText("Ho");
        shadowOf(Looper.getMainLooper()).idle();
        // Two letters list nothing and show the no-results view, while the three letters above did
        // search.
        assertEquals(0, search.listAdapter.getCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.no_results).getVisibility());

        field.setText("");
        // Pressing search with an empty field shows the too-short toast instead of searching.
        search.onSearchButtonClick(null);
        assertEquals(search.getString(R.string.profile_alert_too_short), ShadowToast.getTextOfLatestToast());

        field.setText("Zzyzx");
        // An unknown name reaches the server and the no-match toast appears only after the load
        // posts, so the test waits for the toast.
        waitFor(() -> search.getString(R.string.profile_alert_nomatch).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, search.listAdapter.getCount());
    }

    @Test
    public void homeTakesTheNewProfileAndLeavesWithoutOne() throws Exception {
        BaseMainActivity.activeInstance = null;
        MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        // Without a saved profile, the home asks for one through startActivityForResult.
        Intent ask = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SimpleProfileSelectActivity.class.getName(), ask.getComponent().getClassName());

        SimpleProfile runner = new SimpleProfile(2, 2701);
        runner.name = "Maria Jensen";
        runner.onRegId = 1024;
        // Returning the profile as the choice screen would saves it, switches the right drawer
        // button's icon and sets the analytics properties from role 2 and the event id.
        shadowOf(home).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("dk.jaldedex.profile", runner));
        assertEquals("Maria Jensen", SimpleProfile.restoreProfile(2701).name);
        assertEquals(R.drawable.ic_people_outline_gray_48dp,
                shadowOf(((ImageButton) home.findViewById(R.id.right_drawer_button)).getDrawable()).getCreatedFromResId());
        assertEquals("participant", FirebaseAnalytics.getInstance(home).userProperties.get("profile_type"));
        assertEquals("event_2701", FirebaseAnalytics.getInstance(home).userProperties.get("profile_event"));
        // the home feed reloaded for the runner: her own record first
        View entry = home.findViewById(R.id.layout_entry);
        waitFor(() -> entry.getVisibility() == View.VISIBLE);
        // The reloaded feed's heading contains the runner's first name.
        assertTrue(((android.widget.TextView) home.findViewById(R.id.text_heading)).getText().toString().contains("Maria"));

        // a profile choice cancelled while no profile is set leaves the app
        BaseMainActivity.activeInstance = null;
        // Clearing the preferences removes the saved profile, so the fresh home asks again.
        // commit() writes synchronously before the activity is built.
        App.getPreferences().edit().clear().commit();
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        Intent again = shadowOf(fresh).getNextStartedActivityForResult().intent;
        shadowOf(fresh).receiveResult(again, Activity.RESULT_CANCELED, null);
        // A cancelled choice while no profile is saved makes the home finish.
        assertTrue(fresh.isFinishing());
    }
}
