package com.cydatro.hmi;

/**
* Indicates a communication failure.<br>
* Each communication failure is characterized by 
* an integer reason value and an error message.
*/
public class HMICommunicationException
		extends Exception
{
	/**
	* Indicates an unspecified failure using the 
	* <code>UNSUPPORTED_FAILURE</code> reason.
	*/
	public static final int UNSUPPORTED_FAILURE     	= 0;

	/**
	* Indicates a failure when trying to use a
	* closed connection.
	*/
	public static final int CONNECTION_CLOSED			= 1;

	/**
	* Indicates a failure when trying to use a 
	* connection that can no longer reach the
	* peer.
	*/
	public static final int SERVER_UNREACHABLE			= 2;
	
	/**
	 * Indicates a failure due to the 
	 * connectionQueueSize limit being reached
	 */
	public static final int CONNECTION_QUEUE_FULL		= 3;

	/**
	* This exception reason.  
	*/
	private int reason;

	/**
	* Constructs a communication failure with the 
	* specified detail message and cause.
	* @param reason the integer value
	* 	of the failure reason.
	* @param msg the error message for this failure.
	* @param t the Throwable that caused this failure to be thrown.
	*/
	public HMICommunicationException(int reason, String msg, Throwable t)
	{
		super(msg, t);
		// The reason is stored as given and not checked against the constants declared here.
		this.reason = reason;
	}

	/**
	* Constructs a communication failure with the specified 
	* detail message.
	* @param reason the integer value
	* 	of the failure reason.
	* @param msg the error message for this failure.
	*/
	public HMICommunicationException(int reason, String msg)
	{
		super(msg);
		this.reason = reason;
	}

	/**
	* Constructs a communication failure with the specified cause. 
	* @param reason the reason for this message.
	* @param t	the Throwable that caused this failure to be thrown.
	*/
	public HMICommunicationException(int reason, Throwable t)
	{
		// With only a cause, Throwable builds the message from the cause's toString, so getMessage
		// returns that text instead of the cause's bare message.
		super(t);
		this.reason = reason;
	}

	/**
	* Gets the reason of this HMICommunicationException.<br>
	* The integer value returned is comparable to the constant
	* values defined in this class.<br>
	*/
	public int getReason()
	{
		return reason;
	}

	/**
	* Gets the detailled message of this HMICommunicationException.
	*/
	public String getMessage()
	{
		// A message given to the constructor wins; otherwise the cause's message is used, and a
		// fixed text is returned so this method never returns null.
		if (super.getMessage() != null)
			return super.getMessage();
		else if (    super.getCause() != null
				  && super.getCause().getMessage() != null)
			return super.getCause().getMessage();
		else
			return "No communication failure message specified.";
	}

	/**
	 * The attachment starts as null and can be replaced or cleared at any time with attach; the
	 * exception keeps only the reference.
	 */
	private Object attachment;

	/**
	 * Attach an object to this exception. 
	 * 
	 * @param attachment an application specified object attached to this exception
	 */  
	public void attach(Object attachment) {
		this.attachment = attachment;
	}
	/**
	 * Gets the object, application specified, which was attached to this exception.
	 */  
	public Object attachment() {
		return attachment;
	}

	/**
	* Returns a String representation of the reason of this 
	* HMICommunicationException.<br>
	* This string can we one of the following :<br>
	* <code>connectionClosed</code>, <code>serverUnreachable</code>,
	* <code>connectionQueueFull</code> or
	* <code>unsupportedFailure</code>.
	*/
	public String reasonToString() 
	{
		// Any value other than the three named reasons, including UNSUPPORTED_FAILURE and
		// undeclared integers, maps to "unsupportedFailure".
		switch (reason) 
		{
			case HMICommunicationException.CONNECTION_CLOSED : 
				return "connectionClosed";
			
			case HMICommunicationException.SERVER_UNREACHABLE : 
				return "serverUnreachable";
			
			case HMICommunicationException.CONNECTION_QUEUE_FULL : 
				return "connectionQueueFull";
			
			default : 
				return "unsupportedFailure";
		}
	}
}
