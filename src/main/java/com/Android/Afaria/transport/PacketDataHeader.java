package com.Android.Afaria.transport;

import com.Android.Afaria.tools.io.RWExportable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The <code>PacketDataHeader</code> contains data varables and methods to
 * a DATA packet header. 
 *<p>
 * Data packet headers are used to support the streaming of data between the
 * client and the server.
 */

public class PacketDataHeader extends RWExportable
{
	/**
	 * <code>m_xnsoh</code> is the Start Of Header (SOH) field.  It is used to
	 * mark the beginning of the header.
	 */
	private byte           m_xnsoh; 
	/**
	 * <code>m_xnadr</code> is the packet routing field.
	 */
	private byte           m_xnadr;
	/**
	 * <code>m_xncmd</code> describes the type of command that this packet represents.
	 */
	private byte	       m_xncmd;
	/**
	 * <code>m_xnseq</code> is the data packet sequence number.
	 */	
	private byte           m_xnseq;
	/**
	 * <code>m_xnsize</code> is the length of the data associated with the
	 * header, written as an unsigned 16-bit value.
	 */
	private int            m_xnsize;
	/**
	 * Neither exportObject nor importObject touches this field. It is filled only by setXndata or
	 * copyFromCommandHeader.
	 */
	private byte           m_xndata;

	byte getXnsoh()   { return m_xnsoh; }
	void setXnsoh(byte v)   { m_xnsoh = v; }
	byte getXnadr()   { return m_xnadr; }
	void setXnadr(byte v)   { m_xnadr = v; }
	byte getXncmd()   { return m_xncmd; }
	void setXncmd(byte v)   { m_xncmd = v; }
	byte getXnseq()   { return m_xnseq; }
	void setXnseq(byte v)   { m_xnseq = v; }
	int getXnsize()   { return m_xnsize; }
	void setXnsize(int v)   { m_xnsize = v; }
   public byte getXndata()   { return m_xndata; }
   public void setXndata(byte v)   { m_xndata = v; }

   /**
    * Writes a 6-byte header: four single bytes, then the size as a big-endian 16-bit value.
    * m_xndata is not written.
    */
   public void exportObject(DataOutput buf)
      throws IOException
   {
      buf.writeByte(m_xnsoh);
      buf.writeByte(m_xnadr);
      buf.writeByte(m_xncmd);
      buf.writeByte(m_xnseq);
      // writeShort keeps only the low 16 bits, so the size must stay within 0..65535 to read back
      // unchanged.
      buf.writeShort(m_xnsize);

   }
   
   public void importObject(DataInput in)
      throws IOException
   {
      m_xnsoh = in.readByte();
      m_xnadr = in.readByte();
      m_xncmd = in.readByte();
      m_xnseq = in.readByte();
      // Read as unsigned, so sizes 32768..65535 come back positive, matching what exportObject
      // wrote.
      m_xnsize = in.readUnsignedShort();
   }
   
   /**
	 * <code>copyFromCommandHeader</code> fills this data header from the
	 * fields of a received command header.
	 *
	 * @param pch The command header to copy from
	 */
	
	void copyFromCommandHeader(PacketCommandHeader pch)
   {
      m_xnsoh = pch.getXnsoh();
		m_xnadr = pch.getXnadr();
		m_xncmd = pch.getXncmd();
		m_xnseq = pch.getXnseq();
		// The command header's checksum and end-of-transmission fields fill this header's size and
		// data fields.
		m_xnsize = pch.getXnhcrc();
		m_xndata = pch.getXnheot();
   }
}
