package com.cydatro.hmi;

import java.util.Date;

/**
 * Data buffer filled with the received message.
 * <p>
 * This buffer can be used for reading.
 */
public interface IDataBuffer extends IBasicDataBuffer {
	// +----------------------------------------------------
	// | UNSIGNED
	// +

	/**
	 * Reads and moves the <code>offset</code>.
	 * 
	 * @return an unsigned integer value coded with four bytes contained into a
	 *         <code>long</code>.
	 */
	long getUnsignedInt();

	/**
	 * Reads and moves the <code>offset</code>.
	 * 
	 * @param length
	 *            the length of the character array to get.
	 * @return a character array.
	 */
	char[] getChars(final int length);

	/**
	 * Reads and moves the <code>offset</code>.
	 * 
	 * @return an unsigned short value coded with two bytes contained into an
	 *         <code>integer</code>.
	 */
	int getUnsignedShort();

	/**
	 * Reads and moves the <code>offset</code>.
	 * 
	 * @return a date.
	 */
	Date getIso8601DateTime();

	/**
	 * Get the array backing this buffer (optional operation). See more details in
	 * the corresponding java.nio.Buffer method. This method is here to be able to
	 * access all data from the buffer for hashing for instance. However this method
	 * won't return the final buffer but the buffer without rewriting done. You have
	 * to calculate the position. See {@link IDataBuffer#position()} to see what
	 * kind of data you will get.
	 * 
	 * @return the backing array.
	 */
	byte[] array();

	/**
	 * Set the position into the buffer. If flip is done the same buffer is used for
	 * read and for write. In this case the flip will change the orginal length.
	 * After doing that we cannot know anymore the original length of the buffer. If
	 * you do serialisation on this buffer you have to set the position again to do a correct rewriting.
	 */
	void position(int newPosition);

	/**
	 * Current position in this buffer. If flip is done the same buffer is used for
	 * read and for write. In this case the flip will change the orginal length.
	 * After doing that we cannot know anymore the original length of the buffer. If
	 * you do serialisation on this buffer you have to set the position again to do a correct rewriting.
	 */
	int position();

	/**
	 * Capacity of this buffer
	 */
	int capacity();

	/**
	 * Reading limit of this buffer.
	 */
	int limit();

	/**
	 * Guess the original length of the read buffer.
	 */
	int getOriginalLength();

	/**
	 * Get the original position of this buffer. One of the value where do
	 * beginning hte writing
	 */
	int getOriginalPosition();

	/**
	 * @return The protocol used to write this buffer
	 */
	IMessageProtocolVersion getWriteProtocol();
}
