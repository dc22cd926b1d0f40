/*
 * Base exception for transport errors that writes itself, with its stack trace, to the error log
 * when it is constructed; subclasses inherit this through super.
 */
package com.Android.Afaria.transport;

import com.Android.Afaria.tools.DebugLogger;

import java.io.IOException;

public class TransportException extends IOException {
    
  
  private static final long serialVersionUID = 1L;
    private boolean m_stackDump = false;
    
    /*
     * Standard default constructor.
     */
	public TransportException() {
    	super();
    	// The field initializer has already set m_stackDump to false here, so this test always
    	// passes and both of these constructors always log.
    	if (!m_stackDump) {
    		DebugLogger.logError("Transport", "TransportException: ", this);
    		m_stackDump = true;
    	}
    }
    
    /*
     * Construct using message text.
     */
    public TransportException(String message) {
    	super(message);
    	if (!m_stackDump) {
    		DebugLogger.logError("Transport", "TransportException: ", this);
    		m_stackDump = true;
    	}
   
    }
    public TransportException(String message, boolean stackDump) {
    	super(message);
    	// Passing false skips the log entry, and m_stackDump then stays false.
    	if(stackDump) {
	    	DebugLogger.logError("Transport", "TransportException: ", this);
	    	m_stackDump = true;
    	}
   
    }
}
