/*
 * Builds a NewsFeed from RSS-style SAX events: a channel element creates the feed, each item
 * element starts a NewsItem with empty fields, and each recognized closing element stores its
 * collected text in that item. Closing the item appends it to the feed, so elements outside an
 * item, such as the channel's own title, are ignored.
 */
package app.feed;

import android.text.Html;

import app.feed.NewsFeed.NewsItem;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * The result is built in this handler's own fields and read back as handler.feed after the parse,
 * so feeds loading at the same time don't mix.
 */
public final class FeedHandler extends XmlValueReader {
	public NewsFeed feed = null;
	public NewsItem currentItem = null;

	/**
	 * Elements are matched on localName, ignoring case; where two tags fill one field, such as
	 * link and app_link, the one closed last wins.
	 */
	@Override
	public final void endElement(String uri, String localName, String qName) {
		this.capturing = Boolean.valueOf(false);
		if (currentItem != null) {
			if (localName.equalsIgnoreCase("title")) {
				String title = this.text.toString().trim();
				// titles prefixed with [NT] are skipped
				if (!title.startsWith("[NT]", 0)) {
					// A skipped title keeps the empty string set in startElement.
					currentItem.title = title;
				}
			} else if (localName.equalsIgnoreCase("app_link") || localName.equalsIgnoreCase("link")) {
				currentItem.link = this.text.toString().trim();
				// Only one trailing slash is removed: "/news/x/" becomes "/news/x"; 47 is the
				// character code of '/'.
				if (currentItem.link.endsWith("/")) {
					NewsItem item = currentItem;
					String link = item.link;
					item.link = link.substring(0, link.lastIndexOf(47));
				}
				// An existing "https:" does not contain "http:" and is left as is.
				currentItem.link = currentItem.link.replace("http:", "https:");
			} else if (localName.equalsIgnoreCase("guid")) {
				currentItem.guid = this.text.toString().trim();
			} else if (localName.equalsIgnoreCase("image_medium")) {
				try {
					currentItem.imageMedium = new String(this.text.toString().trim().getBytes("UTF-8"), "UTF-8").replace("http:", "https:");
					return;
				} catch (UnsupportedEncodingException ex) {
					ex.printStackTrace();
					return;
				}
			} else if (localName.equalsIgnoreCase("image")) {
				try {
					currentItem.image = new String(this.text.toString().trim().getBytes("UTF-8"), "UTF-8").replace("http:", "https:");
				} catch (UnsupportedEncodingException ex) {
					ex.printStackTrace();
				}
			} else if (localName.toLowerCase().startsWith("imageuri")) {
				try {
					currentItem.image = new String(this.text.toString().trim().getBytes("UTF-8"), "UTF-8").replace("http:", "https:");
				} catch (UnsupportedEncodingException ex) {
					ex.printStackTrace();
				}
			} else if (localName.equalsIgnoreCase("creator")) {
				currentItem.creator = this.text.toString().trim();
			} else if (localName.equalsIgnoreCase("pubDate")) {
				NewsItem item = currentItem;
				String str = this.text.toString().trim();
				try {
					// Parses an English RFC 822 style date and reformats it in the default locale
					// and time zone; on a parse failure pubDate stays empty.
					item.pubDate = new SimpleDateFormat("d. MMM HH:mm").format(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(str));
				} catch (ParseException e) {
				}
			} else if (localName.equalsIgnoreCase("description")) {
				currentItem.description = Html.fromHtml(this.text.toString()).toString();
			} else if (qName.equalsIgnoreCase("content:encoded")) {
				// Matched on qName, the prefixed name, not on localName.
				currentItem.content = this.text.toString().trim();
			} else if (localName.equalsIgnoreCase("item")) {
				// Needs a channel opened earlier, since only that element creates feed.
				feed.items.add(currentItem);
				currentItem = null;
			}
		}
	}

	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes) {
		super.startElement(uri, localName, qName, attributes);
		// A second channel replaces the feed and drops the items gathered so far.
		if (localName.equalsIgnoreCase("channel")) {
			// A new channel starts the feed.
			feed = new NewsFeed();
		} else if (localName.equalsIgnoreCase("item")) {
			NewsItem item = new NewsItem();
			currentItem = item;
			item.title = "";
			currentItem.guid = "";
			currentItem.link = "";
			currentItem.pubDate = "";
			currentItem.creator = "";
			currentItem.description = "";
			currentItem.content = "";
			currentItem.image = "";
			currentItem.imageMedium = "";
		}
	}
}
