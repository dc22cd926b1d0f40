package com.Android.Afaria.transport;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The <code>SlidingWindowProtocol</code> contains data members and
 * methods of an important class that implements Socket packet I/O.
 *<p>
 *Packets are sent using a "sliding window" mechanism.  This mechanism
 *requires that a packet buffer be maintained, which buffers 
 *packets that have not been acknowledged (ie. a "sliding window" that
 *advances or "slides" in response to acknowledgement packets).
 *<p>
 *<code>SlidingWindowProtocol</code> is an internal class.
 */

abstract class SlidingWindowProtocol
{
   /**
    * <code>m_packetConfig</code> is a reference to a protocol packet configuration class.
    */
   private PacketConfig m_packetConfig = null;

   /**
    * <code>m_transportConfig</code> is a reference to a transport connection configuration class.
    */
   private TransportConfig m_transportConfig;

   
   /**
    * <code>m_connection</code> is a reference to a TransportConnection class.
    */
   private TransportConnection m_connection;
   
   /* Transport Protocol functions */
   /**
    * Reinitialize the protocol.
    * @exception TransportException thrown on error
    */
   
   abstract boolean reinit() throws TransportException;


   /**
    * Construct sliding window protocol object.
    * 
    */
   
   SlidingWindowProtocol(TransportConfig transportConfig, TransportConnection transportConnection)
      throws ClassNotFoundException
   {
      // Both references are stored unchecked. The declared ClassNotFoundException is never thrown
      // by this body, but callers must still handle it.
      m_connection = transportConnection;
      m_transportConfig = transportConfig;
   }
   
   /**
    * Leaves the connection and transport config null. They must be set through the setters before
    * inputStream, outputStream or getTransportConfig are relied on.
    */
   SlidingWindowProtocol()
   {
      m_connection = null;
      m_transportConfig = null;
   }

   /**
    * Constuct and send/enqueue the next packet in the sequence across the protocol.
    * @param pid Packet identifier
    * @exception PacketBufferFullException thrown if the next packet cannot be written 
    */

   abstract void sendPacket(Packet pid) throws PacketBufferFullException, TransportException;

   /**
    * Retransmit all packets currently in the buffer tail.
    * @param trailerType
    * @exception TransportException thrown on retransmission error
    */

   abstract boolean resendPackets(byte trailerType) throws TransportException;

   /**
    * Write all packets currently in the send buffer.
    * @exception TransportException thrown on output write error
    */

   abstract void sendAllBuffers() throws TransportException;

   /**
    * Reset the Packet send buffers so none of the current packets are preserved in
    * the buffer.
    */

   abstract void resetSendBuffer();

   /**
    * Check for invariants (errors) in the sequence of packet buffered in the current connection.
    * @exception TransportException thrown on check error
    */

   abstract boolean checkPacket(byte trailerType) throws TransportException;

   /**
    * Check for session timeout or retransmission timeout.
    * @exception PacketSessionTimeoutException thrown if the last succesfully retramsmitted packet has timed out.
    * @exception PacketRetransmissionTimeoutException thrown if the last retransmitted packet has timed out.
    */

   abstract void checkPacketTimers(long lastChange) throws PacketSessionTimeoutException, PacketRetransmissionTimeoutException;

   /* Receive functions */
   abstract boolean ackPacket(byte trailerType);
   abstract Packet receivePacket() throws PacketSessionTimeoutException, PacketRetransmissionTimeoutException, PacketBadException, TransportException;
   abstract void resetRecvBuffer();
   /**
    * PacketHandler.getSendWindow reports this value directly.
    */
   abstract int sendWindowLeft();
   
   /**
    * m_packetConfig starts null and changes only through this setter, which
    * PacketHandler.setPacketConfig calls.
    */
   final void setPacketConfig(PacketConfig packetConfig) { m_packetConfig = packetConfig; }
   final PacketConfig getPacketConfig() { return m_packetConfig; }
   final void setTransportConfig(TransportConfig transportConfig) { m_transportConfig = transportConfig; }
   final TransportConfig getTransportConfig() { return m_transportConfig; }
   /**
    * Sets the connection.
    */
   final void setTransportConnection(TransportConnection connection) { m_connection = connection; }
   final TransportConnection getTransportConnection() { return m_connection; }

	/**
	 * Both streams are fetched from the connection on every call, so the connection must be set
	 * first or these throw NullPointerException.
	 */
	final InputStream inputStream() throws TransportException { return m_connection.inputStream(); }
	final OutputStream outputStream() throws TransportException { return m_connection.outputStream(); }

	abstract void close();
}
