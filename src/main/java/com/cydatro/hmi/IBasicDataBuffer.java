package com.cydatro.hmi;

import java.math.BigDecimal;
import java.nio.charset.MalformedInputException;
import java.util.Date;

/**
 * Interface used to decode the content of a DataBuffer.
 * <p>
 * This interface is implemented by the class DataBuffer.
 * <p>
 * All numeric types are converted to BigEndian.
 * <p>
 * String is converted to UTF-8 encoding format.
 * <p>
 * The encoding of a Date is platform dependent, be careful when registering a DateHandler
 * in a HessianMarshaller.
 * 
 * @see DataBuffer
 * @see IDataBuffer
 */

public interface IBasicDataBuffer {
	
	/**
     * Retrieves the byte at current position.
     * 
     * @see DataBuffer#put(byte)
     */
	public byte getByte();
	
	/**
	 * Retrieves the boolean value at current position.
	 * 
	 * @return if positive or not
	 * @exception MalformedInputException Invalid Byte. Only Byte value 0x46 and 0x54
	 *                are valid
	 * @see DataBuffer#put(boolean)
	 */
    public boolean getBoolean() throws MalformedInputException;
    
    /**
     * Retrieves the int at the current position.
     * 
     * @return int
     * @see DataBuffer#put(int)
     */
    public int getInt();
    
    /**
     * Retrieves the long at the current position.
     * 
     * @return long
     * @see DataBuffer#put(long)
     */
    public long getLong();
    
    /**
     * Retrieves a byte array at the current position.
     * 
     * @param count
     *            of Bytes to retrieve
     * @return Byte array
     * @see DataBuffer#put(byte[], int, int)
     */
    public byte[] getBytes(int count);
    
    /**
     * Retrieves the short at the current position.
     * 
     * @return short
     * @see DataBuffer#put(short)
     */
    public short getShort();
    
    /**
     * Retrieves a String at the current position. The String is converted from the UTF8 format.
     * 
     * @return String
     * @see DataBuffer#put(String)
     */
    public String getString();

	/**
	 * The encoding is platform dependent, so buffers holding dates may not read correctly on
	 * another platform.
	 */
	public Date getDate();
	
	/**
	 * Reads a decimal at the current position, advancing the position like the other getters.
	 */
	public BigDecimal getDecimal();

	
	/**
	 * Bytes left between the current position and the end; reads beyond them are not covered by
	 * this interface.
	 */
	public int remaining();
}
