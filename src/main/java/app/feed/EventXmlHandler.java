/*
 * Builds an EventData model from a SAX stream of event-list XML. startElement opens a model object
 * for each container tag and parks it in the matching current field. endElement writes the
 * captured text into the innermost open object, and on the container's own end tag attaches that
 * object to its parent and clears the field. Which branch takes a tag depends on which current
 * fields are non-null, so those fields act as an implicit stack of open elements. Collection of
 * records stops for good at the first record that would exceed the remote count limit or that
 * starts before the remote age cutoff.
 */
package app.feed;

import dk.jaldedex.common.data.App;

import java.util.Calendar;
import java.util.Date;

import org.xml.sax.Attributes;

import util.RemoteConfig;
import util.TimeUtils;

/**
 *
 * XML SAX parser for the event list
 *
 */

public final class EventXmlHandler extends XmlValueReader {

    /**
     * Day number of the oldest start date a kept record may have. It is compared with
     * TimeUtils.toDayNumber of each record's start date when that Record closes.
     */
    public final int earliestAllowedDay;
    /**
     * Cap on stored events, read once from remote config. The check before adding is size <
     * maxRecords, so at most maxRecords events end up in eventData.
     */
    public final int maxRecords;

    /**
     * The parse result. It is replaced on each root Data start tag and stays null until the first
     * one, so a Record start tag before any Data start tag fails on eventData.getConfig().
     */
    public EventData eventData = null;
    /**
     * Non-null only between a Record start and end tag. Every record-level branch in endElement is
     * gated on it.
     */
    public Event currentRecord = null;

    /**
     * Each current field holds the open object at one nesting level and is null outside it.
     * endElement tests them outer to inner to route a tag, so a field left non-null would send
     * later tags to the wrong object.
     */
    public RaceDistance currentDistance = null;
    public Category currentCategory = null;
    public Category currentNcCategory = null;
    public SegmentEntry currentSegment = null;
    public Split currentTime = null;
    public Catalog currentConfigurations = null;
    public AlignedText currentField = null;
    public Section currentMenuItems = null;
    public Item currentMenuItem = null;
    public MapPoint currentGpsObject = null;

    /**
     * Section, marker and overlay objects are only opened while currentMapInfo is set, and are
     * handed to it when they close.
     */
    public MapAnnotation currentMapInfo = null;
    public PositionStats currentMapSection = null;
    public MapArea currentMapOverlay = null;
    public MapMarker currentMapMarker = null;
    public Course currentRaceRecord = null;
    /**
     * Name of the open Configurations section, kept as spelled in the input (LeaderBoard, Search
     * or Favourites). It decides which list a closed Field joins, and null means no section is
     * open.
     */
    public String currentConfigName = null;

    /**
     * Set when a Record fails the count or date check, and never cleared by this handler. After
     * that, startElement opens nothing and endElement skips the record branch.
     */
    public boolean limitReached;

