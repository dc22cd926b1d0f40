/*
 * Packet handler for the HTTP relay path: before the first outgoing packet it writes a POST
 * request header on the write channel, after which packets pass through DefaultPacketHandler
 * unchanged. The URL and headers come from HttpRelaySession (URL prefix, farm id, cookies) and
 * from the HttpSocket (session id, host, port). sendPacket and sendPostHeaders share
 * headerPending, so whichever runs first writes the header and the other then only logs.
 */
package com.Android.Afaria.transport;

import com.Android.Afaria.core.ProductInfo;
import com.Android.Afaria.tools.DebugLogger;

import java.io.OutputStream;

/**
 * Sends all outgoing packets as the body of a single long-running HTTP POST,
 * whose headers are written once before the first packet.
 */
public class HttpPacketHandler extends DefaultPacketHandler 
{
	HttpTranReader reader = null;
	/**
	 * Cleared only after the header bytes are written and flushed, so a failed write leaves it set
	 * and the next send tries the header again.
	 */
	boolean headerPending = true;
	String postHeader = "";
	private OutputStream oHttpStream = null;

	HttpPacketHandler(PacketConfig config, TransportConfig conxConfig, Transport writeSocket, TranReadBuffer buffer, TranReader tranReader) 
			throws TransportException 
	{
		super(config, conxConfig, writeSocket, buffer, tranReader);
		this.reader = (HttpTranReader)tranReader;
	}
	
	@Override
	public void sendPacket(Packet packet) throws TransportException 
	{
		//write our headers if necessary.
		String logData;
		try{
			if(headerPending)
			{
				// Assumes the channel's transport is an HttpSocket, as PacketHandlerFactory builds
				// it; any other type fails the cast, which surfaces as a TransportException.
				oHttpStream = getChannel().getOutputStream();
				HttpSocket httpSocket =(HttpSocket)getChannel().getTransport();
				postHeader = "POST "+ HttpRelaySession.getUrlPrefix() +"/XNet/"+httpSocket.getSessionId()+" HTTP/1.1\r\n";
				postHeader += "Host: "+httpSocket.getRemoteHost()+":"+httpSocket.getRemotePort()+"\r\n";
				postHeader += "FarmID: "+HttpRelaySession.farmId+"\r\n";
				// Cookie headers are added only when relayRequest stored a non-empty value.
				if(HttpRelaySession.homingCookie.length()>0)
				{
					postHeader += "ias-rs-homing-cookie:"+HttpRelaySession.homingCookie+"\r\n";
				}
				if(HttpRelaySession.sessionCookie.length()>0)
				{
					postHeader += "Cookie: ias-rs-sessionid=\""+HttpRelaySession.sessionCookie+"\"; Path=/\r\n";
				}
				postHeader += "IAS-RS-User-Agent: AfariaMain/";
				postHeader += ProductInfo.versionNumber;
				postHeader += "\r\n";
				postHeader += "Connection: Keep-Alive\r\n";
				postHeader += "User-Agent: RemoteWare Client\r\n";
				postHeader += "Expires: Mon, 18 May 1974 00:00:00 GMT\r\n";
				postHeader += "Pragma: no-cache\r\n";
				postHeader += "Accept: */*\r\n";
				postHeader += "Content-type: application/octet-stream\r\n";
				// A fixed length far larger than any single packet, so the body stays open across
				// the many packets written after it.
				postHeader += "Content-length: 999999999\r\n\r\n";
				
				// The logged copy masks cookie values; the bytes sent keep them.
				logData = "m_sendPost: " + "true" + "\n" + HttpRelaySession.hideCookies(postHeader);
				oHttpStream.write(postHeader.getBytes());
				oHttpStream.flush();
				headerPending = false;
			}
			else
			{
				logData = "m_sendPost: " + "false";
			}

			DebugLogger.logDebug("HttpPacketHandler.sendPacket", logData);
		}
		catch(Exception e)
		{
			// Any failure, including the HttpSocket cast, becomes a TransportException with only
			// the original message.
			throw new TransportException(e.getMessage());
		}
		super.sendPacket(packet);
	}

	/**
	 * Same header logic as sendPacket without sending a packet, so the POST can start before any
	 * packet exists.
	 */
	public void sendPostHeaders() throws TransportException 
	{
		//write our headers if necessary.
		String logData;
		try{
			if(headerPending)
			{
				oHttpStream = getChannel().getOutputStream();
				HttpSocket httpSocket =(HttpSocket)getChannel().getTransport();
				postHeader = "POST "+ HttpRelaySession.getUrlPrefix() +"/XNet/"+httpSocket.getSessionId()+" HTTP/1.1\r\n";
				postHeader += "Host: "+httpSocket.getRemoteHost()+":"+httpSocket.getRemotePort()+"\r\n";
				postHeader += "FarmID: "+HttpRelaySession.farmId+"\r\n";
				if(HttpRelaySession.homingCookie.length()>0)
				{
					postHeader += "ias-rs-homing-cookie:"+HttpRelaySession.homingCookie+"\r\n";
				}
				if(HttpRelaySession.sessionCookie.length()>0)
				{
					postHeader += "Cookie: ias-rs-sessionid=\""+HttpRelaySession.sessionCookie+"\"; Path=/\r\n";
				}
				postHeader += "IAS-RS-User-Agent: AfariaMain/";
				postHeader += ProductInfo.versionNumber;
				postHeader += "\r\n";
				postHeader += "Connection: Keep-Alive\r\n";
				postHeader += "User-Agent: RemoteWare Client\r\n";
				postHeader += "Expires: Mon, 18 May 1974 00:00:00 GMT\r\n";
				postHeader += "Pragma: no-cache\r\n";
				postHeader += "Accept: */*\r\n";
				postHeader += "Content-type: application/octet-stream\r\n";
				postHeader += "Content-length: 999999999\r\n\r\n";
				
				logData = "m_sendPost: " + "true" + "\n" + HttpRelaySession.hideCookies(postHeader);
				
				oHttpStream.write(postHeader.getBytes());
				oHttpStream.flush();
				headerPending = false;
			}
			else
			{
				logData = "m_sendPost: " + "false";
			}
			DebugLogger.logDebug("Transport", logData);
		}
		catch(Exception e)
		{
			throw new TransportException(e.getMessage());
		}
	}
	
	/**
	 * Replaces the inherited release: releases the HTTP reader once and drops the reference, so
	 * later calls do nothing.
	 */
	@Override
	public void release()
	{		
		if(reader != null)
		{
			reader.release();
		}
		reader = null;
	}	
}
