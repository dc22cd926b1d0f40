package com.Android.Afaria.transport;

/**
 * Base for protocol-specific handlers. Subclasses build and send their own packets, while config
 * and window queries go through the SlidingWindowProtocol given to setProtocol.
 */
public abstract class PacketHandler
{
   /**
	 * <code>m_protocol</code> is reference to the Sliding Window Protocol class
	 * that sends and receives packets.
	 */
   private SlidingWindowProtocol  m_protocol;
   /**
   * <code>m_noninteractive</code> is the client-initiated flag.
   */
	private boolean m_noninteractive;
	
	// needs to be implemented by the protocol stacks so they can create their own types of packets
	
	/**
	 * Get a received Packet object by its hash.
	 * @param packetHash packet hash
	 * @return the packet object
	*/
	
	public abstract Packet getRecvPacketObjectFromHash(int packetHash);
	
	public abstract Packet getSendPacketObjectFromHash(int packetHash);
	
	public abstract Packet getNextPacket() throws TransportException;	
	public abstract Packet newHelloPacket();
	public abstract Packet newHelloPacketCopy();
	public abstract Packet newAbortPacket();
	public abstract Packet newAbortPacketCopy();
	public abstract Packet newDisconnectPacket();
	public abstract Packet newDisconnectPacketCopy();
	public abstract Packet newWaitAcknowledgePacket();
	public abstract Packet newWaitAcknowledgePacketCopy();
	public abstract Packet newDataPacket();
	public abstract Packet newDataPacketCopy();
	public abstract Packet newAcknowledgePacket();
	public abstract Packet newAcknowledgePacketCopy();
	
	public abstract void sendPacket(Packet p) throws TransportException;
	public abstract void reinitPacket() throws TransportException;
	abstract void preAllocateSendBuffers();
	
	/**
	 * This and the other protocol accessors, except close, use m_protocol unchecked, so
	 * setProtocol must have been called with a non-null protocol first.
	 */
	public PacketConfig getPacketConfig()
	{
		return m_protocol.getPacketConfig();
	}
	
	protected void setPacketConfig(PacketConfig packetConfig)
	{
		m_protocol.setPacketConfig(packetConfig);
	}
	
	public TransportConfig getTransportConfig()
	{
		return m_protocol.getTransportConfig();
	}
	
	protected void setProtocol(SlidingWindowProtocol protocol)
	{
		m_protocol = protocol;
	}
	
	public final void setClientInitiated(boolean t) 
	{ 
		m_noninteractive = t; 
	}
	
	public final boolean getClientInitiated() 
	{ 
		return m_noninteractive; 
	}
	
	public int getSendWindow() 
	{		
		return m_protocol.sendWindowLeft();
	}
	
	/**
	 * Does nothing when no protocol has been set.
	 */
	public void close()
	{
		if ( m_protocol != null )
		{
			m_protocol.close();	
		}
	}
	
	protected SlidingWindowProtocol getProtocol()
	{
		return m_protocol;
	}
	
	/**
	 * Package-private, so only classes in this package can subclass. The flag starts true and the
	 * protocol starts null.
	 */
	PacketHandler()
	{
		m_noninteractive = true; 
		m_protocol = null;
	}
	
}
