/*
 * Checks the info screens built from info_data.xml: tab pages, section headers and rows, and which
 * activity a clicked row starts, for both InfoActivity and InfoBarActivity. A last test gives only
 * a URL and delivers the parsed data through onLoadFinished. Page fragments are found by the tag a
 * ViewPager fragment pager adapter gives them: "android:switcher:", then the pager id, then the
 * position.
 */
package dk.jaldedex.common.activities;

import static dk.jaldedex.chm.HostState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;

import app.feed.ContentParser;
import app.feed.Item;
import app.screens.InfoBarListFragment;
import app.screens.InfoListFragment;

import com.astuetz.PagerSlidingTabStrip;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Info pages and the info bar: tabs and rows of info_data.xml; a row opens its page by its type. */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void infoTabsListSectionsAndOpenPagesByType() {
        // as the drawer's "info" item starts it (no extra name: the default file)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class).putExtra("info_data.xml", "info_data.xml");
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        // The bundled file yields two tabs, the first titled "Race info".
        assertEquals(2, activity.pagerAdapter.getCount());
        assertEquals("Race info", activity.pagerAdapter.getPageTitle(0));

        InfoListFragment page = (InfoListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + activity.viewPager.getId() + ":0");
        assertEquals(4, page.adapter.getCount());
        // getHeaderView returns the header of the section that holds position 2, here "Race day".
        View header = page.adapter.getHeaderView(2, null, page.listView.getWrappedList());
        assertEquals("Race day", ((TextView) header.findViewById(R.id.headerTitle)).getText().toString());
        View row = page.adapter.getView(0, null, page.listView.getWrappedList());
        assertEquals("Bib pick-up", ((TextView) row.findViewById(R.id.text1)).getText().toString());

        // Each started Intent is read right after its click, since getNextStartedActivity hands
        // out the oldest one not yet taken. Position 2 must start VideoWebViewActivity with that
        // item's url, and position 0 WebViewActivity with a page id.
        page.onItemClick(null, null, 2, 2);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoWebViewActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(((Item) page.adapter.getItem(2)).url, video.getStringExtra("dk.jaldedex.url_string"));
        page.onItemClick(null, null, 0, 0);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("info_bib_pickup", web.getStringExtra("dk.jaldedex.page_id"));
    }

    @Test
    public void infoBarListsTheGroupAndOpensBrowserRowsOutside() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoBarActivity.class).putExtra("info_data.xml", "info_data.xml");
        InfoBarActivity activity = Robolectric.buildActivity(InfoBarActivity.class, intent).setup().get();
        assertEquals("Practical", activity.pagerAdapter.getPageTitle(1));
        // The pager is moved to the second tab and the looper idled so its fragment is attached
        // before the lookup.
        activity.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        InfoBarListFragment page = (InfoBarListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + activity.viewPager.getId() + ":1");
        assertEquals(2, page.listView.getAdapter().getCount());
        // This row opens outside the app as ACTION_VIEW on its address rather than in a
        // WebViewActivity.
        page.onItemClick(null, null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://timing.example/pages/transport.html", next.getDataString());
    }

    @Test
    public void infoFromAUrlShowsTheLoadedPagesWithTheirTabs() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class)
                .putExtra("info_data_url", "https://timing.example/info/info_data.xml");
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        // With only a URL the pager starts empty. Waiting for the loaders to stop first lets the
        // test deliver the content itself.
        waitFor(() -> !LoaderManager.getInstance(activity).hasRunningLoaders());
        assertEquals(0, activity.pagerAdapter.getCount());

        // the loader delivers a schedule with two stages (the bundled info data)
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(new ContentParser());
        // ContentParser leaves its result in the static ContentParser.content, which is passed on
        // as the loaded data with a null loader.
        reader.parse(new InputSource(activity.getResources().openRawResource(R.raw.info_data)));
        activity.onLoadFinished(null, ContentParser.content);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.pagerAdapter.getCount());
        PagerSlidingTabStrip tabs = activity.findViewById(R.id.tabs);
        // The strip's first child holds one tab view per page, and a positive height shows the
        // strip was laid out after the load.
        assertEquals(2, ((ViewGroup) tabs.getChildAt(0)).getChildCount());
        assertTrue(tabs.getHeight() > 0);
    }
}
