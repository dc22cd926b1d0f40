/*
 * Builds the packet handler stack for a connection config: a shared read buffer, connected
 * transport sockets, a reader on the read side and a handler writing on the write side. HTTP
 * configs get separate read and write sockets, plain TCP uses one socket for both, and any other
 * config raises ClassNotFoundException.
 */
package com.Android.Afaria.transport;

import com.Android.Afaria.R;
import com.Android.Afaria.core.RequestProcessor;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;

import java.util.UUID;

public class PacketHandlerFactory
{	

	public TransportBase createPacketHandler(PacketConfig pCfg, TransportConfig tranCfg, RequestProcessor procManager) throws TransportException, TransportSSLException, ClassNotFoundException
	{
		// shared read buffer; the packet handler starts the reader thread
		TranReadBuffer rbuffer = new TranReadBuffer(tranCfg.getBufferSize());
		
		// Checked before the TCP case because HttpConnectionConfig is a TcpTransportConfig; both
		// sockets share one UUID, so the GET and the POST carry the same session id.
		if(tranCfg instanceof HttpConnectionConfig ) 
		{
			UUID uuid=UUID.randomUUID();
			Transport readSocket = new ConnectionFactory().createConnection(tranCfg,uuid);
			Transport writeSocket = new ConnectionFactory().createConnection(tranCfg,uuid);
			
			readSocket.connect();
			DebugLogger.logDebug("Transport", "HttpRead socket " + readSocket.toString());		
			writeSocket.connect();
			DebugLogger.logDebug("Transport","HttpWrite socket " + writeSocket.toString());
			
			// The request processor sends through the read socket, not the write socket used by
			// the packet handler.
			procManager.setSender(readSocket);
			TranReader reader = new HttpTranReader(rbuffer, readSocket);
			return new HttpPacketHandler(pCfg, tranCfg, writeSocket, rbuffer, reader);
		} 
		if(tranCfg instanceof TcpTransportConfig)
		{
			Transport socket = new ConnectionFactory().createConnection(tranCfg,UUID.randomUUID());
			socket.connect();
			
			TranReader reader = new TcpTransportReader(rbuffer, socket);
			return new DefaultPacketHandler(pCfg, tranCfg, socket, rbuffer, reader);
		}
		
		throw new ClassNotFoundException("DefaultPacketHandlerFactory" + StringResolver.getString2(R.string.TRANREADER_NOIMPL));
	}

}
