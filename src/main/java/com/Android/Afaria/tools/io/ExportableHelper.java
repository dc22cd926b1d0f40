/*
 * Static helpers that write and read strings, C-style second counts and padding bytes for classes
 * that serialize themselves field by field. Strings go as a 16-bit length plus one byte per
 * character, as a zero-padded fixed-width field, or null-terminated when the width is negative.
 * Each writer must be paired with the reader that expects the same layout.
 */
package com.Android.Afaria.tools.io;

import com.Android.Afaria.tools.ByteConverter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

public class ExportableHelper { 

	public static void exportStringBytesWithLen(DataOutput outputStream, String str) throws IOException
	{
		if (str == null)
			outputStream.writeShort(0);
		else
		{
			outputStream.writeShort(str.length());
			outputStream.writeBytes(str);
		}
	}
	
	public static String importStringBytesWithLen(DataInput inputStream) throws IOException
	{
		// readShort is signed, so a prefix above 32767 comes back negative and, like zero, gives
		// an empty string rather than null; a null written above reads back as "".
		int nSize = inputStream.readShort();
		String s = null;
		if (nSize > 0)
		{	
			byte[] bytes = new byte[nSize];
			for (int i = 0; i < nSize; i++)
				bytes[i] = inputStream.readByte();
		
			s= new String(bytes, "UTF-8");
		}		
		else
			s = new String();
		return s;
	}
	
	public static final String importStringBytes(DataInput in, int size) throws IOException
	{
		// A negative size means read up to a zero byte with no fixed width; the buffer starts at
		// 128 bytes and grows by 128, so the 129th byte enlarges it to 256.
		boolean bExpand = false;
		final  int ALLOC = 128;
		if (size < 0)
		{
			bExpand = true;
			size = ALLOC;
		}

		byte[] bytes = null;
		String s = null;
		if (size > 0)
		{	
			
			bytes = new byte[size];
			int i = 0;
			for ( ; i < size || bExpand; i++)
			{
				byte b = in.readByte();
				if (b == 0x0)
					break;
				if (i == bytes.length && bExpand)
				{
					size += ALLOC; // expand by this 
					byte[] keepold = bytes;
					bytes = new byte[size];
					System.arraycopy(keepold, 0, bytes, 0, keepold.length);				
				}
				bytes[i] = b;
			}
			// With a fixed width the rest of the field is consumed so the next field starts in the
			// right place; the terminating zero was already read, so for size 8 and "abc" the loop
			// reads 4 bytes and this reads 4.
			if (bExpand == false)
				for (int j = i + 1; j < size; j++)
					in.readByte(); // gobble up the remaining extra bytes
			s= new String(bytes, 0, i, "UTF-8");
		}		
		else
			s = new String();
		return s;
	}
	
	public static final void exportStringBytes(DataOutput out, String str, int size) throws IOException
	{

		if (str == null)
		{
			writeFiller(out, size,  0);
		}
		else
		{
			// Size 0 writes only the characters, a negative size adds one zero, and a positive
			// size pads with zeros; "ab" with size 5 gives a, b, 0, 0, 0.
			if (size == 0)
				size = str.length();
			else if (size < 0)
				size = str.length() + 1;  // +1 adds in null
			
			if (str.length() > size)
				throw new IOException("String too long");
			out.writeBytes(str);
			if (size > str.length())
			{
				for (int i = str.length(); i < size; i++)
					out.writeByte(0);
			}
		}
	}
	
	public static final void exportStringBytesWithNull(DataOutput out, String str, int size) throws IOException
	{

		if (str == null)
		{
			writeFiller(out, size,  0);
		}
		else
		{
	
			// Like exportStringBytes but adds one more zero after the field, so "ab" with size 4
			// writes 5 bytes and with size -1 writes 4.
			if (size == 0)
				size = str.length();
			else if (size < 0)
				size = str.length() +1;  // +1 adds in null
			
			if (str.length() > size)
				throw new IOException("String too long");
			out.writeBytes(str);
			if (size > str.length())
			{
				for (int i = str.length(); i < size; i++)
					out.writeByte(0);
			}
			
			out.writeByte(0); // force null termination
		}
		
	}
	
	/**
	 * Reads 32-bit seconds, passes them through ByteConverter.toUnsignedLong and scales to milliseconds; 1
	 * becomes 1000 ms.
	 */
	public static final Date importCTime(DataInput in) throws IOException
	{		
		Date d = new Date();
		int ctime = in.readInt(); // ctime value
		d.setTime(ByteConverter.toUnsignedLong(ctime) * 1000L);
		return d;
	}
	
	public static final void exportCTime(DataOutput outputStream, Date d) throws IOException
	{		
		// Milliseconds are truncated to whole seconds, so 1500 ms becomes 1.
		if (d == null)
			d = new Date(0);
		long time_t = d.getTime()/1000L;
		outputStream.writeInt((int) time_t);
	}
	
	public static final void writeFiller(DataOutput outputStream, int nBytes, int nValue) throws IOException
	{
		if (nBytes > 0)
		{	
			byte[] filler = new byte[nBytes];
			for (int i = 0; i < nBytes; i++)
				filler[i] = (byte) nValue;
			outputStream.write(filler, 0, nBytes);
		}
	}
	
	public static final void readFiller(DataInput inputStream, int nBytes) throws IOException
	{
		inputStream.skipBytes(nBytes);
	}
}
