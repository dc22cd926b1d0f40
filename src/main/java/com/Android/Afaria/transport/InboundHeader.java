/*
 * Holds the fields of one received header, filled by readHeader or the setters and written back in
 * two parts: writeLeadingFields emits the four single bytes and writeTrailingFields the 16-bit
 * xnhcrc and xnheot, so a caller can place other bytes between them. OutboundHeader.copyFrom reads
 * these getters, taking xnhcrc as its xnsize and xnheot as its xndata.
 */
package com.Android.Afaria.transport;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import unnamed.AbstractDataIo;

/**
 * readHeader takes 7 bytes: four single bytes, an unsigned 16-bit xnhcrc and an xnheot byte. Byte
 * order follows the DataInput passed in.
 */
public class InboundHeader extends AbstractDataIo
{
	private byte xnsoh;
	private byte xnadr;
	private byte xncmd;
	private byte xnseq;
	/**
	 * An int so the 0 to 65535 range of readUnsignedShort fits without sign; writeShort writes
	 * back only the low 16 bits, e.g. 65535 round-trips unchanged while 65536 would be written as
	 * 0.
	 */
	private int xnhcrc;
	private byte xnheot;

	byte getXnsoh()
	{
		return xnsoh;
	}
	
	void setXnsoh(byte xnsoh) 
	{
		this.xnsoh = xnsoh;
	}

	void setXnhcrc(int xnhcrc)
	{
		this.xnhcrc = xnhcrc;
	}

	public void readHeader(DataInput in) throws IOException
	{
		this.xnsoh = in.readByte();
		this.xnadr = in.readByte();		
		this.xncmd = in.readByte();
		this.xnseq = in.readByte();
		this.xnhcrc = in.readUnsignedShort();		
		this.xnheot = in.readByte();		
	}	

	public void writeLeadingFields(DataOutput out) throws IOException
	{
		out.writeByte(this.xnsoh);
		out.writeByte(this.xnadr);
		out.writeByte(this.xncmd);
		out.writeByte(this.xnseq);		
	}
	
	byte getXnadr() 
	{
		return xnadr;
	}

	void setXnadr(byte xnadr) 
	{
		this.xnadr = xnadr;
	}

	public void writeTrailingFields(DataOutput out) throws IOException
	{		
		out.writeShort(this.xnhcrc);
		out.writeByte(this.xnheot);		
	}

	byte getXncmd() 
	{
		return xncmd;
	}
	
	void setXncmd(byte xncmd) 
	{
		this.xncmd = xncmd;
	}

	byte getXnseq() 
	{
		return xnseq;
	}
	
	void setXnseq(byte xnseq) 
	{
		this.xnseq = xnseq;
	}
	
	int getXnhcrc() 
	{
		return xnhcrc;
	}

	void setXnheot(byte xnheot)
	{
		this.xnheot = xnheot;
	}
	
	byte getXnheot() 
	{
		return xnheot;
	}
	
	/**
	 * Zeroes every field, xnhcrc included.
	 */
	void reset() 
	{
		this.xnsoh = 0;
		this.xnadr = 0;
		this.xncmd = 0;
		this.xnseq = 0;
		this.xnhcrc = 0;
		this.xnheot = 0;
	}
}
