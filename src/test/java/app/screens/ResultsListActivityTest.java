/*
 * Tests the participant's own lists, each opened as the drawer opens it. Before each test a
 * profile with onRegId 1023 is saved, so the served results, registrations and offers belong to
 * that participant. In ResultsListActivity the results come first, then the registrations under
 * their own header. A result row opens ParticipantActivity, and a registration row opens
 * ResultActivity for its event. In OffersActivity each offer shows its discount, and a tap opens
 * the offer's encoded URL in the browser.
 */
package app.screens;

import static dk.jaldedex.chm.HostState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.feed.Event;
import app.feed.Result;
import app.feed.SimpleProfile;

import dk.jaldedex.common.activities.ParticipantActivity;
import dk.jaldedex.common.activities.ResultActivity;
import dk.jaldedex.common.data.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My results, registrations and offers of a participant profile (OnReg id 1023), from the served lists. */
@RunWith(RobolectricTestRunner.class)
public class ResultsListActivityTest {

    @Before
    public void participantProfile() {
        // The profile's event is the app's main event, and onRegId picks the participant the
        // served lists are fetched for.
        SimpleProfile profile = new SimpleProfile(2, App.getSettings().mainEvent);
        profile.onRegId = 1023;
        SimpleProfile.saveProfile(profile);
    }

    private static Intent fromDrawer(Class<?> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("dk.jaldedex.navigation.drawer", true);
        intent.putExtra(Intent.EXTRA_TITLE, "Mine");
        return intent;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void resultsThenRegistrations() {
        ResultsListActivity activity = Robolectric.buildActivity(ResultsListActivity.class, fromDrawer(ResultsListActivity.class)).setup().get();
        // Both lists load separately, so the test waits for both to be non-empty before the
        // combined count is checked.
        waitFor(() -> !activity.results.isEmpty() && !activity.registrations.isEmpty());
        assertEquals(activity.results.size() + activity.registrations.size(), activity.adapter.getCount());

        Event result = activity.results.get(0);
        View row = activity.adapter.getView(0, null, activity.listView.getWrappedList());
        assertEquals(result.category, text(row, R.id.text3));
        // The time cell holds the row's priceInfo template filled through
        // formatTemplate("[TIME]").
        assertEquals(result.priceInfo.formatTemplate("[TIME]"), text(row, R.id.event_time_text));
        View header = activity.adapter.getHeaderView(0, null, activity.listView.getWrappedList());
        assertEquals(activity.getString(R.string.my_results_header_results), text(header, R.id.header_text));

        // Registrations follow the results, so the first registration row sits at index
        // results.size().
        int first = activity.results.size();
        Event registration = activity.registrations.get(0);
        View registrationRow = activity.adapter.getView(first, null, activity.listView.getWrappedList());
        // Status 1 gives the "registered" text and any other status the "not registered" text; the
        // row's text4 begins with it.
        assertTrue(text(registrationRow, R.id.text4).startsWith(activity.getString(
                registration.status == 1 ? R.string.my_results_registered : R.string.my_results_not_registered)));

        activity.onItemClick(null, row, 0, 0);
        Intent participant = shadowOf(activity).getNextStartedActivity();
        assertEquals(ParticipantActivity.class.getName(), participant.getComponent().getClassName());
        // The participant extra's ageClass must equal the result's priceInfo.ageClass.
        Result entry = participant.getParcelableExtra("dk.jaldedex.extra_participant_data");
        assertEquals(result.priceInfo.ageClass, entry.ageClass);

        activity.onItemClick(null, registrationRow, first, first);
        Intent results = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(registration.eventId, results.getIntExtra("dk.jaldedex.event_id", 0));
    }

    @Test
    public void offersShowTheirDiscountAndOpenTheSignUp() {
        OffersActivity activity = Robolectric.buildActivity(OffersActivity.class, fromDrawer(OffersActivity.class)).setup().get();
        waitFor(() -> !activity.offers.isEmpty());
        Event offer = activity.offers.get(0);
        View row = activity.adapter.getView(0, null, activity.listView.getWrappedList());
        assertEquals(offer.category, text(row, R.id.text3));
        // The discount line is percentFull followed by "% off".
        assertEquals(offer.percentFull + "% off", text(row, R.id.text4));

        activity.onItemClick(null, row, 0, 0);
        Intent signUp = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, signUp.getAction());
        assertEquals(offer.getEncodedUrl(), signUp.getDataString());
    }
}
