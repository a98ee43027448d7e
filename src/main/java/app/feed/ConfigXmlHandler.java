/*
 * Builds an AppConfig and its list of ConfigEvent entries from SAX callbacks. startElement opens a
 * fresh AppConfig on a Config tag and a fresh ConfigEvent on an Event tag; endElement then stores
 * the text of each closing tag in whichever object is open, the event first. Both are held in
 * static fields, so every instance of this handler shares them, and a later parse replaces the
 * earlier objects when it meets Config. Tag names are compared case-insensitively on the local
 * name, and tags not listed are ignored.
 */
package app.feed;

import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.xml.sax.Attributes;

public final class ConfigXmlHandler extends XmlValueReader {

    /**
     * Set by each Config start tag and never cleared in this class, so it keeps the last parsed
     * config.
     */
    public static AppConfig currentConfig;
    /**
     * Non-null only between an Event start tag and its end tag; while set, every closing tag is
     * routed to the event.
     */
    public static ConfigEvent currentEvent;

    @Override
    public void endElement(String uri, String localName, String qName) {
        this.capturing = Boolean.FALSE;

        // Process events
        if (currentEvent != null){

            if (localName.equalsIgnoreCase("EventId")) {
                this.currentEvent.id = toInt();

            } else if (localName.equalsIgnoreCase("Title")) {
                this.currentEvent.name = this.text.toString();

            } else if (localName.equalsIgnoreCase("Thumb")) {
                this.currentEvent.address = this.text.toString();

            } else if (localName.equalsIgnoreCase("Location")) {
                this.currentEvent.description = this.text.toString();

            } else if (localName.equalsIgnoreCase("GPS")) {
                // Expected as "latitude,longitude"; invalid numbers are ignored
                try {
                    // For example "55.6761,12.5683" becomes latitude 55.6761 and longitude
                    // 12.5683; text with no comma leaves location unchanged.
                    String[] parts = this.text.toString().split(",");
                    if (parts.length >= 2) {
                        this.currentEvent.location = new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                    }
                } catch (NumberFormatException ignored) {
                }

            } else if (localName.equalsIgnoreCase("Date")) {
                String value = this.text.toString();
                // Event dates put a literal T between date and time, unlike the config Date, which
                // uses a space; text in the other form leaves time as it was.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                try {
                    this.currentEvent.time = format.parse(value);
                } catch (ParseException ignored) {
                }

            } else if (localName.equalsIgnoreCase("Event")) {
                // Event must sit inside Config, since it is appended to currentConfig.events;
                // clearing currentEvent sends the following tags back to the config branch.
                this.currentConfig.events.add(this.currentEvent);
                this.currentEvent = null;
            }
        }

