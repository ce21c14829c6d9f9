/*
 * Wraps another request handler: when an incoming request asks for acknowledgment, it acknowledges
 * the message on its source connection and then forwards the request to the wrapped handler.
 * Failures while acknowledging go to an optional event listener instead of being thrown, so
 * forwarding still happens.
 */
package com.cydatro.hmi;

public class ACKRequestHandler implements IRequestHandler
{

    private IRequestHandler handler;
    private IHMIEvent.IAckRequestHandlerEvent messageEvent;
    
    /**
     * Set request handler
     * 
     * @param handler The requesthandler to set.
     */
    public void setRequestHandler(IRequestHandler handler)
    {
        this.handler = handler;
    }
    
    /**
     * Set Message Event Handler
     * 
     * @param messageEvent The messageEvent to set.
     */
    public void setMessageEvent(IHMIEvent.IAckRequestHandlerEvent messageEvent)
    {
        this.messageEvent = messageEvent;
    }
    
    public void handleRequest(long msgSeq, 
                              boolean ack, 
                              IDataBuffer input, 
                              IConnection source,
                              IMessageProtocolVersion protocol, 
                              long maxAckInterval)
    {
        if (ack)
        {
            try
            {
                // The ack is sent before forwarding, so the peer is acknowledged even if the
                // wrapped handler later throws.
                source.ack(msgSeq, -1);
            }
            catch (HMIInterruptedMessageException e)
            {
                if ( messageEvent!=null)
                    messageEvent.handleInterruptedMessageOnAcknowledgmentReply(e);
            }
            catch (HMICommunicationException e)
            {
                if ( messageEvent!=null)
                    messageEvent.handleCommunicationExceptionOnAcknowledgmentReply(e);
            }
        }
        if (null != handler)
        {
            // Passing false tells the wrapped handler that no acknowledgment is pending, since it
            // was already handled here.
            handler.handleRequest(msgSeq, 
                                  false, 
                                  input, 
                                  source, 
                                  protocol, 
                                  maxAckInterval);
        }
    }
    
    public void notifySocketIsEmpty(IConnection source)
    {
        // Unlike handleRequest, there is no null check, so a handler must be set before this is
        // called.
        handler.notifySocketIsEmpty(source);
    }

}
