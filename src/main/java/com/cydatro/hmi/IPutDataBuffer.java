package com.cydatro.hmi;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Data buffer filled with the bytes to be sent.
 * <p>
 * The use of this class is reserved to buffers used for writing.
 * 
 */
public interface IPutDataBuffer {
	// +----------------------------------------------------
	// | PUT
	// +

	/**
	 * Inserts the byte to the end and moves the <code>offset</code>.
	 * 
	 * @param b
	 */
	void putByte(byte b);

	/**
	 * Inserts the byte to the specified location.
	 * 
	 * @param b
	 * @param i
	 */
	void putByte(byte b, int i);

	/**
	 * Inserts the boolean value to the end as a single byte and moves the
	 * <code>offset</code>.
	 * 
	 * @param b
	 */
	void putBoolean(boolean b);

	/**
	 * Inserts the 4-byte integer value to the end and moves the <code>offset</code>
	 * by 4-bytes.
	 * 
	 * @param value
	 */
	void putInt(final int value);

	/**
	 * Inserts the 8-byte long value to the end and moves the <code>offset</code> by
	 * 8-bytes.
	 * 
	 * @param value
	 */
	void putLong(final long value);

	/**
	 * Appends bytes to the end of the buffer.
	 * 
	 * @param bytes
	 */
	void putBytes(final byte bytes[]);

	/**
	 * Searches into the bytes array for length bytes starting by the offset and
	 * copies them to the buffer.
	 * 
	 * @param bytes
	 *            Array to get the bytes
	 * @param offset
	 *            Beginning offset
	 * @param length
	 *            Amount of bytes to copy
	 */
	void putBytes(byte bytes[], int offset, int length);

	/**
	 * Inserts the 2-byte short value to the end and moves the <code>offset</code>
	 * by 2-bytes.
	 * 
	 * @param s
	 */
	void putShort(short s);

	/**
	 * Inserts the string value to the end and moves the <code>offset</code>
	 * according to the number of bytes for the string.
	 * 
	 * @param s
	 */
	void putString(String s);

	/**
	 * Inserts the date value to the end and moves the <code>offset</code>.
	 * 
	 * @param date
	 */
	void putDate(Date date);

	/**
	 * Inserts the big decimal value to the end and moves the <code>offset</code>.
	 * 
	 * @param b
	 */
	void putDecimal(BigDecimal b);

	/**
	 * Current position in this buffer.
	 */
	int position();
}
