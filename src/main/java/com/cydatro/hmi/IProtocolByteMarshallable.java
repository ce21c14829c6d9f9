package com.cydatro.hmi;

/**
 * Interface for marshallable object to be sent on a {@link IConnection}
 * connection. When building data object to send to a client you will need to
 * implement this interface to be able to be sent on a connection
 * 
 * 
 */
public interface IProtocolByteMarshallable extends IByteMarshallable {

	/**
	 * Gets the message protocol version used to marshal <tt>this</tt> object.
	 * 
	 * @return the message protocol version.
	 * @throws MarshallingException 
	 */
	IMessageProtocolVersion getMessageProtocolVersion() throws MarshallingException;

	/**
	 * Sets the default message protocol version of <tt>this</tt> object.
	 * 
	 * @param messageProtocolVersion
	 *
	 */
	void setDefaultMessageProtocolVersion(final IMessageProtocolVersion messageProtocolVersion);
}
