package com.cydatro.util;

import java.time.OffsetDateTime;
import java.util.Date;

/**
 * Converts dates to and from ISO 8601 date-time text.
 */
public final class Iso8601Date {

    /**
     * Parses an ISO 8601 date-time with its offset, such as <code>2024-03-01T10:15:30.250+01:00</code>
     * or <code>2024-03-01T09:15:30.250Z</code>.
     *
     * @param text the text to parse, may be null
     * @return the date, or null for a null text
     * @throws java.time.format.DateTimeParseException if the text is not such a date-time
     */
    public static Date parse(final String text) {
        // The offset is required: a text without one, or with only a date, throws
        // DateTimeParseException.
        return text == null ? null : Date.from(OffsetDateTime.parse(text).toInstant());
    }

    /**
     * Formats a date as an ISO 8601 date-time in UTC, to the millisecond.
     *
     * @param date the date to format, may be null
     * @return the text, or null for a null date
     */
    public static String formatDateTime(final Date date) {
        // Instant.toString drops a zero fraction: a date on a whole second prints no milliseconds,
        // and any other date prints three digits.
        return date == null ? null : date.toInstant().toString();
    }

    private Iso8601Date() {
    }
}
