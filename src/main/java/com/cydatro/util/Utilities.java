package com.cydatro.util;

import java.util.List;

/**
 * String, list and size helpers.
 */
public final class Utilities {

    /**
     * Tells whether a string is null, empty or made only of spaces.
     *
     * @param value the string to test
     * @return <code>true</code> if the string holds nothing but spaces
     */
    public static boolean isEmpty(final String value) {
        // trim removes every character up to U+0020, so tabs and line breaks count as spaces too.
        return value == null || value.trim().isEmpty();
    }

    /**
     * Tells whether a list is null or empty.
     *
     * @param list the list to test
     * @return <code>true</code> if the list holds no element
     */
    public static boolean isEmpty(final List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Converts a size such as <code>"64k"</code> into bytes. The unit, k, m or g in either case, is
     * a power of 1024; a size without unit is in bytes.
     *
     * @param size the size to convert
     * @return the number of bytes
     * @throws NumberFormatException if the size is not a number followed by an optional unit
     */
    public static long convertStringToBytes(final String size) {
        final String value = size.trim().toLowerCase();
        // k, m and g sit at indexes 0, 1 and 2, which give shifts of 10, 20 and 30 bits.
        final int unit = value.isEmpty() ? -1 : "kmg".indexOf(value.charAt(value.length() - 1));
        if (unit < 0) {
            return Long.parseLong(value);
        }
        // Example: "64k" gives 64 << 10 = 65536, and "2 M" gives 2 << 20 = 2097152. An empty size
        // or a unit alone throws NumberFormatException.
        return Long.parseLong(value.substring(0, value.length() - 1).trim()) << (10 * (unit + 1));
    }

    /**
     * Joins the parts into one string, with no separator.
     *
     * @param parts the parts to join
     * @return the joined string
     */
    public static String toString(final String[] parts) {
        final StringBuilder builder = new StringBuilder();
        for (final String part : parts) {
            // A null part is appended as the text "null".
            builder.append(part);
        }
        return builder.toString();
    }

    private Utilities() {
    }
}
