package com.Android.Afaria.transport;

import com.Android.Afaria.R;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;

import unnamed.LittleEndianInput;
import unnamed.LittleEndianOutput;

/**
 * This class represents a transport-layer packet. Outbound payload data is
 * written into an output buffer, inbound payload data is read from an input
 * buffer.
 **/
public abstract class Packet implements Cloneable
{

	/**
	 * The DataOutput view of outBuffer, handed out for writing the payload.
	 */
	private LittleEndianOutput dataOutput;

	/**
	 * The interface used by clients to read the data of inbound packets.
	 */
	private LittleEndianInput dataInput;

	/**
	 * Null until initOutputBuffer runs. Send packets built with the no-argument constructor start
	 * without one, and getSendPacket waits on that.
	 */
	private ExposedByteArrayOutputStream outBuffer;

	/**
	 * The source of inbound packet data, read through dataInput.
	 */
	private ByteArrayInputStream inBuffer;

	/**
	 * Final, so each packet keeps one trailer object for its whole life.
	 */
	private final PacketHeader trailer = new PacketHeader();

	/**
	 * The header portion of the inbound packet.
	 */
	private InboundHeader inHeader = null;

	/**
	 * The header portion of the outbound packet.
	 */
	private OutboundHeader outHeader = null;

	/**
	 * Protected, so packets are created only by subclasses.
	 */
	protected Packet() 
	{
		this.outBuffer = null;
		this.inBuffer = null;
	}

	protected Packet(int payloadSize) 
	{
		initOutputBuffer(payloadSize);
		this.inBuffer = null;
	}

	/**
	 * A packet read from a received buffer: its payload is the input, and it has no output.
	 */
	protected Packet(byte[] buffer)
	{
		this.outBuffer = null;
		setInputBuffer(new ByteArrayInputStream(buffer));
	}

	/**
	 * Only the first call allocates. Later calls are ignored whatever size they pass, so the first
	 * caller fixes the initial capacity.
	 */
	protected void initOutputBuffer(int payloadSize) 
	{
		if (this.outBuffer == null) 
		{
			outBuffer = new ExposedByteArrayOutputStream(payloadSize);
			dataOutput = new LittleEndianOutput(outBuffer);
		}
	}

	void setInHeader(InboundHeader inHeader) 
	{
		this.inHeader = inHeader;
	}

	void setOutHeader(OutboundHeader outHeader)
	{
		this.outHeader = outHeader;
	}

	void setInputBuffer(ByteArrayInputStream bais) 
	{
		this.inBuffer = bais;
		if (this.dataInput == null) 
		{
			this.dataInput = new LittleEndianInput(this.inBuffer);
		}
	}

	public abstract boolean isControl();

	public abstract boolean hasPayload();

	/**
	 * Gets the packet type of this packet.
	 * 
	 * @returns byte The packet type id.
	 */
	public abstract byte getType();

	public DataInput getDataInput() 
	{
		if (this.inBuffer == null) 
		{
			String logMessage = "Packet.getInputStream: " + StringResolver.getString2(R.string.PACKET_ACCESS_NOINPUT_STREAM);
			DebugLogger.logError("Transport", logMessage);
			throw new NullPointerException(logMessage);
		}
		return dataInput;
	}

	/**
	 * Returns an output stream in which to write the payload of this packet. 
	 * The output buffer is reset first; throws a NullPointerException if
	 * this packet has no output buffer.
	 */
	public DataOutput getDataOutput() 
	{		
		if (outBuffer == null) 
		{
			String logMessage = "Packet.getOutputStream: " + StringResolver.getString2(R.string.PACKET_ACCESS_NOOUTPUT_STREAM);
			DebugLogger.logError("Transport", logMessage);
			throw new NullPointerException(logMessage);
		}	
		// The buffer is reset on every call, so asking again discards payload already written.
		this.outBuffer.reset();
		return dataOutput;
	}

	/**
	 * Gets the outbound buffer to be filled with data for the payload of this packet. 
	 * @returns ByteArrayOutputStream The outbound buffer, or null if it has not
	 * been allocated
	 */	
	public ByteArrayOutputStream getOutputBuffer() 
	{
		return this.outBuffer;
	}

	/** 
	 * Returns the header of this incoming packet
	 * @returns InboundHeader This packet's in header, or null if none was set
	 */
	InboundHeader getInHeader() 
	{
		return inHeader;
	}

	PacketHeader getTrailer()
	{
		return trailer;
	}

	/** 
	 * Retrieve the length of the outgoing data from the packet's header
	 * @returns Integer the length of the outgoing data
	 * @throws IllegalArgumentException if this packet has no data payload.
	 */
	public int getDataLength() 
	{
		if (hasPayload() != true)
		{
			String logMessage = "Packet.getDataLength: " + StringResolver.getString2(R.string.PACKET_ACCESS_NOTDATA_OBJECT);
			DebugLogger.logError("Transport", logMessage);	
			throw new IllegalArgumentException(logMessage);
		}
		// The length comes from the outbound header, not from the bytes in outBuffer.
		return this.outHeader.getXnsize();
	}

}
