package com.Android.Afaria.transport;

/*
 * Signals to the packet manager that a packet has timed out
 * waiting for a response.  It indicates that the available
 * retransmissions of the request have been exhausted.
 */
public class PacketSessionTimeoutException extends TransportException {
	
    /**
     * Unlike PacketRetransmissionTimeoutException, this means no retransmissions remain.
     * Constructing one logs an error.
     */
    private static final long serialVersionUID = 1L;
    
    /*
     * Standard default constructor.
     */
    public PacketSessionTimeoutException() {
        super();
    }
    
    /*
     * Construct using specified message text.
     */
    public PacketSessionTimeoutException(String message) {
        super(message);
    }
}
