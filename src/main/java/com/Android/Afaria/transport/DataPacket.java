/*
 * Data packet: flagged as a data packet, not a command packet, and reports
 * PacketType.getDataPacketType(); the constructors forward their size or buffer to Packet.
 */
package com.Android.Afaria.transport;

public class DataPacket extends Packet {

	/** This constructor supports the packet factory **/
	DataPacket() {
	}

	protected DataPacket( int initialOutSize ) {
		super(initialOutSize);
	}
	protected DataPacket( byte[] buffer ) {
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
		return PacketType.getDataPacketType();
	}
}
