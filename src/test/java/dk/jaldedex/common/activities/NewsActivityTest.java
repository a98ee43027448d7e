/*
 * Robolectric tests of the news screen. NewsActivity builds one pager tab per news group, and each
 * tab's NewsFragment loads its feed from the local server in the background. The tests poll with
 * waitFor until rows arrive before reading the adapter, building a row view or tapping an item.
 * Fragments are looked up by the FragmentPagerAdapter tag, so the tests move the pager to a tab
 * and idle the looper before looking its fragment up. Separate tests cover the offline alert and
 * stored news data that fails to parse.
 */
package dk.jaldedex.common.activities;

import static dk.jaldedex.chm.HostState.storeDataFile;
import static dk.jaldedex.chm.HostState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.feed.NewsFeed;
import app.screens.NewsFragment;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** News: tabs from news_data.xml, each tab's rows from its RSS feed on the local server. */
@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    @Test
    public void tabsPerGroupAndRowsFromTheFeed() throws Exception {
        NewsActivity activity = open();
        // the "main" group feeds the home screen and gets no tab
        assertEquals(3, activity.pagerAdapter.getCount());
        assertEquals("News", activity.pagerAdapter.getPageTitle(0));
        assertEquals("Training", activity.pagerAdapter.getPageTitle(2));

        NewsFragment page = page(activity, 0);
        // The feed loads in the background, and waitFor polls until more than one row is in.
        waitFor(() -> page.adapter.getCount() > 1);
        NewsFeed.NewsItem first = (NewsFeed.NewsItem) page.adapter.getItem(0);
        // The row is built with the list's wrapped list as parent, and its title and date views
        // are compared with the first item.
        View row = page.adapter.getView(0, null, page.listView.getWrappedList());
        assertEquals(first.title, ((TextView) row.findViewById(R.id.text9)).getText().toString());
        assertEquals(first.pubDate, ((TextView) row.findViewById(2131296447)).getText().toString());
        // A non-empty date keeps the previous check from passing on two blank strings.
        assertFalse(first.pubDate.isEmpty());

        // this group shows a tapped article as a page of its own text
        page.onItemClick(null, row, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // The article opens in WebViewActivity with HTML built from the item, where the title
        // appears HTML-encoded inside an h1.
        assertTrue(next.getStringExtra("dk.jaldedex.html_string").contains("<h1>" + TextUtils.htmlEncode(first.title) + "</h1>"));
    }

    @Test
    public void browserGroupOpensTheArticleLink() throws Exception {
        NewsActivity activity = open();
        // Moving to tab 2 and idling gets that tab's fragment created before it is looked up.
        activity.viewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        NewsFragment page = page(activity, 2);
        waitFor(() -> page.adapter.getCount() > 0);
        NewsFeed.NewsItem first = (NewsFeed.NewsItem) page.adapter.getItem(0);
        page.onItemClick(null, null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // This group opens the item's link as an ACTION_VIEW intent, with the link as its data.
        assertEquals(first.link, next.getDataString());
    }

    /** A picture whose file name holds a space ("news 5.png") is fetched as that file and shown. */
    @Test
    public void pictureNamedWithASpaceIsShown() {
        NewsActivity activity = open();
        activity.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        NewsFragment page = page(activity, 1);
        waitFor(() -> page.adapter.getCount() > 1);
        int position = 0;
        // Scans forward from row 0 for the row with that title.
        while (!((NewsFeed.NewsItem) page.adapter.getItem(position)).title.equals("Bib pick-up at the race expo")) {
            position++;
        }
        ImageView image = page.adapter.getView(position, null, page.listView.getWrappedList()).findViewById(R.id.img);
        // The picture loads asynchronously, so the test waits until the view holds a bitmap.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        // the served picture is one colour (images.csv), the placeholder is not
        assertEquals(0xff66a80f, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void offlineShowsTheNoNetworkAlert() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity manager report no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        NewsActivity activity = open();
        shadowOf(Looper.getMainLooper()).idle();
        // the page's loader shows its progress dialog too: look for the alert among the shown dialogs
        boolean alerted = false;
        // Every shown dialog is checked; the |= keeps the flag set once any AlertDialog carries
        // the no-network message string.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            alerted |= dialog instanceof AlertDialog
                    && activity.getString(2131886206).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
        }
        assertTrue(alerted);
    }

    private static NewsActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class);
        return Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
    }

    private static NewsFragment page(NewsActivity activity, int position) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", and the
        // lookup gives null if that page has not been created.
        return (NewsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + activity.viewPager.getId() + ":" + position);
    }

    @Test
    public void brokenStoredNewsDataOpensWithoutPages() throws Exception {
        // Truncated XML is stored as the news data, so parsing fails; the activity still opens,
        // with no pages.
        storeDataFile("news_data.xml", "<schedule><entry id=");
        NewsActivity activity = open();
        assertEquals(0, activity.pagerAdapter.getCount());
    }
}
