/*
 * A DataOutput over an OutputStream that writes multi-byte integers least significant byte first,
 * matching LittleEndianInput's reads. Unlike DataOutputStream, writeBytes emits the string's UTF-8
 * encoding, and chars are written as two-byte shorts. Float, double and UTF writes throw
 * IOException.
 */
package unnamed;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LittleEndianOutput implements DataOutput {

	/** The stream to write to. */
	private DataOutputStream stream = null;

	public LittleEndianOutput(OutputStream os) {
		stream = new DataOutputStream(os);
	}

	public final void write(int b) throws IOException {
		stream.write(b);
	}

	public final void write(byte b[]) throws IOException {
		stream.write(b);
	}

	public final void write(byte b[], int off, int len) throws IOException {
		stream.write(b, off, len);
	}

	public final void writeBoolean(boolean v) throws IOException {
		stream.writeBoolean(v);
	}

	public final void writeByte(int v) throws IOException {
		stream.writeByte(v);
	}

	/**
	 * A non-ASCII character such as é takes two bytes here, not one.
	 */
	public final void writeBytes(String s) throws IOException {
		stream.write(s.getBytes("UTF-8"));
	}

	public final void writeChar(int v) throws IOException {
		writeShort(v);
	}

	/**
	 * Each UTF-16 unit is written as two little-endian bytes, so "A" becomes 41 00.
	 */
	public final void writeChars(String s) throws IOException {
		int len = s.length();
		for (int i = 0; i < len; i++) {
			writeChar((int) s.charAt(i));
		}
	}

	public final void writeDouble(double v) throws IOException {
		throw new IOException("Not Implemented");
	}

	public final void writeFloat(float v) throws IOException {
		throw new IOException("Not Implemented");
	}

	/**
	 * 0x12345678 is written as 78 56 34 12. The unsigned shift and the mask keep each write to a
	 * single byte.
	 */
	public final void writeInt(int v) throws IOException {
		OutputStream out = stream;
		out.write((v >>> 0) & 0xFF);
		out.write((v >>> 8) & 0xFF);
		out.write((v >>> 16) & 0xFF);
		out.write((v >>> 24) & 0xFF);
	}

	/**
	 * Eight bytes, lowest first: the layout readLong reads back as the low int followed by the
	 * high int.
	 */
	public final void writeLong(long v) throws IOException {
		OutputStream out = stream;
		out.write(((int) (v >>> 0)) & 0xFF);
		out.write(((int) (v >>> 8)) & 0xFF);
		out.write(((int) (v >>> 16)) & 0xFF);
		out.write(((int) (v >>> 24)) & 0xFF);
		out.write(((int) (v >>> 32)) & 0xFF);
		out.write(((int) (v >>> 40)) & 0xFF);
		out.write(((int) (v >>> 48)) & 0xFF);
		out.write(((int) (v >>> 56)) & 0xFF);
	}

	/**
	 * Only the low 16 bits of v are written; higher bits are dropped.
	 */
	public final void writeShort(int v) throws IOException {
		OutputStream out = stream;
		out.write((v >>> 0) & 0xFF);
		out.write((v >>> 8) & 0xFF);
	}

	public final void writeUTF(String str) throws IOException {
		throw new IOException("Deprecated function");
	}

}
