package com.Android.Afaria.transport;

import com.Android.Afaria.tools.DebugLogger;
import unnamed.LittleEndianOutput;

/**
 * The <code>PacketSendBuffer</code> class is used by the 
 * <code>SlidingWindowProtocol</code> class to manage a packet buffer.
 *<p>
 *<code>PacketSendBuffer</code> is an internal class.
 *
 * @see TransportByteArrayOutputStream
 * @see SlidingWindowProtocol
 *
 */

class PacketSendBuffer
{
	private static final String TAG = "Transport"; 
	
	private byte m_bufseqn = (byte)0;
	private int  m_bufsize = 0;

	private TransportByteArrayOutputStream m_buf = null;
	
	private LittleEndianOutput m_leobuf = null;

	
	/**
	 * Capacity the current stream was created with. It is separate from m_bufsize (setSize) and
	 * getBufLen (bytes written so far).
	 */
	private int m_size = 0;

	final byte getSeq() 
	{ 
		return m_bufseqn; 
	}
	
	final void setSeq(byte v)	
	{ 
		m_bufseqn = v; 
	}
	
	final int getSize() 
	{ 
		return m_bufsize; 
	}
	
	final void setSize(int v) 
	{ 
		m_bufsize = v; 
	}
	
	final byte[] getBuf() 
	{ 
		return m_buf.getInternalBuffer(); 
	}
	
	final TransportByteArrayOutputStream getStream() 
	{ 
		return m_buf; 
	}
	
	final LittleEndianOutput resetAndGetLeoStream() 
	{
		// Resets before returning so writes start at the beginning. m_leobuf wraps m_buf, so its
		// writes land there. setBufLen must have run first, or m_buf is null.
		m_buf.reset();
		return m_leobuf; 
	}
	 
	final int getBufLen() 
	{
		return m_buf.size() ;
	}

	// Reuses the current buffer when it is large enough, otherwise allocates a new one
	void setBufLen(int size)
	{
		// Grows only. For example, 16384 then 4096 reuses the 16384 buffer, and 20000 allocates a
		// new one. The little-endian wrapper is recreated with the stream so the two stay paired.
		if (m_buf == null || size > m_size)
		{
			if (m_buf != null)
			{
				DebugLogger.logDebug(TAG, "TransportSendBuffer: Doing a buffer reallocation from len = " + m_buf.size() + " to "+size);
			}
			
			m_buf = new TransportByteArrayOutputStream(size);
			m_leobuf = new LittleEndianOutput(m_buf);
			m_size = size;
		}
		else
		{
			m_buf.reset();
		}		
	}
}
