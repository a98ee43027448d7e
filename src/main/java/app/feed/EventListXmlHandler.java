/*
 * Builds a list of Event objects from an event-list XML feed as SAX callbacks arrive. startElement
 * creates a fresh object for each opening Event, EventDistance or EventDistanceEntryFee tag.
 * endElement stores the collected text into whichever object is innermost and open, then attaches
 * finished fees to their distance, finished distances to their event, and qualifying events to the
 * events list. The three current fields work as a nesting stack shared by both callbacks, and
 * events stays null until an EventList tag opens.
 */
package app.feed;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public final class EventListXmlHandler extends XmlValueReader {
	
	//Event has up to n RaceDistance, RaceDistance has up to m EntryFee
	//EntryFee is a member of RaceDistance

	public Event currentEvent;
	public RaceDistance currentDistance;
	public EntryFee currentFee;
	public ArrayList<Event> events;

	@Override
	public void endElement(String uri, String localName, String qName) {
		capturing = false;
		if (currentEvent != null) {
			// The open objects choose the branch: an open fee takes the fee tags, an open distance
			// without a fee takes the distance tags, and otherwise the event's own tags are
			// matched.
			if (currentDistance != null) {
				if (currentFee == null) {
					if (localName.equalsIgnoreCase("EventDistanceId")) {
						currentDistance.distance = text.toString();
					} else if (localName.equalsIgnoreCase("EventDistanceShortName")) {
						currentDistance.name = text.toString();
					} else if (localName.equalsIgnoreCase("EventDistanceStartDateTime")) {
						// Each date is parsed with the zone the event reports when this closing
						// tag arrives, so only fields set before that tag can affect the zone.
						currentDistance.startTime = parseDateYmd(currentEvent.getTimeZone());
					} else if (localName.equalsIgnoreCase("EventDistance")) {
						// Closing the distance appends it to the event and clears it, so later
						// tags fall back to the event branch.
						currentEvent.sessions.add(currentDistance);
						currentDistance = null;
					}
				} else {
					if (localName.equalsIgnoreCase("EventDistanceEntryFeeStart")) {
						// Fee dates use the event's own zone, as event and distance dates do.
						currentFee.startDate = parseDateYmd(currentEvent.getTimeZone());
					} else if (localName.equalsIgnoreCase("EventDistanceEntryFeeEnd")) {
						currentFee.endDate = parseDateYmd(currentEvent.getTimeZone());
					} else if (localName.equalsIgnoreCase("EventDistanceEntryFeeAmount")) {
						currentFee.price = toDouble();
					} else if (localName.equalsIgnoreCase("EventDistanceEntryFeeServiceFee")) {
						currentFee.serviceFee = toDouble();
					} else if (localName.equalsIgnoreCase("EventDistanceEntryFeeMaxEntries")) {
						currentFee.maxEntries = toInt();
					} else if (localName.equalsIgnoreCase("EventDistanceEntryFee")) {
						// Closing a fee appends it to the open distance and clears it, so later
						// tags return to the distance branch.
						currentDistance.entryFees.add(currentFee);
						currentFee = null;
					}
				}
			} else {
				if (localName.equalsIgnoreCase("EventId")) {
					try {
						currentEvent.eventId = Integer.parseInt(text.toString());
					} catch (NumberFormatException e) {
						// keeps the previous value when the text is not a number
					}
				} else if (localName.equalsIgnoreCase("eventStatus")) {
					try {
						currentEvent.ageLimit = Integer.parseInt(text.toString());
					} catch (NumberFormatException e) {
						// keeps the previous value when the text is not a number
					}
				} else if (localName.equalsIgnoreCase("EventVisible")) {
					currentEvent.isOpen = isTruthy();
				} else if (localName.equalsIgnoreCase("EventName")) {
					currentEvent.category = text.toString();
				} else if (localName.equalsIgnoreCase("EventLocation")) {
					currentEvent.description = text.toString();
				} else if (localName.equalsIgnoreCase("EventAddress")) {
					currentEvent.imageUrl = text.toString();
				} else if (localName.equalsIgnoreCase("EventGPS")) {
					currentEvent.setLocation(text.toString());
				} else if (localName.equalsIgnoreCase("EventSport")) {
					try {
						currentEvent.sortOrder = Integer.parseInt(text.toString());
					} catch (NumberFormatException e) {
						// keeps the previous value when the text is not a number
					}
				} else if (localName.equalsIgnoreCase("EventHashTag")) {
					// Each EventHashTag adds another entry, so repeated tags accumulate instead of
					// overwriting.
					currentEvent.notesList.add(text.toString());
				} else if (localName.equalsIgnoreCase("EventCurrency")) {
					currentEvent.postalCode = text.toString();
				} else if (localName.equalsIgnoreCase("EventDate")) {
					currentEvent.startDate = parseDateYmd(currentEvent.getTimeZone());
				} else if (localName.equalsIgnoreCase("EventEndDate")) {
					currentEvent.endDate = parseDateYmd(currentEvent.getTimeZone());
				} else if (localName.equalsIgnoreCase("EventInfoShort")) {
					currentEvent.phone = text.toString();
				} else if (localName.equalsIgnoreCase("EventInfoLong") || localName.equalsIgnoreCase("Description")) {
					currentEvent.email = text.toString();
				} else if (localName.equalsIgnoreCase("EventImageShare")) {
					currentEvent.ticketLink = text.toString();
				} else if (localName.equalsIgnoreCase("evententryopens")) {
					currentEvent.saleStart = parseDateYmd(currentEvent.getTimeZone());
				} else if (localName.equalsIgnoreCase("evententrycloses")) {
					currentEvent.saleEnd = parseDateYmd(currentEvent.getTimeZone());
				} else if (localName.equalsIgnoreCase("EventEntryUrl")) {
					currentEvent.fallbackUrl = text.toString();
				} else if (localName.equalsIgnoreCase("eventstartlisturl")) {
					currentEvent.sourceUrl = text.toString();
				} else if (localName.equalsIgnoreCase("EventOrganiserUrl")) {
					currentEvent.ticketInfo = text.toString();
				} else if (localName.equalsIgnoreCase("Event")) {
					// An event is kept only when ageLimit, read from eventStatus, is positive and
					// EventVisible set isOpen; for example, a status text of 0 drops the event.
					if ((currentEvent.ageLimit > 0) && (currentEvent.isOpen)) {
						events.add(currentEvent);
					}
					// Cleared whether or not the event was kept, so the next Event tag starts from
					// a new object.
					currentEvent = null;
				}
			}
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes att) {
		super.startElement(uri, localName, qName, att);
		if (localName.equalsIgnoreCase("EventList")) {
			// A new EventList tag replaces the list and drops any events gathered under an earlier
			// one.
			events = new ArrayList<>();
		} else if (localName.equalsIgnoreCase("Event")) {
			currentEvent = new Event();
		} else if (localName.equalsIgnoreCase("EventDistance")) {
			currentDistance = new RaceDistance(0);
		} else if (localName.equalsIgnoreCase("EventDistanceEntryFee")) {
			currentFee = new EntryFee();
		}
	}

}
