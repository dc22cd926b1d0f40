/*
 * Builds the socket transport for a connection config: HTTP configs get an HttpSocket carrying the
 * session id, plain TCP configs a TcpTransport, and any other config an IllegalArgumentException.
 */
package com.Android.Afaria.transport;

import com.Android.Afaria.R;
import com.Android.Afaria.tools.StringResolver;

import java.util.UUID;

class ConnectionFactory
{
	public Transport createConnection(TransportConfig tranconfig, UUID id) throws ClassNotFoundException
	{
		// Tested before the TCP case because HttpConnectionConfig extends TcpTransportConfig and
		// would otherwise match there; the id is used only on this path.
		if(tranconfig instanceof HttpConnectionConfig)
		{				
			return new HttpSocket(tranconfig, id);
		}
		else if(tranconfig instanceof TcpTransportConfig)
		{
			return new TcpTransport(tranconfig);		
		}
		throw new IllegalArgumentException(StringResolver.getString2(R.string.TRAN_CONFACTORY_ERROR_BADARGS));
	}
}
