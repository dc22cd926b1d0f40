/*
 * Abort packet for the packet factory: a control packet with no payload that reports
 * PacketType.abt() as its type; the constructors only hand their size or buffer to Packet.
 */
package com.Android.Afaria.transport;

public class AbortPacket extends Packet {
	/** This constructor supports the packet factory **/
	AbortPacket() {
	}

	protected AbortPacket( int initialOutSize ) {
		super(initialOutSize);
	}
	protected AbortPacket( byte[] buffer ) {
		super(buffer);
	}
	
	@Override
	public boolean isControl() {
		return true;
	}
	@Override
	public boolean hasPayload() {
		return false;
	}
	@Override
	public byte getType()
	{
		return PacketType.abt();
	}
}
