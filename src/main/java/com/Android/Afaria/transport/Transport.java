package com.Android.Afaria.transport;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection is opened by connect(), gives access to its streams, can be reopened by reconnect()
 * and is ended by close().
 */
public abstract class Transport
{

    /**
     * TcpTransport passes this value to Socket.setSoTimeout, so it is in milliseconds and 0 means
     * no limit.
     */
    protected abstract void setReadTimeout(int readTimeout) throws TransportException;

    /**
     * @param enable the no-delay setting to apply.
     */
    public abstract void setNoDelay(boolean enable);

    /**
     * Initialize the required open state, e.g. open socket.
     * 
     * @throws TransportException if the connection cannot be made.
     */
    protected abstract void connect() throws TransportException, TransportSSLException;

    /**
     * Returns the input stream of this connection.
     * 
     * @throws TransportException if the stream cannot be obtained.
     */
    protected abstract InputStream getInputStream() throws TransportException;

    /**
     * Returns the output stream of this connection.
     * 
     * @throws TransportException if the stream cannot be obtained.
     */
    protected abstract OutputStream getOutputStream() throws TransportException;

    /**
     * Close and re-open the socket.
     * 
     * @throws TransportException if closing or re-opening fails.
     */
    protected abstract void reconnect() throws TransportException, TransportSSLException;

    /**
     * Close the connection. Never throws exception.
     */
    public abstract void close();

    /**
     * @return true if the socket is reusable.
     */
    protected abstract boolean isReusable();

    /**
     * Return a human-readable string describing this connection.
     */
    @Override
    public abstract String toString();

}
