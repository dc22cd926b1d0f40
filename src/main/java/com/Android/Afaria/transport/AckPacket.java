/*
 * Ack packet for the packet factory: flagged as a command packet rather than a data packet, with
 * its type from PacketType.getAckPacketType().
 */
package com.Android.Afaria.transport;

public class AckPacket extends Packet {

	/** This constructor supports the packet factory **/
	AckPacket() {
	}

	protected AckPacket( int initialOutSize ) {
		super(initialOutSize);
	}
	protected AckPacket( byte[] buffer ) {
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
		return PacketType.getAckPacketType();
	}
}
