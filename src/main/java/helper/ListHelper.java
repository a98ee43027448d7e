/*
 * One static lookup that counts from the end of a list.
 */
package helper;

import java.util.List;

/**
 * List helper.
 */
public final class ListHelper {

    private ListHelper() {
    }

    /** The n-th element from the end: 1 gives the last. */
    public static Object fromEnd(List<?> list, int n) {
        // An n of 0, or one above the size, throws IndexOutOfBoundsException.
        return list.get(list.size() - n);
    }
}