    /**
     * Both limits are final and read here only, so a handler picks up changed remote values only
     * when a new one is constructed.
     */
    public EventXmlHandler() {
        limitReached = false;
        maxRecords = RemoteConfig.getInt("UL_EVENTS_MAX");
        // Cutoff as a day number: the day UL_EVENTS_MAX_YEARS years before today. With a value of
        // 3, a record starting more than three years ago ends collection.
        Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.YEAR, -RemoteConfig.getInt("UL_EVENTS_MAX_YEARS"));
        earliestAllowedDay = TimeUtils.toDayNumber(cutoff.getTime());
    }

    // Called when it encounters an ending XML tag
    @Override
    public final void endElement(String uri, String eltName, String qName) {

        // Cleared on every end tag before any routing, including tags no branch handles.
        this.capturing = false;

        // The record branch runs only while a record is open and the limit has not been hit. Every
        // other end tag drops to the root settings branch at the bottom.
        if (currentRecord != null && !limitReached) {
            // Inside a Distance, the open child objects (Category, NCCategory, Segment, Time) take
            // priority over the Distance's own fields.
            if (currentDistance != null) {
                // This Category test is a separate if, not part of the chain that follows. A tag
                // closing inside a Category is therefore also tested against the NCCategory,
                // Segment, Time and Distance-level names, so any new Category child name must
                // differ from those.
                if (currentCategory != null) {
                    if (eltName.equalsIgnoreCase("Id")) {
                        currentCategory.id = text.toString();
                    } else if (eltName.equalsIgnoreCase("WebTitle") || (eltName.equalsIgnoreCase("PrintTitle") && currentCategory.label.length() == 0)) {
                        currentCategory.label = text.toString();
                    } else if (eltName.equalsIgnoreCase("Sex")) {
                        currentCategory.setKind(text.toString());
                    } else if (eltName.equalsIgnoreCase("MinAge")) {
                        currentCategory.setMinAge(text.toString());
                    } else if (eltName.equalsIgnoreCase("MaxAge")) {
                        currentCategory.setMaxAge(text.toString());
                    } else if (eltName.equalsIgnoreCase("Category")) {
                        // Closing the Category attaches it and clears the field, so later Id or
                        // title tags route to the next open object or to the Distance.
                        currentDistance.categories.add(currentCategory);
                        currentCategory = null;
                    }
                }
                // National categories use the same title rule as categories but take only Id and
                // the two titles; the kind and age tags are not read here.
                if (currentNcCategory != null) {
                    if (eltName.equalsIgnoreCase("Id")) {
                        currentNcCategory.id = text.toString();
                    } else if (eltName.equalsIgnoreCase("WebTitle") || (eltName.equalsIgnoreCase("PrintTitle") && currentNcCategory.label.length() == 0)) {
                        currentNcCategory.label = text.toString();
                    } else if (eltName.equalsIgnoreCase("NCCategory")) {
                        currentDistance.nationalCategories.add(currentNcCategory);
                        currentNcCategory = null;
                    }
                } else if (currentSegment != null) {
                    // While a GPSObject is open, tags go to the point rather than the segment. For
                    // example, a Title closing inside a GPSObject names the point and leaves the
                    // segment title unchanged.
                    if (currentGpsObject == null) {
                        if (eltName.equalsIgnoreCase("Id")) {
                            currentSegment.id = text.toString();
                        } else if (eltName.equalsIgnoreCase("Title")) {
                            currentSegment.title = text.toString();
                        } else if (eltName.equalsIgnoreCase("StartPoint")) {
                            currentSegment.startPoint = text.toString();
                        } else if (eltName.equalsIgnoreCase("EndPoint")) {
                            currentSegment.endPoint = text.toString();
                        } else if (eltName.equalsIgnoreCase("MobileAlias")) {
                            currentSegment.mobileAlias = text.toString();
                        } else if (eltName.equalsIgnoreCase("AvgType")) {
                            currentSegment.avgType = text.toString();
                        } else if (eltName.equalsIgnoreCase("GPSTrack")) {
                            currentSegment.setGpsTrack(text.toString());
                        } else if (eltName.equalsIgnoreCase("Segment")) {
                            currentDistance.segments.add(currentSegment);
                            currentSegment = null;
                        }
                    } else {
                        if (eltName.equalsIgnoreCase("Title")) {
                            currentGpsObject.title = text.toString();
                        } else if (eltName.equalsIgnoreCase("Distance")) {
                            currentGpsObject.setOrderAsDistance(text.toString());
                        } else if (eltName.equalsIgnoreCase("Type")) {
                            currentGpsObject.setKind(text.toString());
                        } else if (eltName.equalsIgnoreCase("GPS")) {
                            currentGpsObject.setLocation(text.toString());
                        } else if (eltName.equalsIgnoreCase("GPSObject")) {
                            // Creates an annotation if the segment's mapAnnotation is null at this
                            // point; segments opened by startElement already start with one.
                            if (currentSegment.mapAnnotation == null) {
                                currentSegment.mapAnnotation = new MapAnnotation();
                            }
                            currentSegment.mapAnnotation.mapPoints.add(currentGpsObject);
                            currentGpsObject = null;
                        }
                    }
                } else if (currentTime != null) {
                    if (eltName.equalsIgnoreCase("Id")) {
                        currentTime.id = text.toString();
                    } else if (eltName.equalsIgnoreCase("Segment")) {
                        currentTime.segmentId = text.toString();
                    } else if (eltName.equalsIgnoreCase("Title")) {
                        currentTime.name = text.toString();
                    } else if (eltName.equalsIgnoreCase("Length")) {
                        currentTime.setLength(text.toString());
                    } else if (eltName.equalsIgnoreCase("Time")) {
                        currentDistance.splits.add(currentTime);
                        currentTime = null;
                    }
                } else if (eltName.equalsIgnoreCase("DistanceID")) {
                    currentDistance.distance = text.toString();
                } else if (eltName.equalsIgnoreCase("DistanceStartDate")) {
                    // Parsed in the record's current time zone, which TimeZoneInternet sets when
                    // it closes. Dates that close earlier in the input are read with whatever zone
                    // the record had before that tag.
                    currentDistance.startTime = parseDateDmy(currentRecord.getTimeZone());
                } else if (eltName.equalsIgnoreCase("DistanceEndDate")) {
                    currentDistance.endTime = parseDateDmy(currentRecord.getTimeZone());
                } else if (eltName.equalsIgnoreCase("DistanceTitle")) {
                    currentDistance.name = text.toString();
                } else if (eltName.equalsIgnoreCase("DistanceLength")) {
                    currentDistance.setLength(text.toString());
                } else if (eltName.equalsIgnoreCase("Distance")) {
                    // Adds the finished Distance to the record's sessions. Clearing it lets
                    // record-level names such as Title route to the record again.
                    currentRecord.sessions.add(currentDistance);
                    currentDistance = null;
                }
            } else if (this.currentMenuItems != null) {
                if (this.currentMenuItem != null) {
                    if (eltName.equalsIgnoreCase("Name")) {
                        currentMenuItem.title = text.toString();
                    } else if (eltName.equalsIgnoreCase("Type")) {
                        currentMenuItem.type = text.toString();
                    } else if (eltName.equalsIgnoreCase("Url")) {
                        currentMenuItem.url = text.toString();
                    } else if (eltName.equalsIgnoreCase("MenuItem")) {
                        currentMenuItems.rows.add(currentMenuItem);
                        this.currentMenuItem = null;
                    }
                } else if (eltName.equalsIgnoreCase("MenuItems")) {
                    // Reached only when no MenuItem is open. The whole section becomes the
                    // record's venueInfo.
                    this.currentRecord.venueInfo = this.currentMenuItems;
                    this.currentMenuItems = null;
                }
            } else if (this.currentMapInfo != null) {
                // Map-level names are tested before the section, marker and overlay branches. A
                // MapId or FilePrefix closing inside a MapSection is still stored on the MapInfo.
                if (eltName.equalsIgnoreCase("FilePrefix")) {
                    this.currentMapInfo.filePrefix = text.toString();
                } else if (eltName.equalsIgnoreCase("MapId")) {
                    this.currentMapInfo.mapId = text.toString();
                } else if (eltName.equalsIgnoreCase("MapImageRef")) {
                    this.currentMapInfo.mapImageRef = text.toString();
                } else if (eltName.equalsIgnoreCase("ZoomMarkers")) {
                    this.currentMapInfo.zoomMarkers = isTruthy();
                } else if (eltName.equalsIgnoreCase("EnableMultiSelect")) {
                    this.currentMapInfo.enableMultiSelect = isTruthy();
                } else if (this.currentMapSection != null) {
                    if (eltName.equalsIgnoreCase("StartDistance")) {
                        // StartDistance goes to setId and EndDistance to setRank as raw text; any
                        // conversion happens inside those setters.
                        this.currentMapSection.setId(text.toString());
                    } else if (eltName.equalsIgnoreCase("EndDistance")) {
                        this.currentMapSection.setRank(text.toString());
                    } else if (eltName.equalsIgnoreCase("SectionTitle")) {
                        this.currentMapSection.label = text.toString();
                    } else if (eltName.equalsIgnoreCase("SectionTitleDa") && App.getResourceString(R.string.title_lang_code).equalsIgnoreCase("en") == false) {
                        // When the language code is anything other than "en", SectionTitleDa also
                        // writes the label, and whichever title closes later wins. SectionTitle
                        // then SectionTitleDa yields the Da text; the reverse order yields
                        // SectionTitle.
                        this.currentMapSection.label = text.toString();
                    } else if (eltName.equalsIgnoreCase("SectionMap")) {
                        this.currentMapSection.setScore(text.toString());
                    } else if (eltName.equalsIgnoreCase("MapSection")) {
                        currentMapInfo.addSection(currentMapSection);
                        currentMapSection = null;
                    }
                } else if (this.currentMapMarker != null) {
                    if (eltName.equalsIgnoreCase("MarkerID")) {
                        // The marker's numeric id goes to shift through toInt of the captured
                        // text.
                        this.currentMapMarker.shift = toInt();
                    } else if (eltName.equalsIgnoreCase("MarkerName")) {
                        this.currentMapMarker.code = text.toString();
                    } else if (eltName.equalsIgnoreCase("MarkerTitle") || (eltName.equalsIgnoreCase("MarkerTitleDa") && App.getResourceString(R.string.title_lang_code).equalsIgnoreCase("en") == false)) {
                        // MarkerTitle always writes the description, and MarkerTitleDa does so too
                        // except under "en", so the later of the two wins.
                        this.currentMapMarker.description = text.toString();
                    } else if (eltName.equalsIgnoreCase("MapMarker")) {
                        currentMapInfo.addMarker(currentMapMarker);
                        currentMapMarker = null;
                    }
                } else if (this.currentMapOverlay != null) {
                    if (eltName.equalsIgnoreCase("OverlayFile") || (eltName.equalsIgnoreCase("OverlayFileDa") && App.getResourceString(R.string.title_lang_code).equalsIgnoreCase("en") == false)) {
                        this.currentMapOverlay.name = text.toString();
                    } else if (eltName.equalsIgnoreCase("TopLeft")) {
                        // The corners are parsed from the captured text by toLatLng; a missing
                        // corner tag leaves that end of the overlay unset.
                        this.currentMapOverlay.start = toLatLng();
                    } else if (eltName.equalsIgnoreCase("BottomRight")) {
                        this.currentMapOverlay.end = toLatLng();
                    } else if (eltName.equalsIgnoreCase("MapOverlay")) {
                        this.currentMapInfo.overlay = this.currentMapOverlay;
                        this.currentMapOverlay = null;
                    }
                } else if (eltName.equalsIgnoreCase("MapInfo")) {
                    // Handled only with no section, marker or overlay open; the finished
                    // annotation becomes the record's mediaInfo.
                    this.currentRecord.mediaInfo = this.currentMapInfo;
                    this.currentMapInfo = null;
                }
            } else if (this.currentRaceRecord != null) {
                // This title test is its own if, so the RRTitle and RRTitleDa end tags also run
                // through the chain below, which has no matching name. Between the plain and Da
                // titles, the later one wins when the code is not "en".
                if (eltName.equalsIgnoreCase("RRTitle") || (eltName.equalsIgnoreCase("RRTitleDa") && App.getResourceString(R.string.title_lang_code).equalsIgnoreCase("en") == false)) {
                    this.currentRaceRecord.name = text.toString();
                }
                if (eltName.equalsIgnoreCase("RRLongTitle") || (eltName.equalsIgnoreCase("RRLongTitleDa") && App.getResourceString(R.string.title_lang_code).equalsIgnoreCase("en") == false)) {
                    this.currentRaceRecord.longTitle = text.toString();
                } else if (eltName.equalsIgnoreCase("RRGender")) {
                    this.currentRaceRecord.license = text.toString();
                } else if (eltName.equalsIgnoreCase("RRNation")) {
                    this.currentRaceRecord.nation = text.toString();
                } else if (eltName.equalsIgnoreCase("RRNationCode")) {
                    this.currentRaceRecord.nationCode = text.toString();
                } else if (eltName.equalsIgnoreCase("RRTime")) {
                    // The time is kept twice: as the raw text in label and as the value from
                    // toSeconds in time.
                    this.currentRaceRecord.label = text.toString();
                    int raceSeconds = toSeconds();
                    this.currentRaceRecord.time = raceSeconds;
                } else if (eltName.equalsIgnoreCase("RRMAxDelay")) {
                    // The name comparison ignores case, so the tag matches in either
                    // capitalisation.
                    this.currentRaceRecord.setMaxDelay(text.toString());
                } else if (eltName.equalsIgnoreCase("RRMaxDelayFG")) {
                    this.currentRaceRecord.setMaxDelayFg(text.toString());
                } else if (eltName.equalsIgnoreCase("RaceRecord")) {
                    // The closed race record is handed to addAlert on the current event.
                    currentRecord.addAlert(currentRaceRecord);
                    this.currentRaceRecord = null;
                }
            } else if (this.currentConfigurations != null) {
                // Order matters here. The Configurations close is tested first, then the close of
                // the open section by name, then Field children, then the share settings.
                if (eltName.equalsIgnoreCase("Configurations")) {
                    this.currentRecord.accessInfo = currentConfigurations;
                    currentConfigurations = null;
                } else if (eltName.equalsIgnoreCase(this.currentConfigName)) {
                    // With no section open, currentConfigName is null and equalsIgnoreCase(null)
                    // is false, so this test then falls through.
                    currentConfigName = null;
                } else if (this.currentField != null) {

                    if (eltName.equalsIgnoreCase("id")) {
                        this.currentField.id = toInt();
                    } else if (eltName.equalsIgnoreCase("data")) {
                        this.currentField.text = text.toString();
                    } else if (eltName.equalsIgnoreCase("align")) {
                        this.currentField.setAlignment(text.toString());
                    } else if (eltName.equalsIgnoreCase("width")) {
                        // A width of "auto", in any case, becomes 0; any other value goes through
                        // toInt.
                        if (text.toString().equalsIgnoreCase("auto")) {
                            this.currentField.width = 0;
                        } else {
                            this.currentField.width = toInt();
                        }

                    } else if (eltName.equalsIgnoreCase("Field")) {
                        // The comparison ignores case, so a section opened as LeaderBoard matches
                        // Leaderboard here. A Field is dropped if its section matches none of the
                        // three names.
                        if (this.currentConfigName.equalsIgnoreCase("Leaderboard")) {
                            currentConfigurations.tags.add(this.currentField);
                        } else if (this.currentConfigName.equalsIgnoreCase("Search")) {
                            currentConfigurations.groups.add(this.currentField);
                        } else if (this.currentConfigName.equalsIgnoreCase("Favourites")) {
                            currentConfigurations.notes.add(this.currentField);
                        }
                        this.currentField = null;
                    }
                } else if (eltName.equalsIgnoreCase("ShareMessage")) {
                    // Only read while no Field is open. ShareMessage fills the catalog name and
                    // ShareLogo its description.
                    currentConfigurations.name = text.toString();
                } else if (eltName.equalsIgnoreCase("ShareLogo")) {
                    currentConfigurations.description = text.toString();
                }
            } else if (eltName.equalsIgnoreCase("GenderID")) {
                // From here on, tags close directly under the record while none of its container
                // children is open.
                this.currentRecord.addPrimaryTag(text.toString());
            } else if (eltName.equalsIgnoreCase("NCGenderID")) {
                this.currentRecord.addSecondaryTag(text.toString());
            } else if (eltName.equalsIgnoreCase("EventId")) {
                this.currentRecord.setId(text.toString());
            } else if (eltName.equalsIgnoreCase("Title")) {
                this.currentRecord.category = text.toString();
            } else if (eltName.equalsIgnoreCase("TitleDa")) {
                // Like the map titles, TitleDa overrides Title except under "en", so the later of
                // the two wins.
                if (App.getResourceString(R.string.title_lang_code).equalsIgnoreCase("en") == false) {
                    this.currentRecord.category = text.toString();
                }
            } else if (eltName.equalsIgnoreCase("ShortTitle")) {
                this.currentRecord.type = text.toString();
            } else if (eltName.equalsIgnoreCase("Location")) {
                this.currentRecord.description = text.toString();
            } else if (eltName.equalsIgnoreCase("GPS")) {
                this.currentRecord.setLocation(text.toString());
            } else if (eltName.equalsIgnoreCase("Nation")) {
                this.currentRecord.subtitle = text.toString();
            } else if (eltName.equalsIgnoreCase("NationName")) {
                this.currentRecord.name = text.toString();
            } else if (eltName.equalsIgnoreCase("NationCode")) {
                this.currentRecord.venue = text.toString();
            } else if (eltName.equalsIgnoreCase("TimeZoneInternet")) {
                // Must close before Date, EndDate and the Distance dates for them to be read in
                // this offset.
                this.currentRecord.setTimeZoneOffset(this.toInt());
            } else if (eltName.equalsIgnoreCase("Date")) {
                currentRecord.startDate = parseDateDmy(currentRecord.getTimeZone());
            } else if (eltName.equalsIgnoreCase("EndDate")) {
                currentRecord.endDate = parseDateDmy(currentRecord.getTimeZone());
            } else if (eltName.equalsIgnoreCase("Sport")) {
                this.currentRecord.setSortOrder(text.toString());
            } else if (eltName.equalsIgnoreCase("Status")) {
                this.currentRecord.setAgeLimit(text.toString());
            } else if (eltName.equalsIgnoreCase("AppCertificate")) {
                this.currentRecord.isCancelled = this.isTruthy();
            } else if (eltName.equalsIgnoreCase("BibsVisible")) {
                this.currentRecord.isVisible = this.isTruthy();
            } else if (eltName.equalsIgnoreCase("VideoConfigUrl")) {
                this.currentRecord.note = text.toString();
            } else if (eltName.equalsIgnoreCase("TrackerID")) {
                this.currentRecord.city = text.toString();
            } else if (eltName.equalsIgnoreCase("UseAppTracker")) {
                this.currentRecord.setSpecial(getText());
            } else if (eltName.equalsIgnoreCase("EventText")) {
                this.currentRecord.setRegion(getText());
            } else if (eltName.equalsIgnoreCase("EventAndroidUrl")) {
                this.currentRecord.setLocality(this.getText());
            } else if (eltName.equalsIgnoreCase("EventEntryUrl")) {
                this.currentRecord.fallbackUrl = this.getText();
            } else if (eltName.equalsIgnoreCase("EventWebUrl")) {
                // EventWebUrl is used only while currentRecord.locality is empty. An
                // EventAndroidUrl that closes later still calls setLocality unconditionally.
                if (this.currentRecord.locality.length() == 0) {
                    this.currentRecord.setLocality(this.getText());
                }

            } else if (eltName.equalsIgnoreCase("EventSplashUrl")) {
                this.currentRecord.setRouteCode(this.getText());
            } else if (eltName.equalsIgnoreCase("EventSplashTime")) {
                this.currentRecord.duration = this.toInt();
            } else if (eltName.equalsIgnoreCase("MenuLogo")) {
                this.currentRecord.setRouteName(this.getText());
            } else if (eltName.equalsIgnoreCase("Description")) {
                this.currentRecord.email = this.getText();
            } else if (eltName.equalsIgnoreCase("DescriptionEN")) {
                this.currentRecord.setAddress(this.getText());
            } else if (eltName.equalsIgnoreCase("Record")) {
                // Both conditions are checked when the record closes. With maxRecords 50, the
                // fifty-first record sees size 50, which is not below 50, and sets limitReached.
                // One record older than the cutoff also ends collection, even if later records
                // would pass.
                int dayNumber = TimeUtils.toDayNumber(currentRecord.getStartDate());
                if (eventData.events.size() < maxRecords && dayNumber >= earliestAllowedDay) {
                    eventData.addEvent(currentRecord);
                } else {
                    // Records after this one are never created, and the one that tripped the limit
                    // is discarded.
                    limitReached = true; // ignore the rest
                }
                // Cleared in both cases, so following end tags go to the root branch.
                this.currentRecord = null;
            } else if (eltName.equalsIgnoreCase("SearchRecords")) {
                // These three feed the same shared config setters as root-level MaxSearchResults,
                // EnableAutoSearch and MinAutoSearchChars; whichever closes last wins.
                eventData.getConfig().setMaxSearchResults(getText());
            } else if (eltName.equalsIgnoreCase("SearchLive")) {
                eventData.getConfig().setEnableAutoSearch(getText());
            } else if (eltName.equalsIgnoreCase("SearchMinChars")) {
                eventData.getConfig().setMinAutoSearchChars(getText());
            }

        } else if (eventData != null) { // root
            // Runs for tags closing while no record is open, and for every tag once the limit is
            // hit. Child tags of skipped records then arrive here too, but only these settings
            // names are acted on.
            if (eltName.equalsIgnoreCase("AndroidVersion")) {
                eventData.getConfig().setAndroidVersion(getText());
            } else if (eltName.equalsIgnoreCase("CacheKey")) {
                eventData.getConfig().setCacheKey(getText());
            } else if (eltName.equalsIgnoreCase("MainEventId")) {
                eventData.getConfig().setMainEventId(getText());
            } else if (eltName.equalsIgnoreCase("RefreshInterval")) {
                eventData.getConfig().setRefreshInterval(getText());
            } else if (eltName.equalsIgnoreCase("ReloadInterval")) {
                eventData.getConfig().setReloadInterval(getText());
            } else if (eltName.equalsIgnoreCase("FastReloadInterval")) {
                eventData.getConfig().setFastReloadInterval(getText());
            } else if (eltName.equalsIgnoreCase("MapRefreshInterval")) {
                eventData.getConfig().setMapRefreshInterval(getText());
            } else if (eltName.equalsIgnoreCase("MapReloadInterval")) {
                eventData.getConfig().setMapReloadInterval(getText());
            } else if (eltName.equalsIgnoreCase("MapFastReloadInterval")) {
                eventData.getConfig().setMapFastReloadInterval(getText());
            } else if (eltName.equalsIgnoreCase("TopResults")) {
                eventData.getConfig().setTopResults(getText());
            } else if (eltName.equalsIgnoreCase("MaxTopResults")) {
                eventData.getConfig().setMaxTopResults(getText());
            } else if (eltName.equalsIgnoreCase("MaxLiveResults")) {
                eventData.getConfig().setMaxLiveResults(getText());
            } else if (eltName.equalsIgnoreCase("MaxSearchResults")) {
                eventData.getConfig().setMaxSearchResults(getText());
            } else if (eltName.equalsIgnoreCase("MinTrackingDelay")) {
                eventData.getConfig().setMinTrackingDelay(getText());
            } else if (eltName.equalsIgnoreCase("MaxTrackingDelay")) {
                eventData.getConfig().setMaxTrackingDelay(getText());
            } else if (eltName.equalsIgnoreCase("ValidateResults")) {
                eventData.getConfig().setValidateResults(getText());
            } else if (eltName.equalsIgnoreCase("UpdateTracking")) {
                eventData.getConfig().setUpdateTracking(getText());
            } else if (eltName.equalsIgnoreCase("UpdateRaceTime")) {
                eventData.getConfig().setUpdateRaceTime(getText());
            } else if (eltName.equalsIgnoreCase("EnablePreResults")) {
                eventData.getConfig().setEnablePreResults(getText());
            } else if (eltName.equalsIgnoreCase("EnableProfileId")) {
                eventData.getConfig().setEnableProfileId(getText());
            } else if (eltName.equalsIgnoreCase("EnableWCSearch")) {
                eventData.getConfig().setEnableWcSearch(getText());
            } else if (eltName.equalsIgnoreCase("EnableLiveWCSearch")) {
                eventData.getConfig().setEnableLiveWcSearch(getText());
            } else if (eltName.equalsIgnoreCase("EnableAutoSearch")) {
                eventData.getConfig().setEnableAutoSearch(getText());
            } else if (eltName.equalsIgnoreCase("EnableLiveAutoSearch")) {
                eventData.getConfig().setEnableLiveAutoSearch(getText());
            } else if (eltName.equalsIgnoreCase("MinAutoSearchChars")) {
                eventData.getConfig().setMinAutoSearchChars(getText());
            }
        }
    }


    // Called when it encounters a beginning XML tag
    @Override
    public final void startElement(String uri, String eltName, String qName, Attributes attributes) {
        // Base handling runs for every start tag, even after the limit; only the object creation
        // below is skipped.
        super.startElement(uri, eltName, qName, attributes);
        if (!limitReached) {
            // A second root Data element replaces eventData with a new empty one, and the records
            // gathered so far are no longer reachable from this handler. A Field's data child
            // inside a record opens nothing.
            if (eltName.equalsIgnoreCase("Data") && currentRecord == null) {
                // Only a Data tag outside a record opens the root; inside a record it falls
                // through the chain and opens nothing.
                eventData = new EventData();
            } else if (eltName.equalsIgnoreCase("Record")) {
                // Requires eventData to exist, and gives the new Event the same config object the
                // root uses.
                currentRecord = new Event(eventData.getConfig());

            } else if (eltName.equalsIgnoreCase("MapInfo")) {
                // MapInfo, MenuItems and RaceRecord are opened only inside a record. Outside one
                // they are ignored, and their children's end tags reach the root branch.
                if (currentRecord != null) {
                    currentMapInfo = new MapAnnotation();
                }

            } else if (eltName.equalsIgnoreCase("MenuItems")) {
                if (currentRecord != null) {
                    currentMenuItems = new Section();
                }

            } else if (eltName.equalsIgnoreCase("MenuItem")) {
                // Child containers open only while their parent is open; otherwise the tag is
                // ignored and its fields are never stored.
                if (currentMenuItems != null) {
                    currentMenuItem = new Item();
                }

            } else if (eltName.equalsIgnoreCase("MapSection")) {
                if (currentMapInfo != null) {
                    currentMapSection = new PositionStats();
                }

            } else if (eltName.equalsIgnoreCase("MapMarker")) {
                if (currentMapInfo != null) {
                    currentMapMarker = new MapMarker();
                }

            } else if (eltName.equalsIgnoreCase("MapOverlay")) {
                if (currentMapInfo != null) {
                    currentMapOverlay = new MapArea();
                }

            } else if (eltName.equalsIgnoreCase("RaceRecord")) {
                if (currentRecord != null) {
                    currentRaceRecord = new Course();
                }

            } else if (eltName.equalsIgnoreCase("Distance")) {
                // The guard keeps a Distance child of a GPSObject from opening a new RaceDistance.
                // Its end tag is then read as the point's distance, because the segment branch is
                // tested before the Distance-level names.
                if (currentRecord != null && currentGpsObject == null) {
                    // Each Distance starts with the constructor argument 0; its fields come from
                    // the Distance-level tags as they close.
                    currentDistance = new RaceDistance(0);
                }

            } else if (eltName.equalsIgnoreCase("Category")) {
                if (currentDistance != null) {
                    currentCategory = new Category();
                }

            } else if (eltName.equalsIgnoreCase("NCCategory")) {
                if (currentDistance != null) {
                    currentNcCategory = new Category();
                }

            } else if (eltName.equalsIgnoreCase("Time")) {
                if (currentDistance != null) {
                    currentTime = new Split();
                }

            } else if (eltName.equalsIgnoreCase("Segment")) {
                // A Segment inside a Time is a plain value holding the split's segment id, so no
                // SegmentEntry is opened for it.
                if (currentDistance != null && currentTime == null) {
                    currentSegment = new SegmentEntry(0);
                    // Starting with empty strings and a fresh annotation means a segment missing
                    // some tags still has non-null values. It also lets GPSObjects be appended
                    // without a null check.
                    currentSegment.id = "";
                    currentSegment.title = "";
                    currentSegment.mobileAlias = "";
                    currentSegment.avgType = "";
                    currentSegment.startPoint = "";
                    currentSegment.endPoint = "";
                    currentSegment.mapAnnotation = new MapAnnotation();
                    currentSegment.startIndex = 0;
                    currentSegment.endIndex = 0;
                    // Back-reference to the owning distance, set before any of the segment's tags
                    // close.
                    currentSegment.distance = currentDistance;
                }
            } else if (eltName.equalsIgnoreCase("GPSObject")) {
                if (currentSegment != null) {
                    currentGpsObject = new MapPoint();
                }
            } else if (eltName.equalsIgnoreCase("Configurations")) {
                // Opened whether or not a record is open. The section name is reset so that a
                // Field before any section is ignored.
                currentConfigurations = new Catalog();
                currentConfigName = null;
            } else if (eltName.equalsIgnoreCase("LeaderBoard") ||
                    eltName.equalsIgnoreCase("Search") ||
                    eltName.equalsIgnoreCase("Favourites")) {
                // A section name is only recorded inside Configurations, and it keeps the input
                // spelling because the close is matched by ignoring case.
                if (currentConfigurations != null) {
                    currentConfigName = eltName;
                }
            } else if (eltName.equalsIgnoreCase("Field")) {
                // A Field outside one of the three sections opens nothing, so its id, data, align
                // and width tags are not stored.
                if (currentConfigurations != null && currentConfigName != null) {
                    currentField = new AlignedText();
                }
            }
        }
    }
}
