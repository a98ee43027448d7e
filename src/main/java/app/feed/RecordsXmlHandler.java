/*
 * Turns a SAX stream of Record elements into a list of Event objects, filling one Event and one
 * Result per Record as each closing tag arrives. startElement opens a Record by creating both
 * objects, and it resets the list on Records or ReportData. endElement writes the captured text
 * into the current entry and then into the event. The entry reaches the event, as priceInfo, only
 * when it passes a completeness check, and the event itself is appended when its Record closes.
 * Tags outside a Record are ignored because currentEvent is null there.
 */
package app.feed;

import java.util.ArrayList;
import java.util.TimeZone;

import org.xml.sax.Attributes;

public final class RecordsXmlHandler extends XmlValueReader {
    public ArrayList records;
    public Event currentEvent;
    public Result currentEntry;

    public RecordsXmlHandler() {
        this.records = new ArrayList();
        this.currentEvent = null;
        this.currentEntry = null;
    }

    @Override
    public void endElement(final String s, final String s2, final String s3) {
        this.capturing = false;
        if (this.currentEvent != null) {
            // While the entry is open, one tag can feed both objects: EventId, EventName,
            // EventDate, Distance and Record are handled here and again by the event chain below.
            if (this.currentEntry != null) {
                if (s2.equalsIgnoreCase("EventId")) {
                    this.currentEntry.rank = this.toInt();
                } else if (s2.equalsIgnoreCase("EntryId")) {
                    this.currentEntry.sex = this.toInt();
                } else if (s2.equalsIgnoreCase("OnRegId")) {
                    this.currentEntry.ageClass = this.toInt();
                } else if (s2.equalsIgnoreCase("Distance")) {
                    this.currentEntry.distanceTitle = this.text.toString();
                } else if (s2.equalsIgnoreCase("Category")) {
                    this.currentEntry.categoryTitle = this.text.toString();
                } else if (s2.equalsIgnoreCase("EventName")) {
                    this.currentEntry.event = this.text.toString();
                } else if (s2.equalsIgnoreCase("EventDate")) {
                    this.currentEntry.timing.date = this.parseDateDmy(TimeZone.getDefault());
                } else if (s2.equalsIgnoreCase("TimeRace")) {
                    this.currentEntry.timing.duration = this.toSeconds();
                } else if (s2.equalsIgnoreCase("PosAll")) {
                    this.currentEntry.timing.calories = this.toInt();
                } else if (s2.equalsIgnoreCase("PosSex")) {
                    this.currentEntry.timing.steps = this.toInt();
                } else if (s2.equalsIgnoreCase("PosCat")) {
                    this.currentEntry.timing.elevationGain = this.toInt();
                } else if (s2.equalsIgnoreCase("Record")) {
                    // The entry is kept only with a positive OnRegId value and a positive race
                    // time. Either way it is then dropped, so later tags in the same Record reach
                    // only the event.
                    if (this.currentEntry.ageClass > 0 && this.currentEntry.timing.getDuration() > 0) {
                        this.currentEvent.priceInfo = this.currentEntry;
                    }
                    this.currentEntry = null;
                }
            }
            if (s2.equalsIgnoreCase("EventId")) {
                this.currentEvent.eventId = this.toInt();
            } else if (s2.equalsIgnoreCase("EventName")) {
                this.currentEvent.category = this.text.toString();
            } else if (s2.equalsIgnoreCase("EventDate") || s2.equalsIgnoreCase("EventStartDate")) {
                this.currentEvent.startDate = this.parseDateDmy(TimeZone.getDefault());
            } else if (s2.equalsIgnoreCase("EventEndDate")) {
                this.currentEvent.endDate = this.parseDateDmy(TimeZone.getDefault());
            } else if (s2.equalsIgnoreCase("SignupStatus")) {
                final Event currentEvent = this.currentEvent;
                final String string = this.text.toString();
                // Only the two exact words, in any letter case, change the status: SUBSCRIBED
                // gives 1, NOT-SUBSCRIBED gives 2, and anything else leaves it.
                if (string.equalsIgnoreCase("SUBSCRIBED")) {
                    currentEvent.status = 1;
                } else {
                    if (!string.equalsIgnoreCase("NOT-SUBSCRIBED")) {
                        return;
                    }
                    currentEvent.status = 2;
                }
            } else if (s2.equalsIgnoreCase("SignupUrl")) {
                this.currentEvent.rawUrl = this.text.toString();
            } else if (s2.equalsIgnoreCase("EventDiscountPct")) {
                this.currentEvent.percentFull = this.toInt();
            } else if (s2.equalsIgnoreCase("Distance")) {
                final RaceDistance routeInfo = new RaceDistance();
                routeInfo.name = this.text.toString();
                this.currentEvent.sessions.add(routeInfo);
            } else if (s2.equalsIgnoreCase("Record")) {
                this.records.add(this.currentEvent);
                this.currentEvent = null;
            }
        }
    }

    @Override
    public void startElement(final String s, final String s2, final String s3, final Attributes attributes) {
        super.startElement(s, s2, s3, attributes);
        if (!s2.equalsIgnoreCase("Records") && !s2.equalsIgnoreCase("ReportData")) {
            if (s2.equalsIgnoreCase("Record")) {
                this.currentEvent = new Event();
                this.currentEntry = new Result();
            }
        } else {
            // A Records or ReportData opening tag starts a fresh list, dropping events from any
            // earlier document parsed by this handler.
            this.records = new ArrayList();
        }
    }
}
