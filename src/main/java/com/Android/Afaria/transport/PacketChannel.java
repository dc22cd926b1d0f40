/*
 * Abstract base for a packet channel over a Transport: subclasses own send and receive buffering,
 * acknowledgement, resending and timer checks, while this class keeps the shared transport and
 * configuration. Output goes straight to the transport's stream through getOutputStream, and the
 * packet configuration is attached after construction.
 */
package com.Android.Afaria.transport;

import java.io.OutputStream;

/*
 * Base class for the packet protocol run over a transport connection.
 */
abstract class PacketChannel {
    /**
     * Set once by the constructor. packetConfig starts null and stays null until setPacketConfig is
     * called.
     */
    private TransportConfig    transportConfig = null;
    private Transport transport = null;
    private PacketConfig           packetConfig = null;
    
    
    /*
     * Constructor
     */
    PacketChannel(TransportConfig transportConfig, Transport transport)
    {
        this.transport = transport;
        this.transportConfig = transportConfig;
    }
            
    abstract void resetSendBuffer();
    abstract int sendWindowLeft();
    abstract void resetRecvBuffer();
    /**
     * A full send buffer is signalled with PacketBufferFullException, which extends IOException,
     * not TransportException, so callers catching only TransportException miss it.
     */
    abstract void sendPacket(Packet packet) throws PacketBufferFullException, TransportException;
    abstract boolean reinit() throws TransportException;
    abstract Packet receivePacket() throws TransportException;
    abstract boolean resendPackets(byte bite) throws TransportException;
    /**
     * Implementations choose between a retransmission timeout and a session timeout; both
     * exceptions extend TransportException.
     */
    abstract void checkPacketTimers(long length)
                       throws PacketRetransmissionTimeoutException,
                       PacketSessionTimeoutException;
    abstract void reset();

    abstract boolean checkPacket(byte bite) throws TransportException;
    abstract boolean ackPacket(byte bite);

    /**
     * Fetched from the transport on every call and not stored here.
     */
    final OutputStream getOutputStream() throws TransportException {
      return (transport.getOutputStream());
    }
    
    /**
     * Null until setPacketConfig has been called.
     */
    final PacketConfig getPacketConfig() {
      
      return(packetConfig);
    }
    
    final TransportConfig getTransportConfig() {
        return(transportConfig);
    }
    
    final void setPacketConfig(PacketConfig packetConfig) {
      this.packetConfig = packetConfig;
    }
    final Transport getTransport() {
      return(transport);
    }
 
}
