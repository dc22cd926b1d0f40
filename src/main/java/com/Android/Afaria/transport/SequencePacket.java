package com.Android.Afaria.transport;

/**
 * Application data packet (DAT): carries a request or reply payload and a send sequence number.
 */
public class SequencePacket extends Packet
{
	/** This constructor supports the packet factory **/
	SequencePacket()
	{
	}

	SequencePacket( int initialOutSize )
	{
		super( initialOutSize );
	}

	@Override
	public boolean isControl()
	{
		return false;
	}

	@Override
	public boolean hasPayload()
	{
		return true;
	}

	@Override
	public byte getType()
	{
		return PacketType.dat();
	}
}
