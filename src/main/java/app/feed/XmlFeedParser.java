/*
 * Handles SAX events to build one of two record collections, chosen by mode. Mode 0 fills an
 * RssFeed with FeedRecord objects, using Data as the container tag and Record as the item tag. Any
 * other mode fills an EntryList with Badge objects, using records and Record. startElement first
 * delegates to XmlValueReader, then creates the container or a fresh record. endElement clears
 * capturing, copies the inherited text buffer into the field picked by the closing tag's
 * localName, which is matched case-insensitively, and appends the record when Record closes.
 * Closing tags seen while the container or the current record is null are ignored.
 */
package app.feed;

import android.os.Parcelable;

import dk.jaldedex.common.data.App;

import org.xml.sax.Attributes;

import util.StringUtils;

public final class XmlFeedParser extends XmlValueReader {

	/**
	 * Zero selects the feed layout, and every other value selects the badge layout.
	 */
	public final int mode;
	
	/**
	 * Null between records, so field tags outside a Record element change nothing.
	 */
	public Parcelable currentRecord;
	public Parcelable currentContainer;

	public XmlFeedParser(int mode) {
		super();
		this.mode = mode;
	}

	@Override
	public final void startElement(String nsUri, String localName, String qName, Attributes att) {
		switch (mode) {
		case 0:
			super.startElement(nsUri, localName, qName, att);
			if (localName.equalsIgnoreCase("Data")) {
				// A second Data element replaces the container, so records added to the earlier
				// one no longer reach currentContainer.
				currentContainer = new RssFeed();
			} else if (localName.equalsIgnoreCase("Record")) {
				currentRecord = new FeedRecord();
			}
			break;
		default:
			super.startElement(nsUri, localName, qName, att);
			if (localName.equalsIgnoreCase("records")) {
				currentContainer = new EntryList();
			} else if (localName.equalsIgnoreCase("Record")) {
				currentRecord = new Badge();
			}
			break;
		}
	}

	@Override
	public final void endElement(String namespaceURI, String localName, String qName) {
		switch (mode) {
		case 0:
			// Capturing is turned off on every closing tag, including tags that are not mapped to
			// a field.
			capturing = Boolean.FALSE;
			RssFeed rss = (RssFeed) currentContainer;
			FeedRecord rec = (FeedRecord) currentRecord;
			if (rss != null && rec != null) {
				if (localName.equalsIgnoreCase("RecordType")) {
					rec.recordType = text.toString();
				} else if (localName.equalsIgnoreCase("BackgroundPath")) {
					// Every "http:" in the path is rewritten, not only a leading one.
					rec.backgroundPath = text.toString().replace("http:", "https:");
				} else if (localName.equalsIgnoreCase("TextLine1") || localName.equalsIgnoreCase("TextLine1Us")) {
					// Whichever of TextLine1 and TextLine1Us closes first sets the text, and the
					// other is then ignored. For example, TextLine1 "Hi", then TextLine1Us "Hey",
					// then TextLine1Dk "Hej" gives "Hej" when the language code is not "en", and
					// "Hi" when it is.
					if (StringUtils.isEmpty(rec.textLine1)) {
						rec.textLine1 = text.toString();
					}
				} else if (localName.equalsIgnoreCase("TextLine2") || localName.equalsIgnoreCase("TextLine2Us")) {
					if (StringUtils.isEmpty(rec.textLine2)) {
						rec.textLine2 = text.toString();
					}
				} else if (localName.equalsIgnoreCase("TextLine3") || localName.equalsIgnoreCase("TextLine3Us")) {
					if (StringUtils.isEmpty(rec.textLine3)) {
						rec.textLine3 = text.toString();
					}
				} else if (localName.equalsIgnoreCase("TextLine1Dk")) {
					// Dk lines replace the text unless the app language is English
					if (!App.getResourceString(R.string.title_lang_code).equalsIgnoreCase("en"))
						rec.textLine1 = text.toString();
				} else if (localName.equalsIgnoreCase("TextLine2Dk")) {
					if (!App.getResourceString(R.string.title_lang_code).equalsIgnoreCase("en"))
						rec.textLine2 = text.toString();
				} else if (localName.equalsIgnoreCase("TextLine3Dk")) {
					if (!App.getResourceString(R.string.title_lang_code).equalsIgnoreCase("en"))
						rec.textLine3 = text.toString();
				} else if (localName.equalsIgnoreCase("TextSize1")) {
					rec.textSize1 = toInt();
				} else if (localName.equalsIgnoreCase("TextSize2")) {
					rec.textSize2 = toInt();
				} else if (localName.equalsIgnoreCase("TextSize3")) {
					rec.textSize3 = toInt();
				} else if (localName.equalsIgnoreCase("Record")) {
					// Appended only when Record closes. Clearing currentRecord makes later field
					// tags do nothing until the next Record element starts.
					rss.records.add(rec);
					currentRecord = null;
				}
			}
			break;
		default:
			capturing = Boolean.FALSE;
			EntryList elist = (EntryList) currentContainer;
			Badge badge = (Badge) currentRecord;
			if (elist != null && badge != null) {
				if (localName.equalsIgnoreCase("Id")) {
					badge.name = text.toString();
				} else if (localName.equalsIgnoreCase("DistanceId")) {
					badge.label = text.toString();
				} else if (localName.equalsIgnoreCase("Title")) {
					badge.summary = text.toString();
				} else if (localName.equalsIgnoreCase("ResultsField")) {
					badge.note = text.toString();
				} else if (localName.equalsIgnoreCase("Url")) {
					badge.icon = text.toString();
				} else if (localName.equalsIgnoreCase("HttpServer")) {
					badge.color = text.toString();
				} else if (localName.equalsIgnoreCase("TimeFrom")) {
					// The four time tags are parsed with toSeconds and go into priority, minValue,
					// mode and maxValue, in that order of tags.
					badge.priority = toSeconds();
				} else if (localName.equalsIgnoreCase("TimeTo")) {
					badge.minValue = toSeconds();
				} else if (localName.equalsIgnoreCase("Duration")) {
					badge.mode = toSeconds();
				} else if (localName.equalsIgnoreCase("Offset")) {
					badge.maxValue = toSeconds();
				} else if (localName.equalsIgnoreCase("Record")) {
					// A Badge that is never closed by a Record tag is not added to the list.
					elist.entries.add(badge);
					currentRecord = null;
				}
			}
			break;
		}
	}
}
