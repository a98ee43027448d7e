/*
 * Robolectric test of the participant search reached from the results screen. The race is set
 * three hours old, the results screen is opened with openResults, and the intent its search menu
 * item starts is used to build SearchParticipantActivity. An empty query must raise the
 * three-letter toast; a name query must list exactly Jonas Hald; and tapping his row must start
 * ParticipantActivity with his Result. The After step clears the race clock property.
 */
package dk.jaldedex.common.activities;

import static dk.jaldedex.common.activities.ResultActivityTest.openResults;
import static dk.jaldedex.common.activities.ResultActivityTest.raceDay;
import static dk.jaldedex.common.activities.ResultActivityTest.text;
import static dk.jaldedex.chm.HostState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import app.feed.Result;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The participant search, opened from the results screen's search item. */
@RunWith(RobolectricTestRunner.class)
public class SearchParticipantActivityTest {

    @After
    public void raceClock() {
        System.clearProperty("stubs.server.raceStart");
    }

    @Test
    public void searchByNameListsTheRunnerAndOpensTheSheet() throws Exception {
        raceDay("now-3h");
        ResultActivity results = openResults();
        shadowOf(results).clickMenuItem(R.id.action_search);
        // The search screen is built from the intent the menu item started, so it gets whatever
        // extras the results screen passes.
        Intent intent = shadowOf(results).getNextStartedActivity();
        SearchParticipantActivity search = Robolectric.buildActivity(SearchParticipantActivity.class, intent).setup().get();

        search.searchField.setText("");
        // onEditorAction with IME_ACTION_SEARCH acts as the keyboard's search key; with empty text
        // the screen shows the three-letter toast rather than searching.
        search.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(search.getString(R.string.toast_minimum_three_letters), ShadowToast.getTextOfLatestToast());

        // Lowercase "hald" must still find Jonas Hald.
        search.searchField.setText("hald");
        search.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> search.participantAdapter.getCount() > 0);
        assertEquals(1, search.participantAdapter.getCount());
        View row = search.participantAdapter.getView(0, null, new FrameLayout(search));
        assertEquals("Jonas Hald", text(row, R.id.text_item_participant_title));

        // Row 0 is the only match, and the Result sent to the sheet carries ageClass 1003.
        search.onItemClick(null, row, 0, 0);
        Intent sheet = shadowOf(search).getNextStartedActivity();
        assertEquals(ParticipantActivity.class.getName(), sheet.getComponent().getClassName());
        assertEquals(1003, ((Result) sheet.getParcelableExtra("dk.jaldedex.extra_participant_data")).ageClass);
    }
}
