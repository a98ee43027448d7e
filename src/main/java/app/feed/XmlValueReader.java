/*
 * Collects the character data of the current XML element during SAX parsing and converts it into
 * booleans, numbers, durations, dates and map coordinates. startElement turns capturing on and
 * starts a fresh buffer. characters appends to that buffer and turns each backslash followed by n
 * into a newline. The helpers read the buffer through getText, so they work only after at least
 * one startElement.
 */
package app.feed;

import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that keeps the text of the most recently started element; the conversion helpers all
 * read that text through getText().
 */
public class XmlValueReader extends DefaultHandler {

	/**
	 * Nothing here clears it, so text after an end tag is added to the same buffer until the next
	 * start tag.
	 */
	public Boolean capturing = false;
	public String value;
	/**
	 * Null until the first startElement, so getText and every helper throw before then.
	 */
	public StringBuffer text = null;

	/**
	 * Matches Yes, True, On or 1 ignoring case; whitespace is not trimmed, so " yes" gives false.
	 */
	public final boolean isTruthy()
	{
		final String value = this.getText();
		
		if (value.equalsIgnoreCase("Yes"))
			return true;

		if (value.equalsIgnoreCase("True"))
			return true;

		if (value.equalsIgnoreCase("On"))
			return true;

		if (value.equalsIgnoreCase("1"))
			return true;

		return false;
	}
	
	/**
	 * Cuts the text to 19 characters, then picks a day-first pattern by length. Over 16 characters
	 * includes seconds, 11 to 16 includes minutes, and shorter is date only. Any slash selects
	 * slash separators, so a 16-character value with slashes uses dd/MM/yyyy HH:mm. Text that does
	 * not parse returns null.
	 */
	public final Date parseDateDmy(final TimeZone timezone)
	{
		Date time = null;
		final String value = this.getText();
		
		final String trimmed = (value.length() > 19) ? value.substring(0, 19) : value;
		
		DateFormat formatter;
		
		if (trimmed.length() > 16)
		{
			if (trimmed.contains("/"))
			{
				formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			}
			else
			{
				formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			}
		}
		else
		{
			if (trimmed.length() > 10)
			{
				if (trimmed.contains("/"))
				{
					formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				}
				else
				{
					formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
				}
			}
			else
			{
				if (trimmed.contains("/"))
				{
					formatter = new SimpleDateFormat("dd/MM/yyyy");
				}
				else
				{
					formatter = new SimpleDateFormat("dd-MM-yyyy");
				}
			}
		}
		
		try
		{
			formatter.setTimeZone(timezone);
			time = formatter.parse(trimmed);
		}
		catch (ParseException e) { }
		
		return time;
	}

	/**
	 * Text that does not parse gives 0.0 after the stack trace is printed.
	 */
	public final double toDouble()
	{
		double value = 0.0;
		
		try
		{
			value = Double.parseDouble(this.getText());
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		
		return value;
	}
	
	@Override
	public final void characters(final char[] buffer, final int start, final int length)
	{
		if (capturing)
		{
			// the last character kept is read again, in case a chunk ended between the backslash
			// and the n
			int from = Math.max(0, this.text.length() - 1);
			String tmp = this.text.append(buffer, start, length).substring(from);

			// turn escaped newlines into real ones
			tmp = tmp.replace("\\n", "\n");

			// Only the tail from the kept character onward is rewritten, so earlier text is not
			// scanned again.
			this.text.replace(from, this.text.length(), tmp);
		}
	}
	
	/**
	 * Text that does not parse, including an empty string, gives 0.
	 */
	public final int toInt()
	{
		int value = 0;
		
		try
		{
			value = Integer.parseInt(this.getText());
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		
		return value;
	}

	/**
	 * Needs exactly one comma and returns null otherwise; a non-numeric part throws
	 * NumberFormatException from Double.parseDouble.
	 */
	public final LatLng toLatLng()
	{
		final String string = this.getText();
		final String[] split = string.split(",");
		
		if (split.length == 2)
		{
			final double latitude = Double.parseDouble(split[0]);
			final double longitude = Double.parseDouble(split[1]);
			
			return new LatLng(latitude, longitude);
		}

		return null;
	}

	public final String getText()
	{
		return this.text.toString();
	}
	
	/**
	 * Reads colon-separated parts from the right, multiplying the weight by 60 at each step, so
	 * "1:02:05" gives 5 + 2 * 60 + 1 * 3600 = 3725. A part that fails to parse stops the scan and
	 * keeps the sum of the parts to its right.
	 */
	public final int toSeconds()
	{
		int duration = 0;
		int factor = 1;
		
		final String[] components = this.getText().split(":");
		
		int index = components.length;
		
		while (index > 0)
		{
			try
			{
				duration += factor * Integer.parseInt(components[index - 1]);
				factor   *= 60;
			}
			catch (final Exception e)
			{
				e.printStackTrace();
				break;
			}
			
			index -= 1;
		}
		
		return duration;
	}
	
	/**
	 * Uses the same length and separator rules as parseDateDmy, with year-first patterns.
	 */
	public final Date parseDateYmd(final TimeZone timezone)
	{
		Date time = null;
		final String value = this.getText();
		
		final String trimmed = (value.length() > 19) ? value.substring(0, 19) : value;
		
		DateFormat formatter;
		
		if (trimmed.length() > 16)
		{
			if (trimmed.contains("/"))
			{
				formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			}
			else
			{
				formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			}
		}
		else
		{
			if (trimmed.length() > 10)
			{
				if (trimmed.contains("/"))
				{
					formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				}
				else
				{
					formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				}
			}
			else
			{
				if (trimmed.contains("/"))
				{
					formatter = new SimpleDateFormat("yyyy/MM/dd");
				}
				else
				{
					formatter = new SimpleDateFormat("yyyy-MM-dd");
				}
			}
		}

		try
		{
			formatter.setTimeZone(timezone);
			time = formatter.parse(trimmed);
		}
		catch (ParseException e) { }
		
		return time;
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
	{
		capturing = true;

		// Each start tag replaces the buffer, so getText() holds only text seen since the latest
		// start element, and a child's start tag discards the parent's text gathered so far.
		text = new StringBuffer();
	}

}
