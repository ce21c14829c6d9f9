package com.cydatro.hmi;

/**
 * This exception is thrown if there is a problem in the message creation 
 * or an error in the communication sockets.
 * Each invalid message is characterized by a reason code and an error message.
 */
public class HMIInvalidMessageException
		extends Exception
{
	/**
	 * The reason codes are not contiguous; 1, 4, 6, 7 and 9 to 11 are not declared here and are
	 * stored as given if passed.
	 */
	public static final int UNKNOWN_REASON_CODE   				= 0;

	/** Requests are forbidden.
	 */
	public static final int REQUESTS_ARE_FORBIDDEN_REASON_CODE	= 2;

	/** The connection is closing.
	 */
	public static final int CONNECTION_IS_CLOSING_REASON_CODE	= 3;

	/** The original request carries data that is too long
	 */
	public static final int TOO_LONG_MSG_REASON_CODE			= 5;
	
	/** The message format is invalid.
	 */
	public static final int INVALID_MESSAGE_FORMAT				= 8;
	
	/** The reply carries data that is too long 
	 */
	public static final int TOO_LONG_RSP_REASON_CODE			= 12;
	
	private int errorCode;
	
	/**
	 * Only the four-argument constructor and setFromRemote set this; the other constructors leave
	 * it false, which means thrown locally.
	 */
	private boolean fromRemote;
	
	/**
	 * Creates an invalid message with no defined root cause.
	 * @param errorCode the error code
	 * @param errorMessage the error message
	 */ 
	public HMIInvalidMessageException(
		int errorCode, 
		String errorMessage)
	{
		this(errorCode, errorMessage, null);
	}
	
	public HMIInvalidMessageException(
			int errorCode, 
			Throwable e)
	{
		// Passing a null message makes getMessage fall back to the cause's message alone.
		this(errorCode, null, e);
	}
		
	/**
	 * Creates an invalid message exception.
	 * @param errorCode the error code
	 * @param errorMessage the error message
	 * @param e the root cause
	 */ 
	public HMIInvalidMessageException(
		int errorCode, 
		String errorMessage,
		Throwable e)
	{
		super(errorMessage, e);
		this.errorCode = errorCode;
	}
	
	/**
	 * This constructor takes no cause, so getMessage returns the given message unchanged.
	 */
	public HMIInvalidMessageException(
			int errorCode,
			boolean fromRemote, 
			String errorMessage)
	{
		super(errorMessage);
		this.errorCode        = errorCode;
		this.fromRemote       = fromRemote;
	}
	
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
	
	public boolean isFromRemote()
	{
		return fromRemote;
	}
	/**
	 * Set this InvalidMessageException to know
	 * whether it is localy thrown or if it generated on a 
	 * remote peer and notified to this end.
	 * @param fromRemote 
	 */
	public void setFromRemote(boolean fromRemote)
	{
		this.fromRemote = fromRemote;
	}

	public int getReason()
	{
		return errorCode;
	}
	
	public String getMessage()
	{
		String m = super.getMessage();
		Throwable t = getCause();
		// When both are present the cause's message is appended directly with no separator, and a
		// null cause message is appended as the text "null".
		if (m != null) {
			if (t != null)
				m += t.getMessage();
			return m;
		}
		if (t != null)
			return t.getMessage();
		
		// Unlike HMICommunicationException, this returns null when there is neither a message nor
		// a cause, so callers must handle a null message.
		return null;	
	}
}
