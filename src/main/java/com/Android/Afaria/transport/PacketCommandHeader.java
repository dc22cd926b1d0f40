package com.Android.Afaria.transport;

import com.Android.Afaria.tools.io.RWExportable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/*****************************************************************************/
/*****************************************************************************/
/**
 * This class represents the header of a command packet and is responsible
 * for its serialization and de-serialization.
 *
 */

public class PacketCommandHeader

extends RWExportable

{

    /*****************************************************************************/
    /*****************************************************************************/
    /**
     * MEMBER VARIABLES
     */

    /**
     * Start Of Header
     */
    private byte  m_xnsoh;
    /**
     * Default address
     */
    private byte  m_xnadr;
    /**
     * Command number
     */
    private byte  m_xncmd;
    /**
     * Packet sequence
     */
    private byte  m_xnseq;

    /**
     * Header checksum.
     */
    private int   m_xnhcrc;
    /**
     * End Of Transmission
     */
    private byte  m_xnheot;

    /*****************************************************************************/
    /*****************************************************************************/
    /**
     * PROPERTIES
     */

    /**
     * Start Of Header
     */
    byte

    getXnsoh

    ()

    {

        return (m_xnsoh);

    }

    void

    setXnsoh

    (byte xnsoh)

    {

        m_xnsoh  = xnsoh;

    }

    /**
     * Default address
     */
    byte

    getXnadr

    ()

    {

        return (m_xnadr);

    }

    void

    setXnadr

    (byte xnadr)

    {

        m_xnadr  = xnadr;

    }

    /**
     * Command number
     */
    byte

    getXncmd

    ()

    {

        return (m_xncmd);

    }

    void

    setXncmd

    (byte xncmd)

    {

        m_xncmd  = xncmd;

    }

    /**
     * Packet sequence
     */
    byte

    getXnseq

    ()

    {

        return (m_xnseq);

    }

    void

    setXnseq

    (byte xnseq)

    {

        m_xnseq  = xnseq;

    }

    /**
     * Header checksum
     */
    int

    getXnhcrc

    ()

    {

        return (m_xnhcrc);

    }

    void

    setXnhcrc

    (int xnhcrc)

    {

        m_xnhcrc = xnhcrc;

    }

    /**
     * End Of Header
     */
    byte

    getXnheot

    ()

    {

        return (m_xnheot);

    }

    void

    setXnheot

    (byte xnheot)

    {

        m_xnheot = xnheot;

    }

    /*****************************************************************************/
    /*****************************************************************************/
    /**
     * PUBLIC METHODS
     */

    /**************************************************************************
     * reset this object's data
     **************************************************************************/
    void reset()
    {
        // After a reset, the next export writes seven zero bytes.
        m_xnsoh = 0;
        m_xnadr = 0;
        m_xncmd = 0;
        m_xnseq = 0;
        m_xnhcrc = 0;
        m_xnheot = 0;
    }

    /**************************************************************************
     * Serialize this object to the provided output stream.
     *************************************************************************/
    @Override
    public void

    exportObject

    (

      DataOutput out

    )

    throws IOException

    {
        // The wire layout is 7 bytes: soh, adr, cmd, seq, a 2-byte checksum, then eot. Byte order
        // is that of the given DataOutput; Packet supplies little-endian streams.
        out.writeByte(m_xnsoh);
        out.writeByte(m_xnadr);
        out.writeByte(m_xncmd);
        out.writeByte(m_xnseq);
        // Only the low 16 bits of the checksum are written, so 0x1ABCD goes out as 0xABCD.
        out.writeShort(m_xnhcrc);
        out.writeByte(m_xnheot);

    }

    /**
     * exportBase followed by exportTrailer writes the same 7 bytes as exportObject, so other bytes
     * can be placed between the two parts.
     */
    public void exportBase(DataOutput out) throws IOException
    {
        out.writeByte( m_xnsoh );
        out.writeByte( m_xnadr );
        out.writeByte( m_xncmd );
        out.writeByte( m_xnseq );
    }

    public void exportTrailer(DataOutput out) throws IOException
    {
        out.writeShort( m_xnhcrc );
        out.writeByte( m_xnheot );
    }

/**************************************************************************
 * Construct this object by reading data from the provided input stream.
 *************************************************************************/



    @Override
    public void importObject

    (

      DataInput in

    )

    throws IOException

    {
        // read the fields in the order they were written on other side
        m_xnsoh = in.readByte();
        m_xnadr = in.readByte();
        m_xncmd = in.readByte();
        m_xnseq = in.readByte();
        // Read unsigned, so the checksum comes back as 0 to 65535. It is never negative, even when
        // the written short had its top bit set.
        m_xnhcrc = in.readUnsignedShort();
        m_xnheot = in.readByte();
    }
}
