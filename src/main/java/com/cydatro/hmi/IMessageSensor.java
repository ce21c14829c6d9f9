package com.cydatro.hmi;

/**
 * Hooks run around each socket read and write; whatever before returns is handed back unchanged to
 * the matching after call, so timings can be measured.
 */
public interface IMessageSensor {

	/**
	 * This method is called by the doInvocations() method of the ISelector object
	 * just before the call to read data on the socket.
	 * 
	 * @return the object to pass to the afterRead() method.
	 */
	public Object beforeRead();

	/**
	 * This method is called by the doInvocations() method of the ISelector object
	 * just after the call to read data on the socket.
	 * 
	 * @param bytesRead
	 *            the bytes read.
	 * @param ret
	 *            the returned object from the beforeRead() call.
	 */
	public void afterRead(final int bytesRead, final Object ret);

	/**
	 * This method is called by the doInvocations() method of the ISelector object
	 * just before the call to write data on the socket.
	 * 
	 * @return the object to pass to the afterWrite() method.
	 */
	public Object beforeWrite();

	/**
	 * This method is called by the doInvocations() method of the ISelector object
	 * just after the call to write data on the socket.
	 * 
	 * @param bytesWritten
	 *            the bytes written.
	 * @param ret
	 *            the returned object from the beforeWrite() call.
	 */
	public void afterWrite(final int bytesWritten, final Object ret);
}
