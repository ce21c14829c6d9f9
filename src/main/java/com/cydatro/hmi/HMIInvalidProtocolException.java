package com.cydatro.hmi;

/**
* This exception class extends the {@link HMIIncompatibleProtocolException} class and is thrown when receiving an
* invalid protocol header.
*/
public class HMIInvalidProtocolException
	extends HMIIncompatibleProtocolException
{
	/**
	 * The sequence number of the invalid message
	 */
    private final long 		msgSeq;
    
    /**
     * The invalid header name
     */
    private final String	invalidHeaderName;
    
    /**
     * The reason why the header header is invalid.
     */
    private final String	invalidReasonStr;
    
	/**
	 * Construct a protocol version exception.
	 * 
	 * @param usedVersion  the used protocol version 
	 * @param msgSeq  the received sequence number
	 * @param invalidHeaderName  the protocol header name
	 * @param invalidReasonStr  the specified reason
	 */
	public HMIInvalidProtocolException(
		int usedVersion,
		long msgSeq,
		String invalidHeaderName,
		String invalidReasonStr
			)
	{
		// The used version is passed as both expected and used, so getExpectedVersion equals
		// getUsedVersion for this exception and does not mark a mismatch.
		super(usedVersion, usedVersion);
		this.msgSeq             = msgSeq;
		this.invalidHeaderName  = invalidHeaderName;
		this.invalidReasonStr   = invalidReasonStr;
	}
	/**
	 * Gets the header name.
	 */ 
	public String getInvalidHeaderName()
	{
		return invalidHeaderName;
	}
	/**
	 * Gets the reason of the header invalidity.
	 */ 
	public String getInvalidReason()
	{
		return invalidReasonStr;
	}
	/**
	 * Gets the sequence number of the invalid message.
	 */ 
	public long getMsgSeq()
	{
		return msgSeq;
	}
	/**
	 * Gets the detailed message.
	 */
	public String getMessage()
	{
		// Overrides the version-mismatch text with the header name and the used version; msgSeq
		// and the reason string are not part of the message and can be read only through their
		// getters.
		String msg = "Bad header, headerName/protocolVersion : "+
					 invalidHeaderName+"/"+getUsedVersion();
		return msg;
	}
}
