package com.Android.Afaria.transport;

import java.io.DataOutput;
import java.io.IOException;

import unnamed.AbstractDataIo;

public class PacketHeader extends AbstractDataIo
{
    private byte xnteot;
    private int xntcrc;

    public void setXnteot( byte xnteot )
    {
        this.xnteot = xnteot;
    }

    public void setXntcrc( int xntcrc )
    {
        this.xntcrc = xntcrc;
    }    

    /**
     * xntcrc goes first, then xnteot. writeShort keeps only the low 16 bits, so 70000 is written
     * as 4464.
     */
    public void writeTo( DataOutput stream ) throws IOException
    {
        stream.writeShort( this.xntcrc );
        stream.writeByte( this.xnteot );
    }
}
