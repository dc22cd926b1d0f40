/*
 * Holds the size, modification time, checksum and count figures for a file or folder and writes
 * them as one binary record of fixed field order through DataOutput. Callers fill the fields with
 * the setters before calling writeTo; any field left unset is written with its default.
 */
package com.Android.Afaria.tools.os;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

import unnamed.AbstractDataIo;

public class FileStats extends AbstractDataIo 
{

	private Date			modTime = null;
	private short			checksum = 0;
	private int				checksumSize = 0;
	private short			reservedShort1 = 0;
	private int 			flags = 0;
	private short			reservedShort2 = 0;
	private int				size = 0;
	private int				crc32 = 0;
	private int				errorCode = 0;
	/**
	 * Starts at 1, so a single-file record counts itself unless setCount changes it.
	 */
	private int 			count = 1;
	private byte			hasVersion = 0;
	private int 			versionMs = 0;
	private int 			versionLs = 0;
	
	public int getSize()
	{
		return size;
	}

	public void setChecksumSize( int cSize )
	{
	  checksumSize = cSize;
	}
	
	/**
	 * Fields go out in this exact order, and readers depend on it. Shorts take 2 bytes, ints 4 and
	 * hasVersion 1, so changing the order or a type shifts every later field.
	 */
	public void writeTo(DataOutput out) throws IOException 
	{	
		out.writeShort(checksum);
		out.writeInt(checksumSize);
		out.writeShort(reservedShort1);
		out.writeInt(flags);
		out.writeShort(reservedShort2);
		out.writeInt(size);
		out.writeInt(crc32);
		writeDate(out, modTime);
		out.writeInt(errorCode);
		out.writeInt(count);
		out.writeByte(hasVersion);
		out.writeInt(versionMs);
		out.writeInt(versionLs);
  }


	public void setTime(java.util.Date time)
	{
		modTime = time;
	}

	public void setChecksum(short chksum)
	{
		checksum = chksum;
	}
	
	/**
	 * Returns null until setTime has been called.
	 */
	public java.util.Date getTime2()
	{
		return modTime;
	}
	
	public void setFlags( int theFlags )
	{
		flags = theFlags;
	}

	public void setSize( int newSize )
	{
		size = newSize;
	}

	public void setCount( int newCount )
	{
		count = newCount;
	}


	@Override
	public String toString()
	{
		// If modTime has not been set, the time is shown as "null".
		return "ChkSum: " + checksum + " ChkSize: " + checksumSize + " Flags: " + flags + " Size: "
		+ size + " CRC32: " + crc32 + " Error: " + errorCode + " Count: " + count + " Time: " +
		(modTime != null ? String.valueOf(modTime.getTime()) : "null") + " HasVersion: " + hasVersion + " VersionMS: " + versionMs + " VersionLS " + versionLs;
	}
		
}
