/*
 * Packet-level layer of a connection. The constructor wires a Protocol channel over the write
 * transport and the shared read buffer, keeps one receive and one send instance per packet type,
 * sizes the send instances' output buffers, then starts the reader thread. Sends and receives
 * delegate to the channel, and the get*Packet methods hand out the shared send instance for a
 * type. Send buffers are guarded by the "AllocateSendBuffers" condition: releaseSendBuffers
 * allocates the buffers and unlocks it, and getSendPacket waits on it when a buffer is still
 * missing.
 */
package com.Android.Afaria.transport;

import com.Android.Afaria.tools.ConditionSignalManager;
import com.Android.Afaria.tools.DebugLogger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

public class DefaultPacketHandler extends TransportBase
{
	/**
	 * Keyed by the packet type byte widened to int; a later registration of the same type replaces
	 * the earlier one.
	 */
	private Hashtable<Integer, Packet> receivePackets = null;
	private Hashtable<Integer, Packet> sendPackets = null;
	private final TranReader reader;
	
	
	DefaultPacketHandler(PacketConfig config, TransportConfig conxConfig, Transport writeSocket, TranReadBuffer buffer, TranReader tranReader)
			throws TransportException 
	{
		setChannel(new Protocol(conxConfig, config, writeSocket, buffer, this));

		this.receivePackets = new Hashtable<Integer, Packet>();
		this.sendPackets = new Hashtable<Integer, Packet>();

		registerPackets(new ListenerTransportKind(), new ListenerTransportKind());
		registerPackets(new ControlPacket(), new ControlPacket());
		registerPackets(new PlainClientTransportKind(), new PlainClientTransportKind());
		registerPackets(new TlsClientTransportKind(), new TlsClientTransportKind());
		registerPackets(new XpkPacket(), new XpkPacket());
		registerPackets(new KeepAlivePacket(), new KeepAlivePacket());
		registerPackets(new DefaultTransportOptions(), new DefaultTransportOptions());
		registerPackets(new SequencePacket(), new SequencePacket());
		registerPackets(new AbortPacket(), new AbortPacket());
		// the Hello is written before the server's accept configures the protocol
		ConditionSignalManager.getInstance().register("AllocateSendBuffers");
		// Allocates every send buffer right away and unlocks the condition registered just above,
		// so getSendPacket callers normally find buffers ready.
		releaseSendBuffers();

		DebugLogger.logDebug("Transport", "Packet factory m_classes has " + this.receivePackets.size() + " elements");

		this.reader = tranReader;
		// let the reader prepare its connection, then start its thread
		tranReader.shutdown();
		tranReader.start();
	}	
	
	/**
	 * Each direction gets its own instance, so receive and send state for one type stay apart.
	 */
	private void registerPackets(Packet in, Packet out)
	{
		receivePackets.put((int) in.getType(), in);
		sendPackets.put((int) out.getType(), out);
	}
	
	
	/**
	 * Acquire a packet from the input stream.
	 * 
	 * @return Packet next available packet off of the input stream.
	 * @throws TransportException
	 */
	@Override
	public Packet receivePacket() throws TransportException 
	{
		return getChannel().receivePacket();
	}

	/**
	 * Returns the registered receive packet instance for the packet type
	 * specified by the packetId parameter.
	 * 
	 * @param packetId The packet type.
	 * @return Packet The registered packet instance, or null if no packet
	 * is registered for the given packet id.
	 */
	@Override
	public Packet getPacketById(int packetId) 
	{
		return receivePackets.get(packetId);
	}

	@Override
	public void sendPacket(Packet packet) throws TransportException 
	{
		try
		{
			// A full packet buffer is turned into a TransportException carrying only the original
			// message.
			getChannel().sendPacket(packet);
		} 
		catch (PacketBufferFullException e) 
		{
			DebugLogger.logError("Transport", "PacketHandler.sendPacket exception ");
			throw new TransportException(e.getMessage());
		}		
	}
	
