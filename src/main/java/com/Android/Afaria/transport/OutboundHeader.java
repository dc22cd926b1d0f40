package com.Android.Afaria.transport;

import java.io.DataOutput;
import java.io.IOException;

import unnamed.AbstractDataIo;

/**
 * Outbound copy of a header. copyFrom takes every field from an inbound header, xndata included.
 */
public class OutboundHeader extends AbstractDataIo
{
	private byte xnsoh;
	private byte xnadr;
	private byte xncmd;
	private byte xnseq;
	private int xnsize;
	private byte xndata;

	byte getXncmd() 
	{
		return this.xncmd;
	}

	void setXnsoh(byte xnsoh) 
	{
		this.xnsoh = xnsoh;
	}
	
	void setXnsize(int xnsize)
	{
		this.xnsize = xnsize;
	}

	void copyFrom(InboundHeader inHeader)
	{
		this.xnsoh = inHeader.getXnsoh();
		this.xnadr = inHeader.getXnadr();
		this.xncmd = inHeader.getXncmd();
		this.xnseq = inHeader.getXnseq();
		this.xnsize = inHeader.getXnhcrc();
		this.xndata = inHeader.getXnheot();
	}

	/**
	 * Writes 6 bytes; xndata is not included. writeShort keeps only the low 16 bits of
	 * xnsize.
	 */
	public void writeHeader(DataOutput out) throws IOException
	{
		out.writeByte(this.xnsoh);
		out.writeByte(this.xnadr);
		out.writeByte(this.xncmd);
		out.writeByte(this.xnseq);		
		out.writeShort(this.xnsize);		
	}

	byte getXnseq() 
	{
		return xnseq;
	}

	void setXnadr(byte xnadr) 
	{
		this.xnadr = xnadr;
	}

	int getXnsize() 
	{
		return xnsize;
	}

	void setXncmd(byte xncmd) 
	{
		this.xncmd = xncmd;
	}

	public byte getXndata()
	{
		return this.xndata;
	}


	void setXnseq(byte xnseq) 
	{
		this.xnseq = xnseq;
	}

	public void setXndata(byte xndata)
	{
		this.xndata = xndata;		
	}
}
