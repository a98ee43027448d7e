/*
 * Parses the bundled raw menu resource through ContentParser with a SAX reader. It checks that
 * filterByKeywords picks the language and keeps only the rows whose tags match. The Schedule is
 * read back from the static ContentParser.content, so each parse replaces the result of the one
 * before.
 */
package app.feed;

import static org.junit.Assert.assertEquals;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The bundled menu, read as the drawer reads it: one language, rows filtered by the tracking tags. */
@RunWith(RobolectricTestRunner.class)
public class ContentParserTest {

    /**
     * Parsed afresh for each filter, so each case starts from the same Schedule instead of one
     * already filtered.
     */
    static Schedule parseMenu() throws Exception {
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(new ContentParser());
        reader.parse(new InputSource(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.app_config)));
        return ContentParser.content;
    }

    @Test
    public void languageAndTagsChooseTheRows() throws Exception {
        Stage spectator = parseMenu().filterByKeywords("en", "google,spectator").getFirstStage();
        assertEquals("Menu", spectator.dateText);
        assertEquals("The race", spectator.getSession(0).header);
        // Spectator tags give six rows. The participant tag gives seven, with Training last at
        // index 6.
        assertEquals(6, spectator.getSession(0).getRowCount());
        assertEquals("results", spectator.getSession(0).getRow(1).getSection());

        Stage participant = parseMenu().filterByKeywords("en", "google,participant").getFirstStage();
        assertEquals(7, participant.getSession(0).getRowCount());
        assertEquals("Training", participant.getSession(0).getRow(6).getTitle());

        // With "da", the same row comes back under its Danish title.
        Stage danish = parseMenu().filterByKeywords("da", "participant").getFirstStage();
        assertEquals("Resultater", danish.getSession(0).getRow(1).title);
    }
}
