/*
 * Holds parsed table data; parseValue reads one entry as an int and returns 1000 when the text, or
 * a null entry, is not a number.
 */
package app.feed;

public final class ParsedValues {
	public String[] labels;
	public String[] values;
	public int rowCount;
	public int columnCount;
	public int flags;
	public int minValue;
	public int maxValue;
	public int defaultValue;

	public int parseValue(int index) {
		try {
			return Integer.parseInt(values[index]);
		} catch (final NumberFormatException e) {
			System.out.println("Could not parse " + e);
			return 1000;
		}
	}
}
