package com.cydatro.hmi;

/**
* This exception is thrown when there is a protocol incompatibility between two peers.
**/
public class HMIIncompatibleProtocolException
	extends Exception
{
	/**
	 * The expected version
	 */
    private final int   expectedVersion;
    
    /**
     * The version that was being used.
     */
    private final int   usedVersion;
	
    /**
     * Creates a HMIIncompatibleProtocolException.
     * @param expectedVersion The expected version.
     * @param usedVersion The version that was being used.
     */
    public HMIIncompatibleProtocolException(int expectedVersion, int usedVersion)
    {
    	// No message is passed to the superclass; getMessage composes one from the stored versions
    	// each time it is called.
    	super();
        this.expectedVersion    = expectedVersion;
        this.usedVersion        = usedVersion;
    }
    
    /**
     * Returns the expected protocol version. 
     */ 
    public int getExpectedVersion()
    {
        return expectedVersion;
    }
    
    /**
     * Returns the protocol version that was being used. 
     */ 
    public int getUsedVersion()
    {
        return usedVersion;
    }
    
	/**
	 * Gets the detailed message, giving the expected and the used versions.
	 */
	public String getMessage() 
	{
		// The message is always built from the two versions, so a subclass that wants different
		// text must override this method, as HMIInvalidProtocolException does.
		String msg = "Bad version, expected/used : "+
					 expectedVersion+"/"+usedVersion;
		return msg;
	}
}
