/*
 * Reader side of the HTTP relay: the constructor loads farm id and base path into
 * HttpRelaySession, shutdown sends the GET request on the read socket, and readBuffer strips that
 * GET's response headers before handing reads to TcpTransportReader. DefaultPacketHandler calls
 * shutdown before start, so the GET, preceded by the relay handshake and a reconnect when a farm
 * id is set, goes out before the reader thread reads. getPending and headersRead make the GET and
 * the header skip happen once per reader.
 */
package com.Android.Afaria.transport;

import com.Android.Afaria.core.ProductInfo;
import com.Android.Afaria.tools.DebugLogger;

public class HttpTranReader extends TcpTransportReader 
{
	private boolean getPending = true;
	private boolean headersRead = false;
	
	public HttpTranReader(TranReadBuffer buffer,Transport readSocket) 
	{
		super(buffer, readSocket);
		// Requires readSocket to be an HttpSocket built from an HttpConnectionConfig; otherwise
		// the casts throw ClassCastException.
		HttpConnectionConfig httpConfig = (HttpConnectionConfig)((HttpSocket)readSocket).config;
		HttpRelaySession.farmId = httpConfig.getFarmId();
		HttpRelaySession.basePath = httpConfig.getBasePath();
		// A previous homing cookie is dropped; an empty or null farm id turns off the relay step
		// in shutdown.
		HttpRelaySession.homingCookie = "";
		if((HttpRelaySession.farmId == null) || (HttpRelaySession.farmId.length() <= 0))
		{
			HttpRelaySession.needCookie = false;
		}
		else
		{
			HttpRelaySession.needCookie = true;
		}
	}
	
	@Override
	int readBuffer(byte[] ary, int off, int len) throws TransportException 
	{
		// Headers are consumed one byte at a time, so the first packet byte stays in the stream
		// for super.readBuffer. In that case data is placed at index 0 of ary, ignoring off.
		if(headersRead==false){
			try {
				int offset=0;
				StringBuffer dataBuffer = new StringBuffer();
				byte[] buffer = new byte[4096];
				// skip the HTTP response headers before the packet data
				while(headersRead==false){
					// Reads one byte at a time straight from the socket stream, so no packet bytes
					// are consumed past the blank line.
					int value = ((HttpSocket)this.connection).getInputStream().read();
					if(value==-1){
						throw new TransportException("end of stream before HTTP headers ended");
					}
					++offset;
					dataBuffer.append((char)value);
					String headerText=new String(dataBuffer);
					if(headerText.indexOf("\r\n\r\n")>=0){
						headersRead=true;
						// The search runs after each byte, so the first blank line found ends at
						// the last byte read and offset equals its index plus 4; e.g. 120 header
						// bytes put the blank line at index 116, and 116 + 4 = 120.
						if(offset==(headerText.indexOf("\r\n\r\n")+4)){
							return super.readBuffer(ary, 0, len);	
						}
						else{
							off=headerText.indexOf("\r\n\r\n")+4;
							int ndiff=offset-off;
							System.arraycopy( buffer, off, ary, 0, ndiff);
							return ndiff;
						}	
					}
				}
				return 0;
			} 
			catch(Exception e) 
			{
				DebugLogger.logError("Transport", "com.afaria.client.transport.HttpTranReader.readBuffer() -> Exception Throw Within TRY block "+e);
				// The end-of-stream exception raised above is caught here too and rewrapped with
				// the "TcpTranReader:readBuffer" prefix.
				throw new TransportException("TcpTranReader:readBuffer" + e.getMessage());
			}
		}
		else{
			return super.readBuffer(ary, off, len);
		}
	}
	
	@Override
	public void shutdown()
	{
		String strData;
		boolean bRelayCancelled = false;
		try
		{    
			try
			{
				// getPending is cleared only after the GET bytes are flushed, so a failure leaves
				// it set for another attempt.
				if(getPending) 
				{
					HttpSocket httpSocket= (HttpSocket)connection;
					if(HttpRelaySession.needCookie)
					{       
						try{
							HttpRelaySession.relayRequest((HttpSocket)connection);
							bRelayCancelled = false;
						}
						catch(TransportCancelException tce){
							bRelayCancelled = true;
						}
						catch(Exception e){
							throw e;
						}
						
						// The flag is cleared through setNoDelay(false) before the cancel is
						// reported, so a later relay attempt starts uncancelled.
						if(bRelayCancelled == true){
							httpSocket.setNoDelay(false);
							throw new TransportCancelException();
						}

						// The relay exchange used this connection, so the socket is closed and
						// reconnected before the GET goes out.
						httpSocket.close();
						httpSocket.reconnect();
					}
					// Same header set as HttpPacketHandler's POST, but with the GET method and no
					// body.
					String data="GET "+HttpRelaySession.getUrlPrefix()+"/XNet/"+httpSocket.getSessionId();
					data+=" HTTP/" + "1.1\r\n";
					data+="Host: "+httpSocket.getRemoteHost()+":"+httpSocket.getRemotePort()+"\r\n";
					data+="FarmID: "+HttpRelaySession.farmId+"\r\n";
					data+="IAS-RS-User-Agent: AfariaMain/";
					data+=ProductInfo.versionNumber;
					data+="\r\n";
					if(HttpRelaySession.homingCookie.length()>0){
						data+="ias-rs-homing-cookie:"+HttpRelaySession.homingCookie+"\r\n";
					}
					if(HttpRelaySession.sessionCookie.length()>0){
						data+="Cookie: ias-rs-sessionid=\""+HttpRelaySession.sessionCookie+"\"; Path=/\r\n";
					}
					data+="Connection: Keep-Alive\r\n";
					data+="User-Agent: RemoteWare Client\r\n";
					data+="Expires: Mon, 18 May 1974 00:00:00 GMT\r\n";
					data+="Pragma: no-cache\r\n";
					data+="Accept: */*\r\n\r\n";
					strData =  HttpRelaySession.hideCookies(data);
					((HttpSocket)connection).getOutputStream().write(data.getBytes());
					((HttpSocket)connection).getOutputStream().flush();
					getPending = false;
					strData = "m_sendGet: " + "true" + "\n" + strData;
				} 
				else{
					strData = "m_sendGet: " + "false";
				}
				DebugLogger.logDebug("Transport", strData);
			}
			catch(TransportSSLException tse){
				throw tse;
			}
			catch(TransportCancelException tce){
				throw new TransportCancelException();
			}
			catch(Exception e){
				throw new TransportException();
			}
		}
		catch(Throwable thrown)
		{
			// shutdown declares no checked exceptions, so everything leaves through sneakyThrow
			// unchanged.
			throw sneakyThrow(thrown);
		}
	}
		
	public void release()
	{
		super.deinitialize();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The unchecked cast is erased, so the original throwable propagates; the RuntimeException
		// return type only lets call sites write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
