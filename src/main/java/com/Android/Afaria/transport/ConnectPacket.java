/*
 * Connect packet: flagged as a data packet rather than a command packet, with its type from
 * PacketType.getConnectPacketType(); the constructors pass their size or buffer to Packet.
 */
package com.Android.Afaria.transport;

public class ConnectPacket extends Packet {
	/** This constructor supports the packet factory **/
	ConnectPacket() {
	}

	protected ConnectPacket( int initialOutSize ) {
		super(initialOutSize);
	}
	protected ConnectPacket( byte[] buffer ) {
		super(buffer);
	}
	@Override
	public boolean isCmdPkt() {
		return false;
	}
	@Override
	public boolean isDataPkt() {
		return true;
	}
	@Override
	public byte getType()
	{
		return PacketType.getConnectPacketType();
	}
	
}
