/*
 * Robolectric tests that start ProgramActivity with a data file's name in its intent, as open
 * builds it, then reach each pager page through page. page selects a position, drains the main
 * looper and looks the fragment up by its pager tag. The first test checks the tab count and a tab
 * title, that item dates never go backwards across all pages in pager order, and that tapping an
 * enabled row starts WebViewActivity with title and URL extras. The second checks the action bar
 * title, a tab title and the first row for the training file.
 */
package dk.jaldedex.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.feed.Item;
import app.screens.ProgramListFragment;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Programme and training: a tab per group, rows in time order, a row with a link opens it. */
@RunWith(RobolectricTestRunner.class)
public class ProgramActivityTest {

    @Test
    public void programmeTabsRowsInTimeOrderAndTapOpensTheItem() {
        ProgramActivity activity = open("program_data.xml");
        assertEquals(3, activity.pagerAdapter.getCount());
        assertEquals("Sunday", activity.pagerAdapter.getPageTitle(2));
        // Starting at the epoch lets the first row always pass; previous carries over page
        // boundaries, so the order must hold across the whole programme, not just inside a page.
        Date previous = new Date(0);
        for (int i = 0; i < activity.pagerAdapter.getCount(); i++) {
            ProgramListFragment page = page(activity, i);
            for (int row = 0; row < page.programAdapter.getCount(); row++) {
                Date date = ((Item) page.programAdapter.getItem(row)).date;
                // before is strict, so two rows with the same date pass.
                assertFalse(date.before(previous));
                previous = date;
            }
        }

        ProgramListFragment sunday = page(activity, 2);
        // the baggage row has no page: it can't be tapped; the race row opens its page
        assertFalse(sunday.programAdapter.isEnabled(0));
        assertTrue(sunday.programAdapter.isEnabled(1));
        // Parent and view are null, so the fragment must act on the position alone; position 1 is
        // the race row checked as enabled above.
        sunday.onItemClick(null, null, 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("City Half Marathon", next.getStringExtra("dk.jaldedex.title"));
        assertEquals("https://timing.example/pages/race.html", next.getStringExtra("dk.jaldedex.url_string"));
    }

    @Test
    public void trainingItemShowsTheTrainingFile() {
        ProgramActivity activity = open("training_data.xml");
        // Lowercased so the check holds whatever case the title text has.
        assertEquals("training", activity.getSupportActionBar().getTitle().toString().toLowerCase());
        assertEquals("August", activity.pagerAdapter.getPageTitle(0));
        assertEquals("Interval session", ((Item) page(activity, 0).programAdapter.getItem(0)).title);
    }

    /** As the drawer starts it: the data file's name under the key "program_data.xml". */
    private static ProgramActivity open(String file) {
        // The extra's key is itself the literal "program_data.xml"; only its value picks the file,
        // so the training test passes another name under the same key.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgramActivity.class).putExtra("program_data.xml", file);
        return Robolectric.buildActivity(ProgramActivity.class, intent).setup().get();
    }

    private static ProgramListFragment page(ProgramActivity activity, int position) {
        // Selecting the position makes the pager create that page; idling the main looper runs the
        // pending fragment transaction, without which findFragmentByTag would find nothing.
        activity.pager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        // The tag follows the scheme FragmentPagerAdapter uses for its pages: "android:switcher:",
        // the pager's view id, then the position.
        return (ProgramListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + activity.pager.getId() + ":" + position);
    }
}
