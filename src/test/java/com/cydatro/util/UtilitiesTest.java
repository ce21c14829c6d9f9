/*
 * Checks size parsing, where k multiplies by 1024 and a bare number is bytes, that a unit without
 * a number is refused, and that an offset date parses to its UTC instant.
 */
package com.cydatro.util;

import static org.junit.Assert.assertEquals;

import java.time.Instant;
import java.util.Date;

import org.junit.Test;

/**
 * Sizes with units, and ISO 8601 dates with an offset.
 */
public class UtilitiesTest {

    @Test
    public void sizeUnitsArePowersOf1024() {
        assertEquals(65536L, Utilities.convertStringToBytes("64k"));
        assertEquals(100L, Utilities.convertStringToBytes("100"));
    }

    @Test(expected = NumberFormatException.class)
    public void sizeWithoutNumberIsRefused() {
        Utilities.convertStringToBytes("k");
    }

    @Test
    public void dateWithOffsetIsReadAsTheSameInstant() {
        // 10:15 at +01:00 is 09:15 UTC.
        assertEquals(Date.from(Instant.parse("2024-03-01T09:15:30.250Z")), Iso8601Date.parse("2024-03-01T10:15:30.250+01:00"));
    }
}
