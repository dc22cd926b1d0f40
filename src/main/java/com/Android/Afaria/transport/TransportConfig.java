/*
 * Holds connection settings shared by transport configurations; subclasses set host and port and
 * call loadDefaults to fill the read timeout and buffer size from client properties.
 */
package com.Android.Afaria.transport;

import com.Android.Afaria.core.ClientProperties;

import java.io.IOException;

public abstract class TransportConfig
{
	/**
	 * Set by subclasses once loading finishes; loadDefaults does not touch it.
	 */
	protected boolean   loaded = false;
	protected String        host=null;
	protected int            port=0;
	protected int      retryCount=0;
	protected int     sendTimeout=0;
	protected int     readTimeout=0;
	protected int      bufferSize=0;

	public final void setPort(int port)
	{
	    this.port = port;
	}

	public final void setHost(String host)
	{
	    this.host = host;
	}

	void loadDefaults() throws IOException
	{
	    int n;

	    // Client properties must be initialized before the defaults can be read.
	    if (! ClientProperties.isInitialized())
	    {
	    	throw new IOException("Client properties are not initialized");
	    }
	    
	    n=ClientProperties.getInt("transport_read_timeout", GlobalTransportConstants.DEFAULT_READ_TIMEOUT);
	    // Zero or negative property values fall back to DEFAULT_READ_TIMEOUT.
	    if(n>0)
	    	this.readTimeout=n;
	    else	//set default
	    	this.readTimeout=GlobalTransportConstants.DEFAULT_READ_TIMEOUT;
	    
	    n=ClientProperties.getInt("transport_read_bufsize", 128*1024);
	    // Sizes below 128 KiB are raised to 128*1024, e.g. a property of 65536 yields 131072;
	    // larger values are kept.
	    if(n>=128*1024)
	    	this.bufferSize=n;
	    else	//set default
	    	this.bufferSize=128*1024;
	}

	public final int getPort()
	{
	    return this.port;
	}

	public final String getHost()
	{
	    return this.host;
	}

	public final int getBufferSize()
	{
	    return this.bufferSize;
	}

	public final int getReadTimeout()
	{
	    return this.readTimeout;
	} 
}
