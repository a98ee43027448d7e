/*
 * Tests MyWorkoutsActivity from the drawer. Once the served workouts load, the spinner lists three
 * teams with the first one selected, and the list shows that team's future sessions. The favourite
 * star asks for confirmation and then saves the team in UserProfile with a success toast. A tapped
 * session becomes a one-day Event in App.currentEvent, shown by CalendarDetailActivity2. Without a
 * network no team loads, and the star must then open no dialog.
 */
package app.screens;

import static dk.jaldedex.chm.HostState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.feed.Event;
import app.feed.Report;
import app.feed.ScheduleEntry;
import app.feed.UserProfile;

import dk.jaldedex.common.data.App;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My workouts as the drawer opens it: the served training teams, their coming sessions, the favourite team and a session's detail. */
@RunWith(RobolectricTestRunner.class)
public class MyWorkoutsActivityTest {

    @Test
    public void teamsSessionsFavouriteAndDetail() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyWorkoutsActivity.class);
        intent.putExtra("dk.jaldedex.navigation.drawer", true);
        intent.putExtra(Intent.EXTRA_TITLE, "My workouts");
        MyWorkoutsActivity activity = Robolectric.buildActivity(MyWorkoutsActivity.class, intent).setup().get();
        // Workouts arrive asynchronously, so the test waits until at least one has loaded.
        waitFor(() -> activity.workouts.size() > 0);

        assertEquals(3, activity.teamSpinner.getAdapter().getCount());
        assertEquals("Team Østerbro", activity.teamSpinner.getAdapter().getItem(0));
        Report team = activity.getSelectedTeam();
        // The selected team's start is 1, the same value that becomes favoriteTeamId after the
        // star is confirmed.
        assertEquals(1, team.start);
        // The list has one row for each detail of the selected team, and each session's parsed
        // date lies after now.
        assertEquals(team.details.size(), activity.adapter.getCount());
        Date now = new Date();
        for (ScheduleEntry session : team.details) {
            assertTrue(session.getParsedDate().after(now));
        }
        ScheduleEntry first = (ScheduleEntry) activity.adapter.getItem(0);
        View row = activity.adapter.getView(0, null, activity.listView.getWrappedList());
        assertEquals(first.title, ((TextView) row.findViewById(R.id.workout_title)).getText().toString());
        // The subtitle line joins the session's subtitle and location with ", ".
        assertEquals(first.subtitle + ", " + first.location, ((TextView) row.findViewById(R.id.workout_subtitle)).getText().toString());

        // the star makes the shown team the favourite, saved with the profile
        shadowOf(activity).clickMenuItem(R.id.menu_workout_favorite);
        // Idling lets the confirmation dialog be shown before getLatestAlertDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Make Team Østerbro your team?", shadowOf(confirm).getMessage().toString());
        // The positive button saves asynchronously, so the test waits for favoriteTeamId to become
        // 1 before checking the name and the toast.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> UserProfile.getInstance().favoriteTeamId == 1);
        assertEquals("Team Østerbro", UserProfile.getInstance().favoriteTeamName);
        assertEquals(activity.getString(R.string.workout_set_team_success), ShadowToast.getTextOfLatestToast());

        // a session opens as a one-day event of the team
        activity.onItemClick(null, row, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalendarDetailActivity2.class.getName(), detail.getComponent().getClassName());
        Event event = App.currentEvent;
        assertEquals(999001, event.eventId);
        assertEquals("Team Østerbro", event.category);
        assertSame(first, event.timing);
        assertEquals(1, event.sessions.size());

        // The detail screen shows the team name as its title, the session title as its detail
        // text, and makes the detail row visible.
        CalendarDetailActivity2 screen = Robolectric.buildActivity(CalendarDetailActivity2.class, detail).setup().get();
        assertEquals("Team Østerbro", screen.views.title.getText().toString());
        assertEquals(first.title, screen.views.detailText.getText().toString());
        assertEquals(View.VISIBLE, screen.views.detailRow.getVisibility());
    }

    @Test
    public void starBeforeTheTeamsHaveLoadedOffersNoTeam() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the teams never load, so the star is pressed while workouts is
        // still empty.
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyWorkoutsActivity.class);
        MyWorkoutsActivity activity = Robolectric.buildActivity(MyWorkoutsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The count of shown dialogs is taken before the star is pressed. An unchanged count
        // afterwards proves the star opened no dialog.
        int shown = ShadowDialog.getShownDialogs().size();

        shadowOf(activity).clickMenuItem(R.id.menu_workout_favorite);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.workouts.size());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
