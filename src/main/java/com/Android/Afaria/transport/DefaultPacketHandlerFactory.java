package com.Android.Afaria.transport;

import com.Android.Afaria.core.RequestProcessor;
import com.Android.Afaria.tools.ALog;
import com.Android.Afaria.tools.StringRes;

import java.io.IOException;

/**
 *  DefaultPacketHandlerFactory is used by the Request Processor to create and initialize the packet handler.
 *  Implementation dependent
 *  
 */
public class DefaultPacketHandlerFactory implements PacketHandlerFactory
{
	/** This method is the default implementation for this package. It opens
	 *  the connections for the configured transport and creates the matching
	 *  packet handler.
	 */
	public PacketHandler newPacketHandler( PacketConfig packetConfig,
        				               				 TransportConfig transportConfig,
                							 					 RequestProcessor requestProcessor
                							 					)
			throws ClassNotFoundException, IOException, TransportException, TransportCancelException {
		PacketHandler ph = null;
		TranReader tr = null;
		TranReadBuffer trb = null;
    	TransportConnection tc = null;
    	TransportConnection tcWrite = null;
    	trb = new TranReadBuffer (transportConfig.getReaderBufferSize());			
		// HTTP uses separate read and write connections, both created with the same timestamp.
		if(transportConfig instanceof HttpTransportConfig) {
			// separate read and write connections
			long lNow = System.currentTimeMillis();
			TransportConnection readtc = 
				new DefaultTransportConnectionFactory().newTransportConnection(transportConfig, lNow);
			tcWrite = new DefaultTransportConnectionFactory().newTransportConnection(transportConfig, lNow);
			// Both connections are opened before the handler is built, because the handler's
			// constructor starts the reader.
			readtc.open();
			ALog.d("Transport", "HttpRead socket " + readtc.toString());
			tcWrite.open();
			ALog.d("Transport", "HttpWrite socket " + tcWrite.toString());
			//Set read socket - as it is the one on which the callback processing takes place.
			requestProcessor.setActiveConnection(readtc);
			tr = new HttpTranReader (trb, readtc);
			ph = new HttpPacketHandler(packetConfig, transportConfig, tcWrite, trb, tr);     		
		}
		else if(transportConfig instanceof TcpTransportConfig) 
		{
			// TCP uses one connection for both reading and writing; 0 is passed as the timestamp.
			tc = new DefaultTransportConnectionFactory().newTransportConnection(transportConfig, 0);		
			tc.open();	
	    	tr = new TcpTranReader (trb, tc);			
			ph = new DefaultPacketHandler(packetConfig, transportConfig, tc, trb, tr);
		}	
		else
			throw new ClassNotFoundException("DefaultPacketHandlerFactory" + StringRes.load("TRANREADER_NOIMPL"));
		return ph;
	}
	
	/** Same as above but uses the provided connection instead of creating a new one
	 */
	public PacketHandler newPacketHandler( TransportConnection tc,
				                          PacketConfig packetConfig,
						                  TransportConfig transportConfig)  throws ClassNotFoundException, IOException{
		PacketHandler ph = null;
		TranReader tr = null;
		TranReadBuffer trb = null;
		trb = new TranReadBuffer (transportConfig.getReaderBufferSize());		
		if(transportConfig instanceof TcpTransportConfig) {
			tr = new TcpTranReader (trb, tc);			
			ph = new DefaultPacketHandler(packetConfig, transportConfig, tc, trb, tr);
		}
		else
			throw new ClassNotFoundException("DefaultPacketHandlerFactory" + StringRes.load("TRANREADER_NOIMPL"));
		return ph;
	}
		
}