	@Override
	public Packet createPacket() 
	{
		return newOutgoingPacket();
	}	

	/**
	 * Precondition: packetId must be registered, or the lookup returns null and the buffer check
	 * throws a NullPointerException. When the buffer is missing it waits only if isLocked reports
	 * false; an interruption or unknown condition is logged, and the packet comes back possibly
	 * still without a buffer.
	 */
	public Packet getSendPacket(int packetId) 
	{
		Packet packet = sendPackets.get(packetId);

		if(packet.getOutputBuffer() == null)	// send buffers not allocated yet
		{
			ConditionSignalManager csm = ConditionSignalManager.getInstance();
			csm.register("AllocateSendBuffers");
			try
			{
				// wait up to 3 seconds for the buffers to be allocated
				if(csm.isLocked("AllocateSendBuffers") == false)
				{	
					csm.waitForSignal("AllocateSendBuffers", 3000L);
					// Re-reads the same table entry; releaseSendBuffers fills the buffer in place
					// on that same object.
					packet = sendPackets.get(packetId);
				}
			}
			catch(NoSuchElementException nse)
			{
				DebugLogger.logError("Transport", "Exception: ", nse);
			}
			catch(InterruptedException e)
			{
				DebugLogger.logError("Transport", "Exception: ", e);	
			}
		}

		return packet;
	}

	/**
	 * The request, reply, data, final and ack getters each map to one PacketType code and return
	 * the shared registered instance, so two callers get the same packet object.
	 */
	@Override
	public Packet getRequestPacket() 
	{
		return getSendPacket(PacketType.cnt());
	}

	@Override
	public Packet getReplyPacket() 
	{
		return getSendPacket(PacketType.wak());
	}

	@Override
	public Packet getDataPacket() 
	{
		return getSendPacket(PacketType.dat());
	}

	@Override
	public Packet getFinalPacket() 
	{
		return getSendPacket(PacketType.nak());
	}

	@Override
	public Packet getAckPacket() 
	{
		return getSendPacket(PacketType.ack());
	}

	public Packet newOutgoingPacket() 
	{
		// Unlike the get* methods, this builds a fresh SequencePacket sized by the configured
		// minimum packet size.
		return new SequencePacket(getConfig().getMinPacketSize());
	}

	@Override
	public Packet createControlPacket() 
	{
		// A fresh control packet of the command size, not one of the registered instances.
		return new ControlPacket(GlobalPacketConstants.PACKET_CMDSIZE);
	}

	@Override
	public void flush() throws TransportException
	{
		// Flushing here means reinitialising the channel.
		getChannel().reinit();
	}	
	
	@Override
	void releaseSendBuffers() 
	{
		// Packets that already have an output buffer are skipped, so calling this again allocates
		// only the missing ones. Control packets get the fixed command size, all others the
		// configured packet size.
		Enumeration<Packet> packets = this.sendPackets.elements();

		while(packets.hasMoreElements())
		{
			Packet packet = packets.nextElement();

			if( packet.getOutputBuffer() != null)
			{
				continue;
			}
			else
			{
				int bufSize = 0;

				if(packet.isControl() == true)
				{
					bufSize = GlobalPacketConstants.PACKET_CMDSIZE;
				}
				else
				{
					bufSize = getConfig().getPacketSize();
				}

				packet.initOutputBuffer(bufSize);
			}
		}	
		// Unlocked even when nothing was allocated; a condition that was never registered surfaces
		// as NoSuchElementException, which is only logged.
		try
		{
			ConditionSignalManager.getInstance().unlock("AllocateSendBuffers");
		}
		catch(NoSuchElementException nse)
		{
			DebugLogger.logError("Apps", "NoSuchElementException: " + nse.getMessage());				
		}
	}
	
	@Override
	public void close()
	{
		// close resets through TransportBase; release separately deinitialises the reader.
		reset();
	}

	@Override
	public void release()
	{
		reader.deinitialize();
	}
}
