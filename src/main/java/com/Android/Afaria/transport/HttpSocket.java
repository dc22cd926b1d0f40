/*
 * TCP transport that tags a connection with an upper-case UUID session id and reuses setNoDelay as
 * the cancel flag that HttpRelaySession.relayRequest polls through isCancelled.
 */
package com.Android.Afaria.transport;

import java.util.UUID;

class HttpSocket extends TcpTransport 
{
	private boolean cancelled = false;
	String sessionId;
	HttpSocket(TransportConfig config,UUID id) throws ClassNotFoundException
	{
		super(config);
		this.sessionId = id.toString().toUpperCase();
	}
	
	public String getSessionId() 
	{
		return this.sessionId;
	}	
	
	@Override
	public void setNoDelay(boolean noDelay)
	{
		this.cancelled = noDelay;
	}
	
	public boolean isCancelled()
	{
		return this.cancelled;
	}
}
