/*
 * A file-status record exchanged with a peer, held as plain fields with getters and setters and
 * sent as a fixed 43-byte big-endian layout. exportObject and importObject walk the fields in the
 * same order. Any field that is added, removed or resized must change in both methods together and
 * stay in step with the other end of the connection.
 */
package com.Android.Afaria.tools.os;

import com.Android.Afaria.tools.io.RWExportable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

/**
 * Similar to the struct stat on POSIX systems, a non-POSIX save relevent data in  here
 * This data is sent over the wire, so care should be taken in changing it
 *
 */
public class FileStat extends RWExportable
{
    public String toString()
	{
		String s = new String("");
		s += "ChkSum: " + m_chksum + " ChkSize: " + m_chksize + " Flags: " + m_flags + " Size: " + m_size + " CRC32: " + m_crc32;
		// A missing modification time prints as "null"; otherwise the epoch milliseconds are
		// shown.
		s += " Error: " + m_error + " Count: " + m_count + " Time: " + (m_mTime == null ? "null" : String.valueOf(m_mTime.getTime())) + " HasVersion: " + m_hasVersionInfo;
		s += " VersionMS: " + m_fileVersionMS + " VersionLS " + m_fileVersionLS;
		return s;
	}
	 public short getChkSum() {return m_chksum;}
	 public void setChkSum(short v) { m_chksum = v;}
	 
	 public int getChkSize() {return m_chksize;}
	 public void setChkSize(int v) { m_chksize = v;}
	 
	 public int getFlags() {return m_flags;}
	 public void setFlags(int v) { m_flags = v;}
	 
	 public int getSize() {return m_size;}
	 public void setSize(int v) { m_size = v;}
	 
	 public int getCRC32() {return m_crc32;}
	 public void setCRC32(int v) { m_crc32 = v;}
	 
	 public Date getMTime() {return m_mTime;}
	 public void setMTime(Date t) { m_mTime = t;}
	 
	 public int getError() {return m_error;}
	 public void setError(int v) { m_error = v;}
	 
	 public int getCount() {return m_count;}
	 public void setCount(int v) { m_count = v;}
	 
	 /**
	  * The version flag is a single byte on the wire; both version words follow it whether or not
	  * it is set.
	  */
	 public byte getHasVersion() {return m_hasVersionInfo;}
	 public void setHasVersion(byte v) { m_hasVersionInfo = v;}
	 
	 public int getFileVersionMS() {return m_fileVersionMS;}
	 public void setFileVersionMS(int v) { m_fileVersionMS = v;}
	 
	 public int getFileVersionLS() {return m_fileVersionLS;}
	 public void setFileVersionLS(int v) { m_fileVersionLS = v;}
	 

	 /**
	  * The two short placeholders are always written as zero, whatever m_unused1 and m_unused2
	  * hold; the time takes 4 bytes of whole seconds, with a null time sent as 0.
	  */
	 @Override
	public void exportObject(DataOutput out) throws IOException 
	{
		out.writeShort(m_chksum);
		out.writeInt(m_chksize);
		out.writeShort((short)0); // unused1
		out.writeInt(m_flags);
		out.writeShort((short)0); // unused2
		out.writeInt(m_size);
		out.writeInt(m_crc32);
		exportCTime(out,m_mTime);
		out.writeInt(m_error);
		out.writeInt(m_count);
		out.writeByte(m_hasVersionInfo);
		out.writeInt(m_fileVersionMS);
		out.writeInt(m_fileVersionLS);
		
	}

	@Override
	public void importObject(DataInput in) throws IOException 
	{

		m_chksum = in.readShort();
		 m_chksize = in.readInt();
		 // The placeholder shorts are stored only so the stream advances past them; they are never
		 // exported back.
		 m_unused1 = in.readShort();
		 m_flags = in.readInt();
		 m_unused2 = in.readShort();
		 m_size = in.readInt();
		 m_crc32 = in.readInt(); 
		 m_mTime = importCTime(in);
		 m_error  = in.readInt();
		 m_count  = in.readInt();
		 m_hasVersionInfo = in.readByte();
		 m_fileVersionMS  = in.readInt();
		 m_fileVersionLS =  in.readInt();
	}
	  private short m_chksum = 0;  // at least initialize to 0, there may be none afterwards
	  private int m_chksize = 0;
	  private short m_unused1 = 0;
	  private int m_flags = 0;		
	  private short m_unused2 = 0;
	  private int m_size = 0;
	  private int m_crc32 = 0;  // crc of the transferring data if applicable	  
	  private Date m_mTime = null; // sent as time_t, sec since jan 1 1970
	  private int m_error = 0;
	  /**
	   * A new record counts as one item unless setCount changes it.
	   */
	  private int m_count = 1;
	  private byte m_hasVersionInfo = 0; // used as a bool
	  private int m_fileVersionMS = 0;
	  private int m_fileVersionLS = 0;
}
