package com.cydatro.hmi;

/**
* Thrown while trying to send a message or waiting for the acknowledment or reply of a 
* message and the corresponding task is interrupted. 
*/
public class HMIInterruptedMessageException extends Exception
{	
	/**
	 * This reason code means that the acknowledgment timeout has expired, 
	 * while waiting for the acknowledgment.
	 */
	public static final int EXPIRED_ACK_TIMEOUT      = 0;
	/**
	 * This reason code means that the response timeout has expired,
	 * while waiting for the response.
	 */
	public static final int EXPIRED_RESPONSE_TIMEOUT = 1;
	
	/**
	 * This reason code means that the thread was interrupted.
	 */
	public static final int INTERRUPTED_THREAD       = 2;
	
	/**
	 * This reason code means that the channel was closed.
	 */
	public static final int CLOSED_CHANNEL = 3;
	 
	/**
	 * This exception's reason
	 */
	private final int reason;
	
	/**
	 * Did the message sending have started?
	 */
	private final boolean sentFlag;

	/**
	 * Create this exception.
	 * @param reason the exception reason
	 * @param sentFlag the message sent flag
	 */
	public HMIInterruptedMessageException(int reason, boolean sentFlag) 
	{
		// The cause is null here, so getCause returns null; getMessage does not depend on it.
		this(reason, sentFlag, null);
	}
	
	/**
	 * Create this exception with a cause.
	 * @param reason the exception reason.
	 * @param sentFlag the message sent flag
	 * @param cause the exception cause
	 */
	public HMIInterruptedMessageException(
						int reason,
						boolean sentFlag,
						Throwable cause) 
	{
		super(cause);
		this.reason = reason;
		// The flag tells callers whether the message may already have reached the peer, which
		// matters before deciding to send it again.
		this.sentFlag = sentFlag;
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
	
	/**
	 * Gets the exception reason.
	 */
	public int getReason()
	{
		return reason;
	}
	
	/**
	 * Has message been sent before the exception was thrown?
	 */
	public boolean isRequestSent()
	{
		return sentFlag;
	}

	/**
	 * Gets the detailed message.
	 */
	public String getMessage()
	{
		// The initial capacity is only a sizing hint; StringBuffer grows as the longer reason
		// texts are appended.
		StringBuffer buf = new StringBuffer(50);
		buf.append("Interrupted Message. Reason = ");
		// A reason outside the four constants adds no reason text, so the sent or not-sent
		// sentence directly follows "Reason = ".
		switch(reason)
		{
			case EXPIRED_ACK_TIMEOUT : 
					buf.append("The acknowledgment timeout has expired.");
					break;
			case EXPIRED_RESPONSE_TIMEOUT :
					buf.append("The response timeout has expired.");
					break;
			case INTERRUPTED_THREAD :
					buf.append("The thread was interrupted.");
					break;
			case CLOSED_CHANNEL	:
					buf.append("The channel was closed.");
					break;
		}
		// No space is inserted before this sentence, so for example reason 2 with the flag set
		// gives "...The thread was interrupted.The message has been sent."
		if(sentFlag) buf.append("The message has been sent.");
		else buf.append("The message was not sent.");
		
		return(buf.toString());
	}
}
