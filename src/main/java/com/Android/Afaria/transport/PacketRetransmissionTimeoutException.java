package com.Android.Afaria.transport;

/*
 * Signals that a packet timed out and should be retransmitted.
 */
public class PacketRetransmissionTimeoutException extends TransportException {
	
    /**
     * Constructing one logs an error with its stack trace, a behavior inherited from
     * TransportException.
     */
    private static final long serialVersionUID = 1L;
    
    /*
     * Default constructor.
     */
    public PacketRetransmissionTimeoutException() {
        super();
    }
    
    /*
     * Construct using message text.
     */
    public PacketRetransmissionTimeoutException(String message) {
        super(message);
    }
}
