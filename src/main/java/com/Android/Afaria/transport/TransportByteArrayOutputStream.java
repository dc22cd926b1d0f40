/*
 * Byte output stream whose getInternalBuffer() returns the backing array uncopied; only its first
 * size() bytes are written data.
 */
package com.Android.Afaria.transport;

import java.io.ByteArrayOutputStream;

public class TransportByteArrayOutputStream extends ByteArrayOutputStream{
	public TransportByteArrayOutputStream(){
		super();
	}
	public TransportByteArrayOutputStream(int size){
		super(size);
	}
	public byte[] getInternalBuffer(){
		return buf;
	}
}
