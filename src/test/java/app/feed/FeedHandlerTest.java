/*
 * Feeds RSS text through FeedHandler and checks the NewsFeed it builds, item by item. It also
 * checks that the feed survives a Parcel round trip. Every parse uses a new handler. The first
 * test confirms that a reply without a channel leaves an earlier handler's feed untouched and
 * gives its own handler a null feed.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** An RSS news feed as NewsLoader reads it. */
@RunWith(RobolectricTestRunner.class)
public class FeedHandlerTest {

    static FeedHandler parse(String xml) throws Exception {
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        FeedHandler handler = new FeedHandler();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
        return handler;
    }

    @Test
    public void itemsOfOneFeedStayWithItsHandler() throws Exception {
        // The description holds escaped HTML, which must come out as plain text. content:encoded,
        // declared in the content namespace, supplies the full text.
        FeedHandler news = parse("<rss xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>Race news</title>"
                + "<item><title>Start groups are out</title><link>http://example.com/news/start-groups/</link>"
                + "<pubDate>Sun, 12 Sep 2027 08:30:00 +0000</pubDate><description>&lt;p&gt;See &lt;b&gt;your&lt;/b&gt; group&lt;/p&gt;</description>"
                + "<content:encoded>Full text</content:encoded></item>"
                + "<item><title>[NT]Hidden title</title><link>http://example.com/news/2</link></item>"
                + "</channel></rss>");
        assertEquals(2, news.feed.items.size());
        NewsFeed.NewsItem first = news.feed.items.get(0);
        assertEquals("Start groups are out", first.title);
        // The expected link shows http turned into https and the trailing slash dropped.
        assertEquals("https://example.com/news/start-groups", first.link);
        assertEquals("See your group", first.description.trim());
        assertEquals("Full text", first.content);
        // A title starting with [NT] comes out empty.
        assertEquals("", news.feed.items.get(1).title);

        // A reply without a channel gives no feed, not the one parsed before.
        assertNull(parse("<html><body>Not found</body></html>").feed);
        // The first handler still holds its two items after the second parse.
        assertEquals(2, news.feed.items.size());
    }

    @Test
    public void parcelledFeedKeepsItsItems() throws Exception {
        FeedHandler news = parse("<rss><channel><item><title>Bib pick-up</title><guid>https://example.com/?p=12</guid>"
                + "<link>http://example.com/news/bib-pick-up/</link></item></channel></rss>");
        // Written and read in one parcel. The position goes back to 0 before reading, and recycle
        // returns the parcel once the copy exists.
        Parcel parcel = Parcel.obtain();
        news.feed.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        NewsFeed restored = NewsFeed.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("Bib pick-up", restored.items.get(0).title);
        assertEquals("https://example.com/news/bib-pick-up", restored.items.get(0).link);
        // The target URL derived from the restored item must match the one derived before
        // parcelling.
        assertEquals(news.feed.items.get(0).getTargetUrl(), restored.items.get(0).getTargetUrl());
    }
}
