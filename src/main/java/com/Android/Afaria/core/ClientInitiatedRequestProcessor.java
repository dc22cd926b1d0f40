/*
 * Runs a client-side session start. connect builds the packet handler and moves the client status
 * from trying-to-connect to connected. initialize then encodes a hello request into a packet from
 * that handler and sends it. deinitialize closes the handler. connect must run first, because
 * initialize uses packetHandler() without a null check.
 */
package com.Android.Afaria.core;

import com.Android.Afaria.core.request.HelloRequest;
import com.Android.Afaria.tools.ALog;
import com.Android.Afaria.transport.DefaultPacketHandlerFactory;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.PacketConfig;
import com.Android.Afaria.transport.PacketHandler;
import com.Android.Afaria.transport.TransportConfig;

class ClientInitiatedRequestProcessor extends RequestProcessor
{
    ClientInitiatedRequestProcessor(PacketConfig pcfg,
                                    TransportConfig tcfg) 
	throws java.lang.ClassNotFoundException, java.io.IOException
    {
        super(pcfg, tcfg);
    }
    
    public void connect() throws Exception
    {
        setClientStatus(8 /*ClientStatusTryingToConnect*/);
        // The factory receives this processor along with both configs.
        setupTransport(new DefaultPacketHandlerFactory().newPacketHandler(
                           packetConfig(), transportConfig(), this), null);
        
	// Without a handler, connect throws a bare Exception and the status stays at 8.
	if( packetHandler() == null )
	    throw new Exception();

        ALog.d("Session", "Connected to " + transportConfig().getAddress() 
               + ":" + transportConfig().getPort() + " ok.");
        
        setClientStatus(32 /*ClientStatusConnectedToServer*/);
    }

    protected void initialize() throws Exception {

      HelloRequest hello = new HelloRequest(packetConfig());

      Packet pkt = packetHandler().newHelloPacket();
      // Fails before the status moves to 16 or anything is encoded.
      if( pkt == null )
        throw new Exception();

      Core.setClientStatus(16); /* ClientStatusInitializing */

      hello.encode(pkt);

      ALog.d("Session", "Sending Hello Packet");

      packetHandler().sendPacket(pkt);
    }

    protected void deinitialize() {
        PacketHandler ph = packetHandler();
        // Skips the close when no handler is set.
        if( ph != null )
            ph.close();
    }
    
}
