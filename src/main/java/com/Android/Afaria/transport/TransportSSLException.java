package com.Android.Afaria.transport;

import com.Android.Afaria.tools.DebugLogger;

import java.io.IOException;

/*
 * Signals that an error occurred in using the SSL transport. The
 * transport would usually propogate this up to whatever entity was
 * using it.
 */
public class TransportSSLException extends IOException {
    
    /**
     * Extends IOException directly, not TransportException, so handlers for TransportException do
     * not catch it. It has its own logging.
     */
    private static final long serialVersionUID = 1L;
    private boolean m_stackDump = false;
    
    /*
     * Standard default constructor.
     */
    public TransportSSLException() {
        super();
    	// Always true here, since the field initializer has just run, so these two constructors
    	// always log.
    	if (!m_stackDump) {
    		DebugLogger.logError("Transport", "TransportSSLException: ", this);
    		m_stackDump = true;
    	}
    }
    
    /*
     * Construct using error message.
     */
    public TransportSSLException(String message) {
        super(message);
    	if (!m_stackDump) {
    		DebugLogger.logError("Transport", "TransportSSLException: ", this);
    		m_stackDump = true;
    	}
    }
    
    /**
     * Pass false to construct without logging.
     */
    public TransportSSLException(String message, boolean stackDump) {
        super(message);
    	if (stackDump) {
	    	DebugLogger.logError("Transport", "TransportSSLException: ", this);
	    	m_stackDump = true;
    	}
    }
}
