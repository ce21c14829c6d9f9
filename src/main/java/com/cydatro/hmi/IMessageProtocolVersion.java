/*
 * A protocol version that writes itself to a DataBuffer, reads itself back from an IDataBuffer,
 * and renders a received message as text for a given sequence and connection.
 */
package com.cydatro.hmi;

public interface IMessageProtocolVersion extends IByteMarshallable {

	@Override
	public void marshal(final DataBuffer buffer);

	@Override
	public void unmarshal(final IDataBuffer buffer);

	public String toString(final long messageSequence, final boolean isRequest, final IDataBuffer readBuffer,
			IConnection connection, long timeout);
}
