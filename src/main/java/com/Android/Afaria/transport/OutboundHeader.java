package com.Android.Afaria.transport;

import java.io.DataOutput;
import java.io.IOException;

import unnamed.AbstractDataIo;

/**
 * Outbound copy of a header. copyFrom takes every field from an inbound header, checksum included.
 */
public class OutboundHeader extends AbstractDataIo
{
	private byte protocol;
	private byte category;
	private byte priority;
	private byte options;
	private int length;
	private byte checksum;

	byte getPriority() 
	{
		return this.priority;
	}

	void setProtocol(byte protocol) 
	{
		this.protocol = protocol;
	}
	
	void setLength(int length)
	{
		this.length = length;
	}

	void copyFrom(InboundHeader inHeader)
	{
		this.protocol = inHeader.getProtocol();
		this.category = inHeader.getCategory();
		this.priority = inHeader.getPriority();
		this.options = inHeader.getOptions();
		this.length = inHeader.getLength();
		this.checksum = inHeader.getChecksum();
	}

	/**
	 * Writes 6 bytes; the checksum is not included. writeShort keeps only the low 16 bits of
	 * length.
	 */
	public void writeHeader(DataOutput out) throws IOException
	{
		out.writeByte(this.protocol);
		out.writeByte(this.category);
		out.writeByte(this.priority);
		out.writeByte(this.options);		
		out.writeShort(this.length);		
	}

	byte getOptions() 
	{
		return options;
	}

	void setCategory(byte category) 
	{
		this.category = category;
	}

	int getLength() 
	{
		return length;
	}

	void setPriority(byte priority) 
	{
		this.priority = priority;
	}

	public byte getChecksum()
	{
		return this.checksum;
	}


	void setOptions(byte options) 
	{
		this.options = options;
	}

	public void setChecksum(byte checksum)
	{
		this.checksum = checksum;		
	}
}
