/*
 * Drives EventXmlHandler with a SAX reader over the bundled event resource or small inline XML,
 * and checks the EventData it builds. The checks cover the events, the configuration, a distance's
 * splits and categories, and the choice lists the screens show. RaceDataHandlerTest and
 * RaceTrackerTest also use parseEventData. Inline records take their dates from the current clock,
 * so the age limit holds whenever the test runs.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The bundled event data, read the way the results screens read it. */
@RunWith(RobolectricTestRunner.class)
public class EventXmlHandlerTest {

    /**
     * Returns the handler's eventData once the whole document is read, so a test sees the state as
     * it stands at the end.
     */
    static EventData parse(InputSource source) throws Exception {
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        EventXmlHandler handler = new EventXmlHandler();
        reader.setContentHandler(handler);
        reader.parse(source);
        return handler.eventData;
    }

    static EventData parseEventData() throws Exception {
        InputStream input = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.event_data);
        return parse(new InputSource(input));
    }

    @Test
    public void halfMarathonWithItsSplitsInTheEventsTimeZone() throws Exception {
        EventData data = parseEventData();
        Event event = data.findEvent(2701);
        assertEquals(1, data.events.size());
        assertEquals(2701, data.getConfig().favoritesEventId);
        assertTrue(data.getConfig().trackingEnabled);
        assertEquals("City Half Marathon 2027", event.category);
        // 120 minutes in milliseconds: a raw offset of UTC+2.
        assertEquals(120 * 60 * 1000, event.getTimeZone().getRawOffset());

        RaceDistance distance = event.findSessionById("HM");
        assertEquals("Half Marathon", distance.name);
        assertEquals(21097, distance.thresholdDistance);
        // A UTC calendar, cleared first so that no field from the current clock leaks into the
        // comparison.
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        start.clear();
        // 08:00 UTC is 10:00 local at the event's +2 offset.
        start.set(2027, Calendar.SEPTEMBER, 19, 8, 0, 0);
        assertEquals(start.getTime(), distance.startTime);
        // The event's start date equals the start of this distance.
        assertEquals(start.getTime(), event.startDate);

        assertEquals(5, distance.splits.size());
        assertEquals("10K", distance.splits.get(1).getTimeKey());
        assertEquals(10000, distance.splits.get(1).distance);
        assertEquals("Finish", distance.splits.get(4).name);
        assertEquals(21097, distance.splits.get(4).distance);
        // A position of 12000 m falls in a segment whose length is the full 21097 m course.
        assertEquals(21097, distance.getSegment(12000).getLength());
        assertEquals(6, distance.categories.size());
        assertEquals("M1839", distance.categories.get(0).id);
        assertEquals(2, distance.nationalCategories.size());

        // The category titles are written in Danish; the words are replaced by the app's labels.
        assertEquals("Men 18-39 years", event.getSessionChoices(0).get(3));
        assertEquals("Women 18-39 years", event.getSessionChoices(0).get(6));
        // substring(3) skips the first three characters of the add-on text, leaving the replaced
        // word.
        assertEquals("Men", event.getSessionAddOns(0).get(3).substring(3));
    }

    @Test
    public void recordsOlderThanTheYearLimitEndTheList() throws Exception {
        // UL_EVENTS_MAX_YEARS is 3 in the app's remote-config defaults.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        Calendar longAgo = Calendar.getInstance();
        longAgo.add(Calendar.YEAR, -4);
        // Dates are written in the dd-MM-yyyy HH:mm:ss form the handler reads.
        String xml = "<Data>"
                + "<Record><EventId>1</EventId><Date>" + format.format(lastYear.getTime()) + "</Date></Record>"
                + "<Record><EventId>2</EventId><Date>" + format.format(longAgo.getTime()) + "</Date></Record>"
                + "<Record><EventId>3</EventId><Date>" + format.format(lastYear.getTime()) + "</Date></Record>"
                + "</Data>";
        EventData data = parse(new InputSource(new StringReader(xml)));
        assertEquals(1, data.events.size());
        assertEquals(1, data.events.get(0).eventId);
    }

    @Test
    public void aFieldsDataStaysInItsRecord() throws Exception {
        String today = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime());
        // MainEventId, coming before the records, sets the favourites event. The Field inside
        // record 2 must end up on event 2, not on event 1 parsed before it.
        String xml = "<Data><MainEventId>2</MainEventId>"
                + "<Record><EventId>1</EventId><Date>" + today + "</Date></Record>"
                + "<Record><EventId>2</EventId><Date>" + today + "</Date><Configurations><LeaderBoard>"
                + "<Field><id>1</id><data>Name</data><width>auto</width></Field></LeaderBoard></Configurations></Record>"
                + "</Data>";
        EventData data = parse(new InputSource(new StringReader(xml)));
        assertEquals(2, data.events.size());
        assertEquals(2, data.getConfig().favoritesEventId);
        // The field's data text becomes the first tag of that event's access info.
        assertEquals("Name", data.findEvent(2).accessInfo.tags.get(0).text);
    }
}
