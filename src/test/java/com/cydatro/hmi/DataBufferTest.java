/*
 * Writes every kind of value into a DataBuffer and reads them back through a second buffer over
 * the same array. It also checks growth: writes extend the buffer up to the maximum given as the
 * first constructor argument. Writes at an index grow it without moving the position, and a fixed
 * limit stops growth. A boolean byte other than 0 or 1 is refused.
 */
package com.cydatro.hmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.nio.BufferOverflowException;
import java.nio.charset.MalformedInputException;
import java.util.Date;

import org.junit.Test;

/**
 * Marshalling round trips, growth and limits of the data buffer.
 */
public class DataBufferTest {

    @Test
    public void everyValueSurvivesTheRoundTrip() throws Exception {
        // Short.MAX_VALUE gives 32767 chars, the largest count a signed 16-bit value holds.
        final String longText = new String(new char[Short.MAX_VALUE]).replace('\0', 'x');
        final Date date = new Date(1700000000123L);
        // Allows up to 1 << 20 = 1048576 bytes from a start of 16, so the long text forces
        // repeated growth.
        final DataBuffer out = new DataBuffer(1 << 20, 16, 16);
        out.putString(null);
        out.putString("short é");
        out.putString(longText);
        // 2^32 - 1 and, next, 2^16 - 1: the top values of the two unsigned ranges.
        out.putUnsignedInt(4294967295L);
        out.putUnsignedShort(65535);
        out.putDecimal(new BigDecimal("-12345.678"));
        out.putDecimal(null);
        out.putDate(date);
        out.putDate(null);
        out.putIso8601DateTime(date);
        out.putIso8601DateTime(null);
        out.putBoolean(true);
        out.putBoolean(false);
        out.putChars(new char[] { 'a', '\u20ac' });
        out.putLong(Long.MIN_VALUE);
        // Offset 1 and length 2 write only the bytes 8 and 7.
        out.putBytes(new byte[] { 9, 8, 7 }, 1, 2);

        // Wraps only the written bytes, from 0 up to the write position; remaining() of 0 at the
        // end shows the reads consumed exactly what was written.
        final DataBuffer in = new DataBuffer(out.array(), 0, out.position());
        assertNull(in.getString());
        assertEquals("short é", in.getString());
        assertEquals(longText, in.getString());
        assertEquals(4294967295L, in.getUnsignedInt());
        assertEquals(65535, in.getUnsignedShort());
        assertEquals(new BigDecimal("-12345.678"), in.getDecimal());
        assertNull(in.getDecimal());
        assertEquals(date, in.getDate());
        assertNull(in.getDate());
        assertEquals(date, in.getIso8601DateTime());
        assertNull(in.getIso8601DateTime());
        assertEquals(true, in.getBoolean());
        assertEquals(false, in.getBoolean());
        assertArrayEquals(new char[] { 'a', '\u20ac' }, in.getChars(2));
        assertEquals(Long.MIN_VALUE, in.getLong());
        assertArrayEquals(new byte[] { 8, 7 }, in.getBytes(2));
        assertEquals(0, in.remaining());
    }

    @Test
    public void growsUpToItsMaximumCapacityAndNoFurther() {
        final DataBuffer buffer = new DataBuffer(64, 8, 8);
        for (int i = 0; i < 16; i++) {
            // 16 ints of 4 bytes fill exactly the 64-byte maximum.
            buffer.putInt(i);
        }
        assertEquals(64, buffer.capacity());
        try {
            buffer.putByte((byte) 1);
            fail("wrote past the maximum capacity");
        } catch (final BufferOverflowException expected) {
            // 64 bytes at most
        }
        // 65 is past the maximum of 64, so expand refuses.
        assertFalse(new DataBuffer(64, 8, 8).expand(65));
    }

    @Test
    public void writesAtAnIndexPastTheCapacityGrowTheBuffer() {
        final DataBuffer buffer = new DataBuffer(64, 8, 8);
        // Index 8 lies just past the initial 8 bytes; the int covers 9 to 12 and the short 13 to
        // 14, and none of these writes moves the position.
        buffer.putByte((byte) 7, 8);
        buffer.putInt(9, 123456);
        buffer.putShort(13, (short) -2);
        assertEquals(7, buffer.array()[8]);
        assertEquals(123456, buffer.getNestedBuffer().getInt(9));
        assertEquals(-2, buffer.getNestedBuffer().getShort(13));
        assertEquals(0, buffer.position());
    }

    @Test
    public void fixedLimitDoesNotGrow() {
        final DataBuffer buffer = new DataBuffer(64, 8, 8);
        // After limit(4) the int fills the buffer; the next byte overflows although the maximum is
        // 64, and the capacity stays at its initial 8.
        buffer.limit(4);
        buffer.putInt(1);
        try {
            buffer.putByte((byte) 1);
            fail("wrote past a fixed limit");
        } catch (final BufferOverflowException expected) {
            assertEquals(8, buffer.capacity());
        }
    }

    @Test(expected = MalformedInputException.class)
    public void booleanOtherThan0Or1IsRefused() throws Exception {
        new DataBuffer(new byte[] { 2 }).getBoolean();
    }
}
