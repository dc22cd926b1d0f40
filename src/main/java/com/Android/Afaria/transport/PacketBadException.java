package com.Android.Afaria.transport;

/*
 * Signals that a packet was not valid.
 */
public class PacketBadException extends TransportException {
    
    /**
     * Extends TransportException, so constructing one logs an error with its stack trace.
     */
    private static final long serialVersionUID = 1L;
    
    /*
     * Standard constructor.
     */
    public PacketBadException() {
        super();
    }
    
    /*
     * Construct using text.
     */
    public PacketBadException(String message) {
        super(message);
    }
}
