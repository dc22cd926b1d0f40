/*
 * Holds one outgoing packet's sequence byte and length, plus a reusable byte buffer with a
 * little-endian writer over it; allocate must run before getBytes or getOutput, which use that
 * buffer.
 */
package com.Android.Afaria.transport;

import com.Android.Afaria.tools.DebugLogger;

import unnamed.LittleEndianOutput;

class TransportSendBuffer
{
    private byte sequence = 0;
    private int length = 0;
    private ExposedByteArrayOutputStream buffer = null;
    private LittleEndianOutput output = null;
    private int capacity = 0;

    final byte getSequence()
    {
        return this.sequence;
    }

    final void setSequence( byte newSequence )
    {
        this.sequence = newSequence;
    }

    final void setLength( int newLength )
    {
        this.length = newLength;
    }

    final int getLength()
    {
        return this.length;
    }

    /**
     * Reuses the buffer when one exists and capacity is no larger than the last allocated size, so
     * a 512 request followed by a 256 request keeps the 512 buffer; a larger request replaces both
     * stream and writer.
     */
    void allocate( int capacity )
    {
        if( ((this.buffer != null) && (capacity <= this.capacity)) )
        {
            this.buffer.reset();
        }
        else
        {
            if( this.buffer != null )
            {
                DebugLogger.logDebug( "Transport", "TransportSendBuffer: Doing a buffer reallocation from len = " +
                        this.buffer.size() + " to " + capacity );
            }
            buffer = new ExposedByteArrayOutputStream( capacity );

            output = new LittleEndianOutput( buffer );
            this.capacity = capacity;
        }
    }

    final byte[] getBytes()
    {
        return this.buffer.getBuffer();
    }
    
    final LittleEndianOutput getOutput()
    {
        // Every call empties the buffer, so any bytes written before it are discarded.
        this.buffer.reset();
        return output;
    }
}
