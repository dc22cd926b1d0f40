/*
 * Control packet with no payload, registered under PacketType.wak(); being control, it gets the
 * command-size send buffer.
 */
package com.Android.Afaria.transport;

public class KeepAlivePacket extends Packet
{
	
	KeepAlivePacket() 
	{
		super();
	}
	

	@Override
	public boolean isControl() 
	{
		return true;
	}

	@Override
	public boolean hasPayload() 
	{
		return false;
	}

	@Override
	public byte getType() 
	{
		return PacketType.wak();
	}

}
