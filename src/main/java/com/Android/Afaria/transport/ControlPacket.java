package com.Android.Afaria.transport;

/**
 * Negative acknowledgement (NAK) command packet, which the client sends to cancel a session.
 */
public class ControlPacket extends Packet
{
	/** This constructor supports the packet factory **/
	ControlPacket()
	{
	}

	ControlPacket( int initialOutSize )
	{
		super( initialOutSize );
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
		return PacketType.nak();
	}
}
