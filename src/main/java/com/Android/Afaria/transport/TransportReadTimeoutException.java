/*
 * A TransportException subtype whose constructors only delegate, so each new instance is logged
 * when created.
 */
package com.Android.Afaria.transport;

public class TransportReadTimeoutException extends TransportException {
	
    private static final long serialVersionUID = 1L;
    
    public TransportReadTimeoutException() {
        super();
    }
    
    public TransportReadTimeoutException(String message) {
        super(message);
    }

}
