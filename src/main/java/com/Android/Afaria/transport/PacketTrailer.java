package com.Android.Afaria.transport;

import com.Android.Afaria.tools.io.RWExportable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The <code>PacketTrailer</code> contains data members and methods for a
 * packet trailer: a 16-bit checksum followed by an end-of-transmission byte.
 */

public class PacketTrailer extends RWExportable
{
	private int xntcrc;
	private byte xnteot;

	public int getXntcrc() { return xntcrc; }
	public void setXntcrc(int v) {xntcrc = v;}
	public byte getXnteot() { return xnteot; }
	public void setXnteot(byte v) {xnteot = v;}
	
	/**
	 * The trailer is 3 bytes: a 16-bit checksum, then the end-of-transmission byte. Only the
	 * checksum's low 16 bits are written, and they are read back unsigned as 0..65535.
	 */
	public void exportObject(DataOutput buf) throws IOException
	{
		buf.writeShort(xntcrc);
		buf.writeByte(xnteot);
	}
	public void importObject(DataInput in) throws IOException
	{
		xntcrc = in.readUnsignedShort();
		xnteot = in.readByte();
	}

}
