/*
 * Disconnect packet: flagged as a command packet rather than a data packet, and reports
 * PacketType.getDisconnectPacketType() as its type.
 */
package com.Android.Afaria.transport;

public class DisconnectPacket extends Packet {
	DisconnectPacket() {
	}

	protected DisconnectPacket( int initialOutSize ) {
		super(initialOutSize);
	}
	protected DisconnectPacket( byte[] buffer ) {
		super(buffer);
	}
	@Override
	public boolean isCmdPkt() {
		return true;
	}
	@Override
	public boolean isDataPkt() {
		return false;
	}
	@Override
	public byte getType()
	{
		return PacketType.getDisconnectPacketType();
	}
}
