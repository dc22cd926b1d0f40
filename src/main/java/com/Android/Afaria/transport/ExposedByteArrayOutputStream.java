/*
 * Byte output stream whose getBuffer returns the internal array itself, including any unused
 * capacity past size().
 */
package com.Android.Afaria.transport;

import java.io.ByteArrayOutputStream;

public class ExposedByteArrayOutputStream extends ByteArrayOutputStream {
	public ExposedByteArrayOutputStream() {
		super();
	}

	public ExposedByteArrayOutputStream(int size) {
		super(size);
	}

	public byte[] getBuffer() {
		return buf;
	}
}
