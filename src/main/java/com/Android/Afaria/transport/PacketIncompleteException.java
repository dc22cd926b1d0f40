/*
 * A TransportException subtype whose constructors only delegate, so creating one writes an error
 * log entry with its stack trace.
 */
package com.Android.Afaria.transport;

public class PacketIncompleteException extends TransportException {
	
    private static final long serialVersionUID = 1L;
    
    /**
     * Plain constructor.
     */
    public PacketIncompleteException() {
        super();
    }
    
    /**
     * Construct using specified message text.
     */
    public PacketIncompleteException(String message) {
        super(message);
    }
}
