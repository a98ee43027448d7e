/*
 * A SAX handler that builds a Schedule tree from a feed: CONTENT makes the Schedule, LANGUAGE a
 * Day, GROUP a Stage, SECTION a Section and ROW an Item. startElement opens a node and starts a
 * fresh text buffer, characters appends the element text, and endElement stores that text in a
 * field of the innermost open node. On a container's closing tag, the node fills empty code and
 * tag values from its parent, joins the parent's list and its field is cleared. The open nodes
 * live in static fields, so all instances share one parse state.
 */
package app.feed;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import util.StringUtils;
import util.TimeUtils;

public final class ContentParser extends DefaultHandler {

  /**
   * The open node at each nesting level, or null between its closing tag and the next opening one.
   * endElement checks them innermost first.
   */
  public static Day language;
  public static Stage group;
  public static Section section;
  public static Item row;
  public static Schedule content;
  /**
   * text holds only the current element's characters. collecting turns false at any closing tag,
   * so text that follows a child element inside its parent is not gathered.
   */
  public StringBuffer text = null;
  public Boolean collecting = false;

  public void characters(char[] ch, int start, int length) {
    String current = "";

    if (this.collecting) {
      // escaped "\n" sequences in the feed become real line breaks, also when a chunk ends
      // between the backslash and the n, so the last character kept is read again
      int from = Math.max(0, this.text.length() - 1);
      // Example: the buffer ends in a backslash and the next chunk is n followed by c. from points
      // at the backslash, the tail backslash-n-c becomes a line break plus c, and replace swaps
      // that in over the old tail.
      current = this.text.append(ch, start, length).substring(from).replace("\\n", "\n");
      this.text.replace(from, this.text.length(), current);
    }
  }
  public void endElement(String namespaceUri, String localName, String qName) {
    this.collecting = false;

    // CONFIG, GLOBALID and TAG go to the innermost open node and return at once. For a Stage,
    // GLOBALID fills subtitle and TAG fills timeText; for a Day, CONFIG fills title.
    if (localName.equalsIgnoreCase("CONFIG")) {
      if (this.row != null) {
        this.row.code = this.text.toString();
      } else if (this.section != null) {
        this.section.code = this.text.toString();
      } else if (this.group != null) {
        this.group.code = this.text.toString();
      } else if (this.language != null) {
        this.language.title = this.text.toString();
      } else if (this.content != null) {
        this.content.label = this.text.toString();
      }

      return;
    }

    if (localName.equalsIgnoreCase("GLOBALID")) {
      if (this.row != null) {
        this.row.globalId = this.text.toString();
      } else if (this.section != null) {
        this.section.globalId = this.text.toString();
      } else if (this.group != null) {
        this.group.subtitle = this.text.toString();
      }

      return;
    }

    if (localName.equalsIgnoreCase("TAG")) {
      if (this.row != null) {
        this.row.tag = this.text.toString();
      } else if (this.section != null) {
        this.section.tag = this.text.toString();
      } else if (this.group != null) {
        this.group.timeText = this.text.toString();
      }

      return;
    }

    // Each later block needs its level's node. A null node ends the method, so a tag whose level
    // is not open is ignored.
    if (language == null) return;

    if (localName.equalsIgnoreCase("CODE")) {
      language.id = this.text.toString();
    } else if (localName.equalsIgnoreCase("LANGUAGE")) {
      // unset values are inherited from the enclosing element
      if (StringUtils.isEmpty(language.title)) {
        language.title = content.label;
      }
      content.entries.add(language);
      language = null;
    }

    if (group == null) return;

    if (localName.equalsIgnoreCase("NAME")) {
      group.dateText = this.text.toString();
    } else if(localName.equalsIgnoreCase("LAYOUT")) {
      // parseInt accepts only an optional sign and decimal digits, so text with surrounding spaces
      // also counts as non-numeric.
      try {
        group.order = Integer.parseInt(this.text.toString());
      } catch (Exception e) {
        // a non-numeric layout leaves the field unchanged
      }
    } else if(localName.equalsIgnoreCase("GROUP")) {
      // The Stage takes code from the Day's title and timeText from the Day's subtitle when its
      // own are empty, then joins the Day's stages.
      if (StringUtils.isEmpty(group.code)) {
        group.code = language.title;
      }
      if (StringUtils.isEmpty(group.timeText)) {
        group.timeText = language.subtitle;
      }
      language.stages.add(group);
      group = null;
    }

    if (section == null) return;

    if (localName.equalsIgnoreCase("HEADER")) {
      section.header = this.text.toString();
    } else if (localName.equalsIgnoreCase("SECTION")) {
      if (StringUtils.isEmpty(section.code)) {
        section.code = group.code;
      }
      if (StringUtils.isEmpty(section.tag)) {
        section.tag = group.timeText;
      }
      group.sessions.add(section);
      section = null;
    }

    if (row == null) return;

    if (localName.equalsIgnoreCase("TITLE")) {
      row.title = this.text.toString();
    } else if (localName.equalsIgnoreCase("DETAILS")) {
      row.details = this.text.toString();
    } else if (localName.equalsIgnoreCase("DISTANCE")) {
      row.distance = this.text.toString();
    } else if (localName.equalsIgnoreCase("LOCATION")) {
      row.location = this.text.toString();
    } else if (localName.equalsIgnoreCase("ENCODING")) {
      row.encoding = this.text.toString();
    } else if (localName.equalsIgnoreCase("EXTRA")) {
      row.extra = this.text.toString();
    } else if (localName.equalsIgnoreCase("TYPE")) {
      row.type = this.text.toString();
    } else if (localName.equalsIgnoreCase("TAG")) {
      row.tag = this.text.toString();
    } else if (localName.equalsIgnoreCase("USER")) {
      row.user = this.text.toString();
    } else if (localName.equalsIgnoreCase("URL")) {
      row.url = this.text.toString();
    } else if (localName.equalsIgnoreCase("THUMB")) {
      row.thumb = this.text.toString();
    } else if (localName.equalsIgnoreCase("IMAGE")) {
      row.image = this.text.toString();
    } else if (localName.equalsIgnoreCase("BLOCKED")) {
      row.blocked = this.text.toString();
    } else if (localName.equalsIgnoreCase("DATE")) {
      // The pattern carries no offset, so the timestamp is read as wall-clock time in the zone
      // TimeUtils.getTimeZone() returns.
      DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      try {
        format.setTimeZone(TimeUtils.getTimeZone());
        row.date = format.parse(this.text.toString());
      } catch (ParseException e) {
        // an unparsable date leaves the field unchanged
      }
    } else if (localName.equalsIgnoreCase("ENDDATE")) {
      DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      try {
        format.setTimeZone(TimeUtils.getTimeZone());
        row.endDate = format.parse(this.text.toString());
      } catch (ParseException e) {
        // an unparsable date leaves the field unchanged
      }
    } else if (localName.equalsIgnoreCase("ROW")) {
      // A closing ROW fills an empty code and tag from the Section, which inherited its own from
      // the Stage, then appends the Item to the Section's rows.
      if (StringUtils.isEmpty(row.code)) {
        row.code = section.code;
      }
      if (StringUtils.isEmpty(row.tag)) {
        row.tag = section.tag;
      }
      section.rows.add(row);
      row = null;
    }
  }

  /**
   * Every start tag, container or leaf, replaces the buffer, so a parent's text gathered before
   * its first child is discarded.
   */
  public void startElement(String namespaceUri, String localName,
      String qName, Attributes attributes) {
    this.collecting = true;
    this.text = new StringBuffer();

    if (localName.equalsIgnoreCase("CONTENT")) {
      content = new Schedule();
    } else if (localName.equalsIgnoreCase("LANGUAGE")) {
      language = new Day();
    } else if (localName.equalsIgnoreCase("GROUP")) {
      group = new Stage();
    } else if (localName.equalsIgnoreCase("SECTION")) {
      section = new Section();
    } else if (localName.equalsIgnoreCase("ROW")) {
      row = new Item();
    }
  }

}
