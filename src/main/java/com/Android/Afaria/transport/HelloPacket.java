/*
 * Hello packet: flagged as a data packet, not a command packet; getType returns the same value as
 * ConnectPacket, so the type byte alone does not tell the two apart.
 */
package com.Android.Afaria.transport;

public class HelloPacket extends Packet {
	
	/** This constructor supports the packet factory **/
	HelloPacket() {
	}

	protected HelloPacket( int initialOutSize ) {
		super(initialOutSize);
	}
	protected HelloPacket( byte[] buffer ) {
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
	public byte getType() {
		return PacketType.getConnectPacketType();
	}
	
}
