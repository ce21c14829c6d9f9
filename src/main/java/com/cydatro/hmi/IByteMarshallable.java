package com.cydatro.hmi;

/**
 * Interface that can be implemented to change the default Java serialization. The
 * specialization of this interface can be declared in the marshaller (see User Guide).
 * 
 */
public interface IByteMarshallable {

	/**
	 * This method serializes the object according to the user-specified binary
	 * format. It is used by the Core API.
	 *
	 * @param buffer .
	 * @throws MarshallingException .
	 */
	public void marshal(DataBuffer buffer) throws MarshallingException;

	/**
	 * This method unserializes the object from the user-specified binary
	 * format. It is used by the Core API.
	 *
	 * @param buffer .
	 * @throws MarshallingException .
	 */
	public void unmarshal(IDataBuffer buffer) throws MarshallingException;

}
