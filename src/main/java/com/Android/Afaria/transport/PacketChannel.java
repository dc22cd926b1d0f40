package com.Android.Afaria.transport;

import java.io.OutputStream;

/*
 * Base class for the packet protocol run over a transport connection.
 */
abstract class PacketChannel {
    /**
     * Set once by the constructor. handler starts null and stays null until setHandler is called.
     */
    private TransportConfig    manager = null;
    private Transport connection = null;
    private PacketConfig           handler = null;
    
    
    /*
     * Constructor
     */
    PacketChannel(TransportConfig manager, Transport connection)
    {
        this.connection = connection;
        this.manager    = manager;
    }
            
    abstract void resetSendBuffer();
    abstract int sendWindowLeft();
    abstract void resetRecvBuffer();
    abstract void sendPacket(Packet packet) throws PacketBufferFullException, TransportException;
    abstract boolean reinit() throws TransportException;
    abstract Packet receivePacket() throws TransportException;
    abstract boolean resendPackets(byte bite) throws TransportException;
    /**
     * Expected to throw PacketRetransmissionTimeoutException when a packet should be resent, and
     * PacketSessionTimeoutException once the resends are used up.
     */
    abstract void checkPacketTimers(long length)
                       throws PacketRetransmissionTimeoutException,
                       PacketSessionTimeoutException;
    abstract void reset();

    abstract boolean checkPacket(byte bite) throws TransportException;
    abstract boolean ackPacket(byte bite);

    /**
     * Delegates to the connection given to the constructor; there is no stream of its own.
     */
    final OutputStream getOutputStream() throws TransportException {
      return (connection.getOutputStream());
    }
    
    /**
     * Null until setHandler has been called.
     */
    final PacketConfig getHandler() {
      
      return(handler);
    }
    
    final TransportConfig getManager() {
        return(manager);
    }
    
    final void setHandler(PacketConfig handler) {
      this.handler = handler;
    }
    final Transport getConnection() {
      return(connection);
    }
 
}
