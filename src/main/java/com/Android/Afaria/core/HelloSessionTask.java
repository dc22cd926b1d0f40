/*
 * Runs a hello exchange as a request processor. connect() builds a packet channel to the host and
 * port from getAckChannel(), then prepare() fills a request packet through HelloRequest and sends
 * it on that channel, and execute() closes and releases the channel. prepare() and execute() read
 * the channel that connect() stores, so connect() has to come first.
 */
package com.Android.Afaria.core;

import com.Android.Afaria.core.request.HelloRequest;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.PacketConfig;
import com.Android.Afaria.transport.PacketHandlerFactory;
import com.Android.Afaria.transport.TransportBase;
import com.Android.Afaria.transport.TransportConfig;

class HelloSessionTask extends RequestProcessor
{
  HelloSessionTask( PacketConfig packetConfig, TransportConfig transportConfig )
  {
    super( packetConfig, transportConfig );
  }

  @Override
  protected void prepare () throws Exception
  {
    HelloRequest hello = new HelloRequest( getTransport() );
    Packet sendPkt = getChannel().getRequestPacket();
    // A null packet aborts with a bare Exception before the session flag is set or anything is
    // sent.
    if ( sendPkt == null )
    {
      throw new Exception();
    }
    SessionController.setSessionFlags( 16 );
    hello.parseHello( sendPkt );
    DebugLogger.logDebug( "Session", "Sending Hello Packet" );
    getChannel().sendPacket( sendPkt );
  }

  @Override
  protected void execute ()
  {
    TransportBase channel = getChannel();
    if ( channel != null )
    {
      // A failed close is only logged, so release() below still runs either way.
      try
      {
        channel.close();
      }
      catch ( Exception e )
      {
        DebugLogger.logError( "Session", "Closing the connection failed: " + e );
      }
      channel.release();
    }

  }

  @Override
  public void connect () throws Exception
  {
    // Display flag 8 is set before the handler is created and 32 only after it exists; a null
    // handler throws and leaves flag 8 in place.
    setDisplayFlag( 8 );
    setChannel( new PacketHandlerFactory().createPacketHandler( getTransport(), getAckChannel(), this ), null );
    if ( getChannel() == null )
    {
      throw new Exception();
    }
    DebugLogger.logDebug( "Session", "Connected to " + getAckChannel().getHost() + ":" + getAckChannel().getPort() + " ok." );
    setDisplayFlag( 32 );
  }
}
