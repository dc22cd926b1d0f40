package com.Android.Afaria.transport;

/*
 * Signals that the end of the transport stream was reached.
 */
public class TransportEOFException extends TransportException {
	
    /**
     * Thrown by TcpTransportReader at end of stream. Like every TransportException, it logs on
     * construction.
     */
    private static final long serialVersionUID = 1L;
    
    /*
     * Standard default constructor.
     */
    public TransportEOFException() {
        super();
    }
    
    /*
     * Construct using message text.
     */
    public TransportEOFException(String message) {
        super(message);
    }
}
