package com.Android.Afaria.transport;

/*
 * Signals that the transport is being cancelled.  It would
 * usually propogate up to whatever entity was using the
 * transport.
 */
public class TransportCancelException extends TransportException {
	
    /**
     * Being a TransportException, it is caught by handlers for that type, and constructing it logs
     * an error.
     */
    private static final long serialVersionUID = 1L;
    
    /*
     * Standard default constructor.
     */
    public TransportCancelException() {
        super();
    }
    
    /*
     * Construct using message text.
     */
    public TransportCancelException(String message) {
        super(message);
    }
}
