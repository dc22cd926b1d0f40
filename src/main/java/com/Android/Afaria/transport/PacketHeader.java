package com.Android.Afaria.transport;

import java.io.DataOutput;
import java.io.IOException;

import unnamed.AbstractDataIo;

public class PacketHeader extends AbstractDataIo
{
    private byte type;
    private int sequence;

    public void setType( byte type )
    {
        this.type = type;
    }

    public void setSequence( int sequence )
    {
        this.sequence = sequence;
    }    

    /**
     * Sequence goes first, then type. writeShort keeps only the low 16 bits, so 70000 is written
     * as 4464.
     */
    public void writeTo( DataOutput stream ) throws IOException
    {
        stream.writeShort( this.sequence );
        stream.writeByte( this.type );
    }
}