        // Global config parameters
        else if (currentConfig != null){

            if (localName.equalsIgnoreCase("Version")) {
                String version = this.text.toString();
                // SimpleDateFormat.parse throws when the start of the text does not match the
                // pattern, so a mismatch keeps the earlier version.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    // The version is only accepted when it is a valid timestamp
                    if (format.parse(version) != null) {
                        this.currentConfig.version = version;
                    }
                } catch (ParseException ignored) {
                }
            }  else if (localName.equalsIgnoreCase("AndroidVersion")) {
                this.currentConfig.androidVersion = toInt();
            }  else if (localName.equalsIgnoreCase("ResetPending")) {
                // Any value above zero means true, e.g. "1" or "2"; "0" or a negative number gives
                // false.
                this.currentConfig.resetPending = toInt() > 0;
            }  else if (localName.equalsIgnoreCase("MainEvent")) {
                this.currentConfig.mainEvent = toInt();
            } else if (localName.equalsIgnoreCase("Date")) {
                String value = this.text.toString();
                // Config dates separate date and time with a space; a mismatch leaves date
                // unchanged.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    this.currentConfig.date = format.parse(value);
                } catch (ParseException ignored) {
                }

            } else if (localName.equalsIgnoreCase("Images")) {
                this.currentConfig.images = this.text.toString();

            } else if (localName.equalsIgnoreCase("Main")) {
                this.currentConfig.main = this.text.toString();
            }  else if (localName.equalsIgnoreCase("Home")) {
                this.currentConfig.home = this.text.toString();

            }  else if (localName.equalsIgnoreCase("Menu")) {
                this.currentConfig.menu = this.text.toString();
            } else if (localName.equalsIgnoreCase("RightMenu")) {
                this.currentConfig.rightMenu = this.text.toString();
            }  else if (localName.equalsIgnoreCase("Program")) {
                this.currentConfig.program = this.text.toString();
            }  else if (localName.equalsIgnoreCase("Training")) {
                this.currentConfig.training = this.text.toString();
            } else if (localName.equalsIgnoreCase("News")) {
                this.currentConfig.news = this.text.toString();
            } else if (localName.equalsIgnoreCase("Info")) {
                this.currentConfig.info = this.text.toString();
            } else if (localName.equalsIgnoreCase("Post")) {
                this.currentConfig.post = this.text.toString();
            } else if (localName.equalsIgnoreCase("Results")) {
                this.currentConfig.results = this.text.toString();
            } else if (localName.equalsIgnoreCase("Social")) {
                this.currentConfig.social = this.text.toString();
            } else if (localName.equalsIgnoreCase("Share")) {
                this.currentConfig.share = this.text.toString();
            } else if (localName.equalsIgnoreCase("Video")) {
                this.currentConfig.video = this.text.toString();
            } else if (localName.equalsIgnoreCase("Map")) {
                this.currentConfig.map = this.text.toString();
            }
            else if (localName.equalsIgnoreCase("Route")) {
                // Names are compared whole, so Route1 to Route5 never fall into the Route case;
                // the same holds for the numbered Annotations and Image tags.
                this.currentConfig.route = this.text.toString();
            } else if (localName.equalsIgnoreCase("Route1")) {
                this.currentConfig.route1 = this.text.toString();
            } else if (localName.equalsIgnoreCase("Route2")) {
                this.currentConfig.route2 = this.text.toString();
            } else if (localName.equalsIgnoreCase("Route3")) {
                this.currentConfig.route3 = this.text.toString();
            } else if (localName.equalsIgnoreCase("Route4")) {
                this.currentConfig.route4 = this.text.toString();
            } else if (localName.equalsIgnoreCase("Route5")) {
                this.currentConfig.route5 = this.text.toString();
            }
            else if (localName.equalsIgnoreCase("Annotations")) {
                this.currentConfig.annotations = this.text.toString();
            } else if (localName.equalsIgnoreCase("Annotations1")) {
                this.currentConfig.annotations1 = this.text.toString();
            } else if (localName.equalsIgnoreCase("Annotations2")) {
                this.currentConfig.annotations2 = this.text.toString();
            } else if (localName.equalsIgnoreCase("Annotations3")) {
                this.currentConfig.annotations3 = this.text.toString();
            } else if (localName.equalsIgnoreCase("Annotations4")) {
                this.currentConfig.annotations4 = this.text.toString();
            } else if (localName.equalsIgnoreCase("Annotations5")) {
                this.currentConfig.annotations5 = this.text.toString();
            }
            else if (localName.equalsIgnoreCase("Image")) {
                this.currentConfig.image = this.text.toString();
            } else if (localName.equalsIgnoreCase("Image1")) {
                this.currentConfig.image1 = this.text.toString();
            } else if (localName.equalsIgnoreCase("Image2")) {
                this.currentConfig.image2 = this.text.toString();
            } else if (localName.equalsIgnoreCase("Image3")) {
                this.currentConfig.image3 = this.text.toString();
            } else if (localName.equalsIgnoreCase("Image4")) {
                this.currentConfig.image4 = this.text.toString();
            } else if (localName.equalsIgnoreCase("Image5")) {
                this.currentConfig.image5 = this.text.toString();
            }
            else if (localName.equalsIgnoreCase("Stafet")) {
                this.currentConfig.stafet = this.text.toString();
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes){
        super.startElement(uri, localName, qName,attributes);
        if (localName.equalsIgnoreCase("Config")) {
            // A new Config replaces the previous config, and with it its events list.
            this.currentConfig = new AppConfig();
        } else if (localName.equalsIgnoreCase("Event")) {
            // A second Event start before the first one closes replaces it, and only the replacing
            // event is added to the list.
            this.currentEvent = new ConfigEvent();
        }
    }
}
