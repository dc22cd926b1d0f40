package com.Android.Afaria.transport;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import unnamed.AbstractDataIo;

/**
 * readHeader takes 7 bytes: four single bytes, an unsigned 16-bit length and a checksum byte. Byte
 * order follows the DataInput passed in.
 */
public class InboundHeader extends AbstractDataIo
{
	private byte protocol;
	private byte category;
	private byte priority;
	private byte options;
	private int length;
	private byte checksum;

	byte getProtocol()
	{
		return protocol;
	}
	
	void setProtocol(byte protocol) 
	{
		this.protocol = protocol;
	}

	void setLength(int length)
	{
		this.length = length;
	}

	public void readHeader(DataInput in) throws IOException
	{
		this.protocol = in.readByte();
		this.category = in.readByte();		
		this.priority = in.readByte();
		this.options = in.readByte();
		// Read as unsigned, so the value is 0 to 65535. writeTrailingFields writes back only the
		// low 16 bits.
		this.length = in.readUnsignedShort();		
		this.checksum = in.readByte();		
	}	

	/**
	 * Together with writeTrailingFields, this writes the same 7 bytes that readHeader consumes.
	 */
	public void writeLeadingFields(DataOutput out) throws IOException
	{
		out.writeByte(this.protocol);
		out.writeByte(this.category);
		out.writeByte(this.priority);
		out.writeByte(this.options);		
	}
	
	byte getCategory() 
	{
		return category;
	}

	void setCategory(byte category) 
	{
		this.category = category;
	}

	public void writeTrailingFields(DataOutput out) throws IOException
	{		
		out.writeShort(this.length);
		out.writeByte(this.checksum);		
	}

	byte getPriority() 
	{
		return priority;
	}
	
	void setPriority(byte priority) 
	{
		this.priority = priority;
	}

	byte getOptions() 
	{
		return options;
	}
	
	void setOptions(byte options) 
	{
		this.options = options;
	}
	
	int getLength() 
	{
		return length;
	}

	void setChecksum(byte checksum)
	{
		this.checksum = checksum;
	}
	
	byte getChecksum() 
	{
		return checksum;
	}
	
	/**
	 * Zeroes every field so the header can be reused for the next packet.
	 */
	void reset() 
	{
		this.protocol = 0;
		this.category = 0;
		this.priority = 0;
		this.options = 0;
		this.length = 0;
		this.checksum = 0;
	}
}
