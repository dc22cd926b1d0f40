/*
 * Packet subclass that reports itself as a command packet, never a data packet, with the wait-ack
 * type taken from PacketType.
 */
package com.Android.Afaria.transport;

/**
 * 
 * 
 * Definition of a Wait Ack Packet
 * 
 */

public class WaitAckPacket extends Packet {
	WaitAckPacket()
	{}
	protected WaitAckPacket(int bufsize)
	{
		super(bufsize);
	}
	protected WaitAckPacket(byte []buffer)
	{
		super(buffer);
	}
	public boolean isCmdPkt()
	{
		return true;
	}
	
	public boolean isDataPkt()
	{
		return false;
	}
	public byte getType()
	{
		return PacketType.getWaitAckPacketType();
	}
}
