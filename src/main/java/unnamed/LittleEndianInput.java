/*
 * A DataInput over an InputStream that decodes multi-byte integers least significant byte first,
 * matching the byte order LittleEndianOutput writes. Single bytes, booleans, readFully and
 * skipBytes pass straight to a DataInputStream. Float, double, line and UTF reads throw
 * IOException.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class LittleEndianInput implements DataInput {

	private DataInputStream stream = null;

	public LittleEndianInput(InputStream is) {
		stream = new DataInputStream(is);
	}

	public final boolean readBoolean() throws IOException {
		return stream.readBoolean();
	}

	public final byte readByte() throws IOException {
		return stream.readByte();
	}

	/**
	 * Bytes 0x34 then 0x12 yield char 0x1234. If input ends before either byte, EOFException is
	 * thrown.
	 */
	public final char readChar() throws IOException {
		InputStream in = stream;
		int ch1 = in.read();
		if (ch1 < 0)
			throw new EOFException();
		int ch2 = in.read();
		if (ch2 < 0)
			throw new EOFException();
		return (char) ((ch2 << 8) + (ch1 << 0));
	}

	public final double readDouble() throws IOException {
		throw new IOException("Not Implemented");
	}

	public final float readFloat() throws IOException {
		throw new IOException("Not Implemented");
	}

	public final void readFully(byte b[]) throws IOException {
		stream.readFully(b);
	}

	public final void readFully(byte b[], int off, int len) throws IOException {
		stream.readFully(b, off, len);
	}

	/**
	 * The first byte read is the lowest, so 01 00 00 80 gives 0x80000001. That is a negative int,
	 * because shifting the top byte sets the sign bit.
	 */
	public final int readInt() throws IOException {
		InputStream in = stream;
		int ch1 = in.read();
		if (ch1 < 0)
			throw new EOFException();
		int ch2 = in.read();
		if (ch2 < 0)
			throw new EOFException();
		int ch3 = in.read();
		if (ch3 < 0)
			throw new EOFException();
		int ch4 = in.read();
		if (ch4 < 0)
			throw new EOFException();
		return (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0);
	}

	public final String readLine() throws IOException {
		throw new IOException("Deprecated function");
	}

	/**
	 * The first int read is the low half, masked so it stays unsigned, and the second is the high
	 * half. Java evaluates the left operand first, so this byte order holds.
	 */
	public final long readLong() throws IOException {
		return ((long) readInt() & 0xFFFFFFFFL)
				+ ((long) readInt() << 32);
	}

	/**
	 * The sum fits in 16 bits, and the cast makes values from 0x8000 up negative: 00 80 gives
	 * -32768.
	 */
	public final short readShort() throws IOException {
		InputStream in = stream;
		int ch1 = in.read();
		if (ch1 < 0)
			throw new EOFException();
		int ch2 = in.read();
		if (ch2 < 0)
			throw new EOFException();
		return (short) ((ch2 << 8) + (ch1 << 0));
	}

	public final String readUTF() throws IOException {
		throw new IOException("Deprecated function");
	}

	public final int readUnsignedByte() throws IOException {
		return stream.readUnsignedByte();
	}

	/**
	 * Uses the same byte order as readShort but without the cast, so 00 80 gives 32768.
	 */
	public final int readUnsignedShort() throws IOException {
		InputStream in = stream;
		int ch1 = in.read();
		if (ch1 < 0)
			throw new EOFException();
		int ch2 = in.read();
		if (ch2 < 0)
			throw new EOFException();
		return (ch2 << 8) + (ch1 << 0);
	}

	public final int skipBytes(int n) throws IOException {
		return stream.skipBytes(n);
	}

	/**
	 * Not part of DataInput; it reports the wrapped stream's estimate of how many bytes can be
	 * read without blocking.
	 */
	public int available() throws IOException {
		return stream.available();
	}

}
