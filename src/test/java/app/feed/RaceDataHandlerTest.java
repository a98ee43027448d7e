/*
 * Parses results API replies with a RaceDataHandler bound to event 2701 from the bundled data,
 * then checks the ValueBox from buildResult. A reply with records gives kind 1 and a result list,
 * an Error reply gives 0, and a reply with neither gives -1 with an empty list. A second test
 * fills a share-text template from a parsed result.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Replies of the results API as the loaders parse them (RaceDataHandler.buildResult). */
@RunWith(RobolectricTestRunner.class)
public class RaceDataHandlerTest {

    /**
     * One record with a finish time of 1:45:12 and two passed splits, 5K and 10K. Both tests use
     * it.
     */
    static final String REPLY = "<RaceData><Data><Info><Event>City Half Marathon 2027</Event></Info><Record>"
            + "<EntryID>55</EntryID><OnRegId>1001</OnRegId><AllowPublic>Yes</AllowPublic>"
            + "<FirstName>Anna</FirstName><LastName>Holm</LastName><Bib>123</Bib><Gender>W</Gender><BirthYear>1985</BirthYear>"
            + "<Club>Copenhagen Runners</Club><NationCode>DEN</NationCode><Distance>HM</Distance><Category>W1839</Category>"
            + "<GPSLastHeartRate>0</GPSLastHeartRate><AVGHeartRate>0</AVGHeartRate><Status/>"
            + "<Rank>7</Rank><RankAll>7</RankAll><RankSex>2</RankSex><RankCat>1</RankCat><RankStgr>3</RankStgr><StartersAll>900</StartersAll>"
            + "<Time>1:45:12</Time><DistanceCompleted>21097</DistanceCompleted><Laps>1</Laps><LapsKm>21.097</LapsKm>"
            + "<DistanceStartDate>19-09-2027 10:00:00</DistanceStartDate><TimeFinish>1:45:12</TimeFinish><ClockGun>10:00:00</ClockGun><ClockStart>10:01:10</ClockStart>"
            + "<Times><Time><Id>5K</Id><DistanceLength>5000</DistanceLength><Segment>RUN</Segment>"
            + "<TimeRaceRankDistance>12</TimeRaceRankDistance><TimeRace>0:25:00</TimeRace><AvgSplit>5:00</AvgSplit></Time>"
            + "<Time><Id>10K</Id><DistanceLength>10000</DistanceLength><Segment>RUN</Segment><TimeRace>0:50:10</TimeRace></Time></Times>"
            + "</Record></Data></RaceData>";

    static ValueBox parse(String xml) throws Exception {
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        // The handler needs the parsed event, so every parse also reads the bundled event data.
        RaceDataHandler handler = new RaceDataHandler(EventXmlHandlerTest.parseEventData().findEvent(2701));
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
        return handler.buildResult();
    }

    @Test
    public void replyErrorAndEmptyReply() throws Exception {
        ValueBox found = parse(REPLY);
        assertEquals(1, found.kind);
        Result racer = ((List<Result>) found.value).get(0);
        assertEquals("City Half Marathon 2027", racer.event);
        // These fields take the reply's EntryID, OnRegId and Distance values, as the expected
        // values show.
        assertEquals(55, racer.sex);
        assertEquals(1001, racer.ageClass);
        assertEquals("Anna Holm", racer.getFullName());
        assertEquals("HM", racer.email);
        assertEquals(1, racer.timing.lapCount);
        assertEquals(2, racer.timing.laps.size());
        // 300.0 is the 5 km split's pace in seconds per kilometre: 0:25:00 is 1500 s, and 1500 *
        // 1000 / 5000 = 300.
        assertEquals(300.0, racer.timing.laps.get(0).latitude, 0.0);
        assertEquals(3, racer.timing.getStatus());
        // 1:45:12 is 3600 + 2700 + 12 = 6312 seconds.
        assertEquals(6312, racer.timing.getDuration());

        // A reply with an Error element and no records gives kind 0.
        assertEquals(0, parse("<RaceData><Error>Unknown event</Error></RaceData>").kind);

        ValueBox empty = parse("<RaceData></RaceData>");
        assertEquals(-1, empty.kind);
        // Even the empty case returns a list, so callers can read value without a null check.
        assertTrue(((List<Result>) empty.value).isEmpty());
    }

    @Test
    public void shareTextFromTheTemplate() throws Exception {
        Result racer = ((List<Result>) parse(REPLY).value).get(0);
        // Placeholders match in either case, and [RANKSTRG] takes 3, the RankStgr value. The
        // expected "[FOO]" shows that an unknown name is upper-cased and kept inside its outer
        // brackets.
        assertEquals("Anna Holm #123 ran 21.097 km in 1:45:12: place 7 (3 in start group), 1 lap [FOO]",
                racer.formatTemplate("[name] #[BIB] ran [DISTANCE] km in [TIME]: place [RANK] ([RANKSTRG] in start group), [LAPS] lap [[foo]]"));
    }
}
