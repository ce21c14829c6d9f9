package com.cydatro.hmi;

import com.cydatro.util.Iso8601Date;
import com.cydatro.util.Utilities;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;
import java.nio.charset.MalformedInputException;
import java.util.Date;

/**
 * This class defines a buffer with the same functionality as Java.nio package.
 *
 * The unique difference with the java.nio package is about the buffer
 * possibility to expand itself to accept new data.
 *
 */
public final class DataBuffer implements
        IDataBuffer,
        IPutDataBuffer {

    /**
     * Protocol of the current marshaller of this buffer. Is <code>null</code>
     * for an incoming message (read message).
     */
    private IMessageProtocolVersion protocol;

    /** Maximum unsigned integer value. */
    protected final static long MAX_UNSIGNED_INT = 4294967295L;

    /** Minimum unsigned integer value. */
    protected final static long MIN_UNSIGNED_INT = 0L;

    /** Maximum unsigned short value. */
    protected final static int MAX_UNSIGNED_SHORT = 65535;

    /** Minimum unsigned short value. */
    protected final static int MIN_UNSIGNED_SHORT = 0;

    /** Value used to represent a <code>null</code> BigDecimal object. */
    protected final static int BIGDECIMAL_NULL_VALUE = -1;

    /** Nested buffer. */
    private ByteBuffer buf;

    /** When the number of bytes is unset, this buffer is expanded by this size. */
    private final int capacityIncrement;

    /** The maximum capacity where this buffer is able to be expanded. */
    private final int maxCapacity;

    /**
     * Creates a new instance of DataBuffer whose capacity could be expanded.
     *
     * @param maxCapacity
     *            The maximum capacity of this buffer, in bytes. Must be
     *            greater or equal to <code>initialCapacity</code>. The
     *            capacity cannot be greater than this value.
     * @param initialCapacity
     *            The initial capacity of the buffer associated to this Byte
     *            Buffer.
     * @param capacityIncrement
     *            The size of the added part, in bytes. Can be 0 to not extend
     *            its initial capacity.
     *
     * @throws IllegalArgumentException
     *             When <code>maxCapacity&lt;initialCapacity</code> or
     *             <code>capacityIncrement &lt;0</code> or
     *             <code>initialCapacity &lt;0</code>.
     */
    public DataBuffer(final int maxCapacity,
            final int initialCapacity,
            final int capacityIncrement) {
        super();
        // Checked before allocation, so a bad argument fails without allocating a buffer.
        if (maxCapacity < initialCapacity) { throw new IllegalArgumentException(
                "maxCapacity must be greater than initialCapacity"); }
        if (initialCapacity < 0) { throw new IllegalArgumentException(
                "initialCapacity must be positive or zero"); }
        if (capacityIncrement < 0) { throw new IllegalArgumentException(
                "capacityIncrement must be positive or zero"); }
        this.maxCapacity = maxCapacity;
        this.capacityIncrement = capacityIncrement;
        this.buf = ByteBuffer.allocate(initialCapacity);
    }

    /**
     * Creates a new instance of DataBuffer by using an existing byte array.
     *
     * @param array
     *            The array to use as basis of this buffer. It must not be null.
     */
    public DataBuffer(final byte[] array) {
        this(array, 0, array == null ? 0 : array.length);
    }

    /**
     * Creates a new instance of DataBuffer by using an existing byte array at
     * the defined offset.
     *
     * @param array
     *            The array to use as basis of this buffer. It must not be null.
     * @param offset
     *            The offset value in the array.
     * @param length
     *            The length value in the array.
     */
    public DataBuffer(final byte[] array,
            final int offset,
            final int length) {
        super();
        if (array == null) {
            throw new IllegalArgumentException("Array must not be null.");
        }
        // The array is wrapped, not copied, so writes show in the caller's array until a growth
        // step swaps in a new one. maxCapacity equals the array length and the increment is 0, so
        // this buffer never grows.
        this.buf = ByteBuffer.wrap(array, offset, length);
        this.maxCapacity = this.buf.capacity();
        this.capacityIncrement = 0;
        this.originalPosition = offset;
        this.originalLength = length;
    }

    /**
     * This method reads one byte at the current position of the buffer.<br>
     * The position is incremented by the size of a byte.
     *
     * @return The byte at the current position before incrementing it by the
     *         size of a byte.
     */
    @Override
    public byte getByte() {
        return this.buf.get();
    }

    /**
     * This method writes the data to the buffer.<br>
     * When the limit has reached the capacity of the buffer, then the buffer is
     * increased of <code>capacityIncrement</code>. When the initial capacity of
     * the buffer is reached, then the buffer is extended of
     * <code>capacityIncrement</code> bytes.<br>
     * To allow the write, the limit must not be fixed.<br>
     * The position is incremented by the size of a byte.
     *
     * @param data
     *            The byte to write into the buffer.
     *
     * @throws BufferOverflowException
     *             if position exceeds the limit after the byte has been
     *             written.
     */
    @Override
    public void putByte(final byte data) {
        try {
            this.buf.put(data);
        } catch (final BufferOverflowException e) {
            // Growth is tried only after the write fails, so the usual case costs no extra check.
            // If growth is not possible the same buffer comes back and the retry throws
            // BufferOverflowException.
            final ByteBuffer _buf = this.getBufferToPut(1);
            _buf.put(data);
        }
    }

    /**
     * This method writes directly the data at the specified index into the
     * buffer.<br>
     * It is an extension of the <code>java.nio.ByteBuffer</code> class.<br>
     * When the limit has reached the capacity of the buffer, then the buffer is
     * increased of <code>capacityIncrement</code> bytes. When the initial
     * capacity of the buffer is reached, then the buffer is extended of
     * <code>capacityIncrement</code> bytes.<br>
     * To allow the write, the limit must not be fixed.<br>
     * The position is not changed.
     *
     * @param data
     *            The data to write into the buffer.
     * @param index
     *            The specified index.
     *
     * @throws BufferOverflowException
     *             if the specified index is larger than the capacity.
     */
    @Override
    public void putByte(final byte data,
            final int index) {
        try {
            this.buf.put(index, data);
        } catch (final IndexOutOfBoundsException ignored) {
            // getBufferToPut takes a size from the position, so the size is counted from there up
            // to the byte after the index. Example: position 2 and index 12 gives 11.
            final int missingByteCount = index + 1 - this.buf.position();
            final ByteBuffer _buf = this.getBufferToPut(missingByteCount);
            _buf.put(index, data);
        }
    }

    /**
     * This method reads a boolean value at the current position.<br>
     * The position is incremented by the size of a byte.
     *
     * @return The boolean value read.
     *
     * @throws MalformedInputException
     *             if the read byte is neither 0 nor 1.
     */
    @Override
    public boolean getBoolean() throws MalformedInputException {
        final byte b = this.buf.get();
        if (b == 1) {
            return true;
        }
        if (b == 0) {
            return false;
        }
        // The position has already moved past the bad byte, so the reported index is one beyond
        // it.
        throw new MalformedInputException(this.buf.position());
    }

    /**
     * This method writes the boolean value to the buffer.<br>
     * When the limit has reached the capacity of the buffer, then the buffer is
     * increased of <code>capacityIncrement</code>. When the initial capacity of
     * the buffer is reached, then the buffer is extended of
     * <code>capacityIncrement</code> bytes.<br>
     * To allow the write, the limit must not be fixed. The position is
     * incremented by the size of a byte.
     *
     * @param data
     *            The boolean value.
     *
     * @throws BufferOverflowException
     *             if position exceeds the limit after the writing of the
     *             boolean value.
     */
    @Override
    public void putBoolean(final boolean data) {
        if (data) {
            this.putByte((byte) 1);
        } else {
            this.putByte((byte) 0);
        }
    }

    /**
     * This method reads one integer at the current position.<br>
     * The position is incremented by the size of an integer.
     *
     * @return The integer at the current position before incrementing it by
     *         the size of an integer.
     */
    @Override
    public int getInt() {
        return this.buf.getInt();
    }

    /**
     * This method writes the integer value to the buffer.<br>
     * When the limit has reached the capacity of the buffer, then the buffer is
     * increased of <code>capacityIncrement</code>. When the initial capacity of
     * the buffer is reached, then the buffer is extended of
     * <code>capacityIncrement</code> bytes.<br>
     * To allow the write, the limit must not be fixed.<br>
     * The position is incremented by the size of an int.
     *
     * @param data
     *            The integer value.
     *
     * @throws BufferOverflowException
     *             if position exceeds the limit after the integer has been
     *             written.
     */
    @Override
    public void putInt(final int data) {
        try {
            this.buf.putInt(data);
        } catch (final BufferOverflowException e) {
            final ByteBuffer _buf = this.getBufferToPut(4);
            _buf.putInt(data);
        }
    }

    /**
     * This method writes directly the data at the specified index into the
     * buffer.<br>
     * It is an extension of the <code>java.nio.ByteBuffer</code> class.<br>
     * When the limit has reached the capacity of the buffer, then the buffer is
     * increased of <code>capacityIncrement</code> bytes. When the initial
     * capacity of the buffer is reached, then the buffer is extended of
     * <code>capacityIncrement</code> bytes.<br>
     * To allow the write, the limit must not be fixed.<br>
     * The position is not changed.
     *
     * @param index
     *            The specified index, must not be negative or than the limit
     *            minus 4.
     * @param data
     *            The data to write into the buffer.
     *
     * @throws IndexOutOfBoundsException
     *             if the specified index is larger than the capacity.
     */
    public void putInt(final int index,
            final int data) {
        try {
            this.buf.putInt(index, data);
        } catch (final IndexOutOfBoundsException ignored) {
            // Counted from the position, as getBufferToPut expects.
            final int missingByteCount = index + 4 - this.buf.position();
            final ByteBuffer _buf = this.getBufferToPut(missingByteCount);
            _buf.putInt(index, data);
        }
    }

    /**
     * This method reads one long at the current position.<br>
     * The position is incremented by the size of a long.
     *
     * @return The long at the current position before incrementing it by the
     *         size of a long.
     */
    @Override
    public long getLong() {
        return this.buf.getLong();
    }

    /**
     * This method writes the long value to the buffer.<br>
     * When the limit has reached the capacity of the buffer, then the buffer is
     * increased of <code>capacityIncrement</code>. When the initial capacity of
     * the buffer is reached, then the buffer is extended of
     * <code>capacityIncrement</code> bytes.<br>
     * To allow the write, the limit must not be fixed.<br>
     * The position is incremented by the size of a long.
     *
     * @param data
     *            The long value.
     *
     * @throws BufferOverflowException
     *             if position exceeds the limit after the long value has been
     *             written.
     */
    @Override
    public void putLong(final long data) {
        try {
            this.buf.putLong(data);
        } catch (final BufferOverflowException e) {
            final ByteBuffer _buf = this.getBufferToPut(8);
            _buf.putLong(data);
        }
    }

    /**
     * This method reads an unsigned integer at the current position.<br>
     * The position is incremented by the size of an integer.
     *
     * @return The unsigned integer at the current position, as a long.
     */
    @Override
    public long getUnsignedInt() {
        // The mask widens the value without sign extension, so -1 reads as 4294967295.
        return 0xFFFFFFFFL & this.getInt();
    }

    /**
     * This method writes the unsigned integer to the buffer.<br>
     * When the limit has reached the capacity of the buffer, then the buffer is
     * increased of <code>capacityIncrement</code>. When the initial capacity of
     * the buffer is reached, then the buffer is extended of
     * <code>capacityIncrement</code> bytes.<br>
     * To allow the write, the limit must not be fixed. The position is
     * incremented by the size of an unsigned integer.
     *
     * @param data
     *            The long value. Must be positive and must be smaller than
     *            0xFFFFFFFF.
     *
     * @throws IllegalArgumentException
     *             if data is a negative value or is greater than 0xFFFFFFFF
     * @throws BufferOverflowException
     *             if position exceeds the limit after having written data.
     */
    public void putUnsignedInt(final long data) {
        // The cast keeps the low 32 bits. 4294967295 is written as -1 and getUnsignedInt reads it
        // back the same.
        if ((data < DataBuffer.MIN_UNSIGNED_INT) || (data > DataBuffer.MAX_UNSIGNED_INT)) { throw new IllegalArgumentException(
                "Unsigned integer out of range."); }
        this.putInt((int) data);
    }

    /**
     * This method reads an array at the current position and moves the position
     * ahead of data length.
     *
     * @param length
     *            The array length to read on the buffer.Must be positive. If
     *            zero is specified, an empty array is returned without error.
     *
     * @return The bytes read in the array.
     */
    @Override
    public byte[] getBytes(final int length) {
        if (length < 0) { throw new IllegalArgumentException("Array length cannot be a negative : " + length); }
        // Checked first so that a short buffer throws before a large array is allocated for a bad
        // length.
        if (length > this.buf.remaining()) { throw new BufferUnderflowException(); }
        final byte[] bytes = new byte[length];
        if (length != 0) {
            this.buf.get(bytes);
        }
        return bytes;
    }

    /**
     * This method puts an array in buffer. It takes the current position of the
     * buffer and increments it.<br>
     * When the limit has reached the capacity of the buffer, then the buffer is
     * increased of <code>capacityIncrement</code>. When the initial capacity of
     * the buffer is reached, then the buffer is extended of
     * <code>capacityIncrement</code> bytes.<br>
     * To allow the write, the limit must not be fixed. The position is
     * incremented by the array's length.
     *
     * @param array
     *            the bytes to put at the current position of the buffer.Note if
     *            the length of the array is length, then position is
     *            incremented length places.
     *
     * @throws IllegalArgumentException
     *             The specified array is <code>null</code>.
     * @throws BufferOverflowException
     *             if the number of remaining bytes is less than length.
     */
    @Override
    public void putBytes(final byte[] array) {
        if (array == null) { throw new IllegalArgumentException("Array must not be null."); }
        if (array.length != 0) {
            try {
                this.buf.put(array);
            } catch (final BufferOverflowException e) {
                final ByteBuffer _buf = this.getBufferToPut(array.length);
                _buf.put(array);
            }
        }
    }

    /**
     * This method puts an array in buffer. It takes the current position of the
     * buffer and increments it.<br>
     * When the limit has reached the capacity of the buffer, then the buffer is
     * increased of <code>capacityIncrement</code>. When the initial capacity of
     * the buffer is reached, then the buffer is extended of
     * <code>capacityIncrement</code> bytes.<br>
     * To allow the write, the limit must not be fixed.The position is
     * incremented by the array's length. Nothing is written when
     * <code>length&gt;a.length</code>.
     *
     * @param a
     *            the bytes to put in the array.
     * @param offset
     *            Offset of the array where is the beginning of the bytes to
     *            read.
     * @param length
     *            The length of the array.
     *
     * @throws IllegalArgumentException
     *             The specified array is <code>null</code>.
     * @throws BufferOverflowException
     *             if the number of remaining bytes is less than length.
     */
    @Override
    public void putBytes(final byte[] a,
            final int offset,
            final int length) {
        if (a == null) { throw new IllegalArgumentException("Array must not be null."); }
        // If length is greater than a.length, nothing is written and no error is raised. Offset is
        // not checked here.
        if ((a.length != 0) && (length <= a.length)) {
            try {
                this.buf.put(a, offset, length);
            } catch (final BufferOverflowException e) {
                final ByteBuffer _buf = this.getBufferToPut(length);
                _buf.put(a, offset, length);
            }
        }
    }

    /**
     * This method reads an array of chars of the specified length at the
     * current position and moves the position ahead of length*2.
     *
     * @param length
     *            The array length to read on the buffer.Must be positive. if
     *            zero is specified, an empty array is returned without error.
     * @return The chars read in the array.
     */
    @Override
    public char[] getChars(final int length) {
        if (length < 0) { throw new IllegalArgumentException("Array length cannot be negative : " + length); }
        // The multiply is done in long so that a length near Integer.MAX_VALUE cannot overflow and
        // pass the check.
        if ((long) length * 2 > this.buf.remaining()) { throw new BufferUnderflowException(); }
        final char[] chars = new char[length];
        if (length != 0) {
            for (int i = 0; i < length; i++) {
                chars[i] = this.buf.getChar();
            }
        }
        return chars;
    }

    /**
     * This method puts an array in buffer. It takes the current position of the
     * buffer and increments it.<br>
     * When the limit has reached the capacity of the buffer, then the buffer is
     * increased of <code>capacityIncrement</code>. When the initial capacity of
     * the buffer is reached, then the buffer is extended of
     * <code>capacityIncrement</code> bytes.<br>
     * To allow the write, the limit must not be fixed.<br>
     * The position is incremented by the twice array's length.
     *
     * @param a
     *            the chars to put at the current position of the buffer.Note if
     *            the length of the array is length, then position is
     *            incremented length places.
     *
     * @throws IllegalArgumentException
     *             The specified array is <code>null</code>.
     * @throws BufferOverflowException
     *             if the number of remaining bytes is less than length.
     */
    public void putChars(final char[] a) {
        if (a == null) { throw new IllegalArgumentException("Array must not be null."); }
        if (a.length != 0) {
            ByteBuffer _buf = this.buf;
            final int count = a.length;
            for (int i = 0; i < count; i++) {
                try {
                    _buf.putChar(a[i]);
                } catch (final BufferOverflowException e) {
                    // The size asked for covers the remaining characters. Example: 5 chars with
                    // the overflow at i=2 asks for 6 bytes, so the buffer grows once and not once
                    // per char.
                    _buf = this.getBufferToPut(2 * (a.length - i));
                    _buf.putChar(a[i]);
                }
            }
        }
    }

    /**
     * This method reads one short at the current position.<br>
     * The position is incremented by the size of a short.
     *
     * @return The short at the current position before incrementing it by the
     *         size of a short.
     */
    @Override
    public short getShort() {
        return this.buf.getShort();
    }

    /**
     * This method writes the short data to the buffer.<br>
     * When the limit has reached the capacity of the buffer, then the buffer is
     * increased of <code>capacityIncrement</code>. When the initial capacity of
     * the buffer is reached, then the buffer is extended of
     * <code>capacityIncrement</code> bytes.<br>
     * To allow the write, the limit must not be fixed.<br>
     * The position is incremented by the size of a short.
     *
     * @param data
     *            The short to write into the buffer.
     *
     * @throws BufferOverflowException
     *             if position exceeds the limit after the short as been
     *             written.
     */
    @Override
    public void putShort(final short data) {
        try {
            this.buf.putShort(data);
        } catch (final BufferOverflowException e) {
            final ByteBuffer _buf = this.getBufferToPut(2);
            _buf.putShort(data);
        }
    }

    /**
     * This method writes directly the data at the specified index into the
     * buffer.<br>
     * It is an extension of the <code>java.nio.ByteBuffer</code> class.<br>
     * To allow the write, the limit must not be fixed.<br>
     * The position is not changed.
     *
     * @param index
     *            The specified index. Must be positive and smaller than the
     *            limit minus 2.
     * @param data
     *            The short to write into the buffer.
     *
     * @throws BufferOverflowException
     *             if the specified index is larger than the capacity.
     */
    public void putShort(final int index,
            final short data) {
        try {
            this.buf.putShort(index, data);
        } catch (final IndexOutOfBoundsException ignored) {
            // This reserves 4 bytes past the index, although a short takes only 2, counted from the
            // position, as getBufferToPut expects.
            final int missingByteCount = index + 4 - this.buf.position();
            final ByteBuffer _buf = this.getBufferToPut(missingByteCount);
            _buf.putShort(index, data);
        }
    }

    /**
     * This method reads an unsigned short at the current position and moves the
     * position ahead of a word (16 bits).<br>
     * The position is incremented by the short's length.
     *
     * @return The short value unsigned.
     */
    @Override
    public int getUnsignedShort() {
        return 0xFFFF & this.getShort();
    }

    /**
     * This method writes the unsigned short value to the buffer.<br>
     * When the limit has reached the capacity of the buffer, then the buffer is
     * increased of <code>capacityIncrement</code>. When the initial capacity of
     * the buffer is reached, then the buffer is extended of
     * <code>capacityIncrement</code> bytes. The position is incremented by the
     * size of an unsigned short.
     *
     * @param data
     *            The unsigned short. Must not be negative or greater than
     *            0xFFFF.
     *
     * @throws IllegalArgumentException
     *             if the unsigned short value is negative or is greater than
     *             0xFFFF.
     * @throws BufferOverflowException
     *             if position exceeds the limit after the short has been
     *             written.
     */
    public void putUnsignedShort(final int data) {
        // The cast keeps the low 16 bits. 65535 is written as -1 and getUnsignedShort reads it
        // back the same.
        if ((data < DataBuffer.MIN_UNSIGNED_SHORT) || (data > DataBuffer.MAX_UNSIGNED_SHORT)) { throw new IllegalArgumentException(
                "Unsigned short is out of range."); }
        this.putShort((short) data);
    }

    /**
     * This method writes directly the data at the specified index into the
     * buffer.<br>
     * It is an extension of the <code>java.nio.ByteBuffer</code> class.<br>
     * To allow the write, the limit must not be fixed.<br>
     * The position is not changed.
     *
     * @param index
     *            The specified index. Must be positive and smaller than the
     *            limit minus 2.
     * @param data
     *            The unsigned short to write into the buffer.
     *
     * @throws BufferOverflowException
     *             if the specified index is larger than the capacity.
     */
    public void putUnsignedShort(final int index,
            final int data) {
        // No range check here, unlike the one-argument form. An out-of-range int is simply cut to
        // 16 bits.
        this.putShort(index, (short) data);
    }

    /**
     * This method deserializes a string.
     *
     * @return a String object
     */
    @Override
    public String getString() {
        // The tag byte is 0 for null, 1 for a 2-byte unsigned length and any other value for a
        // 4-byte length. It must match putString.
        final byte nullString = this.buf.get();
        if (nullString == 0) { return null; }

        int len = 0;
        if (nullString == 1) {
            len = this.getUnsignedShort();
        } else {
            len = this.getInt();
        }
        final char[] chars = this.getChars(len);
        return new String(chars);
    }

    /**
     * This method serializes a string.
     *
     * @param data
     *            string representation.
     */
    @Override
    public void putString(final String data) {
        if (data == null) {
            this.putByte((byte) 0);
        } else {
            final char[] chars = data.toCharArray();
            // Strings shorter than 32767 chars use the 2-byte length form. Longer ones use tag 2
            // and an int length. Each char takes 2 bytes.
            if (chars.length < Short.MAX_VALUE) {
                this.putByte((byte) 1);
                this.putUnsignedShort(chars.length);
                this.putChars(chars);
            } else {
                this.putByte((byte) 2);
                this.putInt(chars.length);
                this.putChars(chars);
            }
        }
    }

    /**
     * This method reads a date from this buffer at the current position and
     * increases by the size of a Date the current position.
     *
     * @return the date
     */
    @Override
    public Date getDate() {
        // Long.MIN_VALUE marks a null date, so a Date at exactly that instant reads back as null.
        final long time = this.buf.getLong();
        return time == Long.MIN_VALUE ? null : new Date(time);
    }

    /**
     * This method puts a date to the buffer.<br>
     * When the limit has reached the capacity of the buffer, then the buffer is
     * increased of <code>capacityIncrement</code>. When the initial capacity of
     * the buffer is reached, then the buffer is extended of
     * <code>capacityIncrement</code> bytes.<br>
     * To allow the write, the limit must not be fixed.The position is
     * incremented by the size of a date.<br>
     *
     * @param data
     *            The date to put in this buffer
     *
     * @throws BufferOverflowException
     *             if position exceeds the limit after the date has been
     *             written.
     */
    @Override
    public void putDate(final Date data) {
        try {
            this.buf.putLong(data == null ? Long.MIN_VALUE : data.getTime());
        } catch (final BufferOverflowException e) {
            final ByteBuffer _buf = this.getBufferToPut(8);
            _buf.putLong(data == null ? Long.MIN_VALUE : data.getTime());
        }
    }

    /**
     * This method deserializes an iso8601 date.
     *
     * @return a Date object
     */
    @Override
    public Date getIso8601DateTime() {
        // A String object is serialized in the buffer.
        return Iso8601Date.parse(this.getString());
    }

    /**
     * Writes an Iso8601Date to the buffer.<br>
     * The date is converted to a canonical string using only the ISO 8601 date
     * and time specifications.
     *
     * @param data
     *            date.
     */
    public void putIso8601DateTime(final Date data) {
        this.putString(Iso8601Date.formatDateTime(data));
    }

    /**
     * This method deserializes a BigDecimal object.
     *
     * @return a BigDecimal object.
     */
    @Override
    public BigDecimal getDecimal() {
        final int scale = this.getInt();
        if (scale == DataBuffer.BIGDECIMAL_NULL_VALUE) { return null; }
        // The byte count is read as an int and then the bytes follow. getBytes rejects a negative
        // or too-large count.
        final byte[] a = this.getBytes(this.getInt());
        return new BigDecimal(new BigInteger(a), scale);
    }

    /**
     * This method serializes a BigDecimal object.
     *
     * @param data
     *            BigDecimal object.
     */
    @Override
    public void putDecimal(final BigDecimal data) {
        if (data == null) {
            this.putInt(DataBuffer.BIGDECIMAL_NULL_VALUE);
        } else {
            // Scale -1 is refused because it is the null marker. Other negative scales are written
            // as usual.
            if (data.scale() == DataBuffer.BIGDECIMAL_NULL_VALUE) { throw new IllegalArgumentException("Invalid scale (" + data.scale() + ")"); }
            final byte[] a = data.unscaledValue().toByteArray();

            this.putInt(data.scale());
            this.putInt(a.length);
            this.putBytes(a);
        }
    }

     /**
     * Returns the maximum capacity of this buffer, in bytes.
     *
     * @return The maximum capacity of this buffer, in bytes.
     */
    public int getMaxCapacity() {
        return this.maxCapacity;
    }

    /**
     * Returns the size of the added part, in bytes.
     *
     * @return The size of the added part, in bytes.
     */
    public int getCapacityIncrement() {
        return this.capacityIncrement;
    }

    /**
     * This method marks the current position in the buffer for a future
     * invocation of the {@link #reset} method.
     */
    public void mark() {
        this.buf.mark();
    }

    /**
     * This method resets the current position to the last marked position. If
     * there is no marked position, then <code>InvalidMarkException</code> is
     * thrown.
     */
    public void reset() {
        this.buf.reset();
    }

    /**
     * This method sets the position to the given index, then moves the data
     * between this position and the limit at the beginning of this buffer and
     * moves the position at the end of the moved data.
     *
     * @param length
     *            The flushed length.
     * @throws IllegalArgumentException
     *             When the length is outside the current buffer limit.
     */
    public void flush(final int length) {
        // The first length bytes are dropped. Example: with position 0, limit 10 and length 4, the
        // 6 bytes from index 4 move to index 0 and the position ends at 6 with the limit at
        // capacity.
        this.buf.position(length);
        this.buf.compact();
    }

    /**
     * This method returns the capacity of the buffer.<br>
     * This capacity represents the allocated size in memory for this buffer.
     *
     * @return The size of this buffer in bytes.
     */
    @Override
    public int capacity() {
        return this.buf.capacity();
    }

    /**
     * This method returns the number of remaining bytes of data between the
     * current position and the current limit.
     *
     * @return The remaining bytes.
     */
    @Override
    public int remaining() {
        return this.buf.remaining();
    }

    /**
     * This method returns the current position of the buffer.
     *
     * @return the current position of the buffer.
     */
    @Override
    public int position() {
        return this.buf.position();
    }

    /**
     * This method initializes the current position to the specified index.
     *
     * @param position
     *            The new index. It cannot be negative.
     *
     * @throws IllegalArgumentException
     *             Exception raised when the index is greater than the current
     *             limit.
     */
    @Override
    public void position(final int position) {
        this.buf.position(position);
    }

    /**
     * This method returns the array in which the buffer is encapsulated. If
     * this buffer has expanded, then the returned array can have a greater
     * length than the initial array which is passed by the constructor.
     *
     * @return an array of bytes
     */
    @Override
    public byte[] array() {
        return this.buf.array();
    }

    /**
     * This method returns the current index limit in the buffer.
     *
     * @return The limit index.
     */
    @Override
    public int limit() {
        return this.buf.limit();
    }

    /**
     * This method modifies the current limit in the buffer.
     *
     * @param limit
     *            The new limit position.
     *
     * @throws IllegalArgumentException
     *             if the index value is greater than the current capacity.
     */
    public void limit(final int limit) {
        this.buf.limit(limit);
    }

    /**
     * This method sets the limit to the current position and it initializes
     * the position index to zero. After invocation of this method, is it
     * possible to invoke one of the relative 'get' methods.
     */
    public void flip() {
        this.buf.flip();
    }

    /**
     * This method moves the data to the beginning of the buffer and it
     * initializes the position to the first empty place in the buffer. The
     * limit is the current capacity of the buffer. After invocation of this
     * method, it is possible to invoke one of the relative 'put' methods.
     */
    public void compact() {
        this.buf.compact();
    }

    /**
     * This method returns the underlying nested byte buffer.
     *
     * @return The nested java byte buffer.
     */
    protected ByteBuffer getNestedBuffer() {
        return this.buf;
    }

    /**
     * Expand this buffer to a specified capacity. The new capacity cannot be
     * greater than this buffer maximum capacity. When the capacity is
     * successfully expanded then the position remain unchanged.
     *
     * @param newCapacity
     *            the new capacity expected. If it is less than this buffer
     *            capacity, then the method returns immediately <code>true</code>
     *            .
     *
     * @return <code>true</code>when the capacity has been successfully expanded
     *         to the wanted <code>newCapacity</code>, or if
     *         <code>newCapacity</code> is less than the current capacity.
     *         <code>false</code>, when the capacity is greater than the
     *         maximum capacity, of when the current capacity is already at the
     *         maximum capacity.
     */
    protected synchronized boolean expand(
            final int newCapacity) {
        // A request over the maximum fails outright and does not grow the buffer up to the
        // maximum.
        if (newCapacity > this.maxCapacity) {
            return false;
        }
        if (this.buf.capacity() >= this.maxCapacity) {
            return false;
        }
        if (newCapacity <= this.buf.capacity()) {
            return true;
        }
        // normalized the new size to the capacityIncrement
        int newSize = newCapacity / this.capacityIncrement * this.capacityIncrement;
        if (newSize < newCapacity) {
            newSize += this.capacityIncrement;
        }
        if (newSize >= this.maxCapacity) {
            newSize = this.maxCapacity;
        }

        // do the capacity extension by instantiating a second byte buffer
        final ByteBuffer tempBuf = ByteBuffer.allocate(newSize);
        // All bytes up to the old capacity are copied, not only those up to the limit, so data
        // past the limit is kept.
        System.arraycopy(this.buf.array(), 0, tempBuf.array(), 0, this.buf.capacity());
        tempBuf.limit(this.buf.limit());
        final int pos = this.buf.position();
        try {
            // Reset the buffer to its mark
            this.buf.reset();
            tempBuf.position(this.buf.position());
            // sets the current position as the mark
            tempBuf.mark();
        } catch (final InvalidMarkException ignored) {
            // mark has not been set.
        }
        tempBuf.position(pos); // set the current position of this buffer
        this.buf = tempBuf;
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return Utilities.toString(new String[] { super.toString(), "[", this.buf.toString(), " capIncr=",
                String.valueOf(this.capacityIncrement), " maxCap=", String.valueOf(this.maxCapacity), "]" });
    }

    /**
     * Returns a ByteBuffer to write, if the buffer has to expanded, then it
     * replaces the internal buffer by an expanded one and returns it.<br>
     * Otherwise, it returns this buffer.
     *
     * @param byteCount
     *            The total size of data to put into this byte buffer.
     *
     * @throws BufferOverflowException
     *             if there is no more room. This situation is forced by the
     *             expansion of the buffer.
     *
     * @return ByteBuffer The ByteBuffer to write.
     */
    private ByteBuffer getBufferToPut(
            final int byteCount) {
        // A limit below capacity means the caller has fixed the readable range. No growth happens
        // and the retry throws.
        if (this.buf.limit() != this.buf.capacity()) {
            // the limit is fixed, no expansion
            return this.buf;
        }
        if ((this.buf.position() + byteCount) <= this.buf.capacity()) {
            return this.buf; // No need to increase the limit of this buffer
        }
        if (this.buf.capacity() >= this.maxCapacity) {
            // the maximum capacity is already reached, we can't expand
            return this.buf;
        }
        if (this.capacityIncrement == 0) {
            return this.buf;
        }
        // Example: increment 100, remaining 10 and 250 bytes wanted gives 240 missing. That is
        // (240 % 100 + 1) * 100 = 500, so growth is at least the shortfall and at most the room
        // left to maxCapacity.
        final int missingByteCount = byteCount - this.buf.remaining();
        int incrementSize = ((missingByteCount % this.capacityIncrement) + 1)
                * this.capacityIncrement;
        // control that the current capacity is not the maximum defined
        incrementSize = Math.min(Math.max(incrementSize, missingByteCount), this.maxCapacity
                - this.buf.capacity());
        // If even the largest growth allowed cannot fit the data, the buffer is left as it is and
        // the caller's retry throws BufferOverflowException.
        if ((this.buf.remaining() + incrementSize) < missingByteCount) {
            return this.buf; // max size of the buffer
        }
        if ((this.buf.capacity() + incrementSize) > this.getMaxCapacity()) {
            // max capacity reached
            throw new BufferOverflowException();
        }
        // do the capacity extension by instantiating a second byte buffer
        final ByteBuffer tempBuf = ByteBuffer.allocate(this.buf.capacity() + incrementSize);
        System.arraycopy(this.buf.array(), 0, tempBuf.array(), 0, this.buf.capacity());
        // The limit is set to the new capacity so that the growth rule keeps holding that an open
        // buffer has limit equal to capacity.
        tempBuf.limit(tempBuf.capacity());
        // set the current position of this buffer
        final int pos = this.buf.position();
        try {
            // Reset the buffer to its mark
            this.buf.reset();
            tempBuf.position(this.buf.position());
            // sets the current position as the mark
            tempBuf.mark();
        } catch (final InvalidMarkException ignored) {
            // mark has not been set.
        }
        // set the current position of this buffer
        tempBuf.position(pos);
        this.buf = tempBuf;
        return this.buf;
    }

    /**
     * Returns the protocol version of the current marshaller of this buffer.
     * The returned protocol is <code>null</code> for an incoming message.
     *
     * @return Returns the protocol version of the current marshaller of this
     *         buffer.
     */
    @Override
    public IMessageProtocolVersion getWriteProtocol() {
        return this.protocol;
    }

    /**
     * Defines the protocol version of the current marshaller of this buffer.
     * The protocol has to be <code>null</code> for an incoming message.
     *
     * @param protocol
     *            The protocol to set.
     */
    public void setWriteProtocol(
            final IMessageProtocolVersion protocol) {
        this.protocol = protocol;
    }

    /** {@inheritDoc} */
    @Override
    public int getOriginalPosition() {
        return this.originalPosition;
    }

    /** {@inheritDoc} */
    @Override
    public int getOriginalLength() {
        // A negative value means the buffer was built for writing, so the current limit stands for
        // the length.
        if (this.originalLength < 0) {
            return this.limit();
        }
        return this.originalLength;
    }

    /**
     * The original position in this data buffer is we re-do a DataBuffer from
     * an array of bytes. Else, it is 0, because we put data from scratch.
     */
    private int originalPosition = 0;

    /**
     * The original limit could be equals than the limit of this data buffer. It
     * happens when we re-do a DataBuffer from an array of bytes. Else, it is
     * not set (negative).
     */
    private int originalLength = -1;

}
