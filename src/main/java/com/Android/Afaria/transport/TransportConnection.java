package com.Android.Afaria.transport;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * Interface containing declarations for the methods required for all implementations of a TCP-IP
 * client. This should be a minimal interface, general to all forms of connectivity
 * 
 */

public abstract class TransportConnection {

	protected abstract InputStream inputStream()
			throws TransportReadTimeoutException, TransportException;

	protected abstract OutputStream outputStream() throws TransportException;

	protected abstract void open() throws TransportException, ClassNotFoundException;

	public abstract void setAbortFlag(boolean abortFlag);

	@Override
	public abstract String toString();

	protected abstract boolean isReliable();

	public abstract int peerHostPort();

	public abstract String peerHostAddress();

	/**
	 * The timeout is in milliseconds.
	 */
	protected abstract void setReadTimeout(int millisecs) throws TransportException;

	/**
	 * Replaces the underlying connection. Streams obtained earlier belong to the old one.
	 */
	protected abstract void reOpen() throws TransportException, ClassNotFoundException;

	public abstract void close();
}
