/*
 * Stateless static helpers for empty checks, number parsing, building analytics keys and display
 * labels. Most treat null as empty, but fileName and formatLabel do not: the first throws on null,
 * and the second writes "null" into the label.
 */
package util;

import java.util.Locale;

/**
 * Text helpers shared by the screens, parsers and analytics.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** True for null or text of whitespace only. */
    public static boolean isBlank(String s) {
        // trim removes only characters up to U+0020, so text made of non-breaking spaces counts as
        // not blank.
        return s == null || s.trim().length() == 0;
    }

    /** True for non-empty text. */
    public static boolean hasText(String s) {
        // Whitespace-only text counts as having text here, unlike with isBlank.
        return !isEmpty(s);
    }

    /** The number in the text, 0 for null or text that is not a number. */
    public static int toInt(String s) {
        try {
            // trim lets " 42 " parse. Null throws inside the try and gives 0, as do values beyond
            // int range.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Key for analytics and page ids from a URL or id: scheme and "www." dropped, every run of
     * other characters than letters and digits made one "_", lower case, at most 100 characters.
     * "https://www.Example.com/a-b?x=1" gives "example_com_a_b_x_1".
     */
    public static String sanitize(String s) {
        if (s == null) {
            return "";
        }
        String key = s.trim().replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "").replaceFirst("^(?i)www\\.", "");
        // The run collapse leaves at most one "_" at each end, so removing one from each side is
        // enough. For example, "/a//b/" becomes "_a_b_" and then "a_b".
        key = key.replaceAll("[^a-zA-Z0-9]+", "_").replaceAll("^_|_$", "").toLowerCase(Locale.ROOT);
        // The cut can leave a trailing "_" when the 100th character falls on one.
        return key.length() > 100 ? key.substring(0, 100) : key;
    }

    /** Throws NullPointerException with the message when the value is null. */
    public static void requireNotNull(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }

    /** The value, or the fallback when the value is null or "". */
    public static String defaultIfEmpty(String value, String fallback) {
        return isEmpty(value) ? fallback : value;
    }

    /** Last segment of a path or URL: "/media/clip.mp4" gives "clip.mp4". */
    public static String fileName(String path) {
        // Without a slash, lastIndexOf gives -1 and the whole text comes back. A path ending in
        // "/" gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Analytics label of an item: "title (source)". */
    public static String formatLabel(String title, String source) {
        return title + " (" + source + ")";
    }

    /** Author label of a post: the account title, or the user name when there is no title. */
    public static String displayName(String user, String title) {
        return isEmpty(title) ? user : title;
    }
}
