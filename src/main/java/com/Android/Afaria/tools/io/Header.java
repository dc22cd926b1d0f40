package com.Android.Afaria.tools.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * File header holding the maximum file length, the maximum user header length
 * and the offsets of the first and last records.
 *  
 *  The header is a serialized version of this object
 *
 */
class Header implements Serializable 
{
	/**
	 * Changing this prevents Java serialization from reading headers already written.
	 */
	private static final long serialVersionUID = 1;
	int maxuserHeaderLen;
	long maxFileLen;
	long firstRecOffset;
	long lastRecOffset;
	int getMaxUserHeaderLen() {return maxuserHeaderLen;}

	Header()
	{
		
	}
	// allocate a header
	Header(long _maxFileLen, boolean hasUserHeader, int _maxUserHeaderLen) 
		throws IOException
	{		
		// there has to be some data space left over
		if (_maxFileLen <= 0 || _maxFileLen <= _maxUserHeaderLen || (hasUserHeader && _maxUserHeaderLen <= 0))
			throw new IOException("Bad parameters");
		
		
		maxuserHeaderLen = _maxUserHeaderLen;
		maxFileLen = _maxFileLen;
		// -1 for both offsets means no record has been written yet.
		firstRecOffset = -1;
		lastRecOffset = -1;		
	}
	/**
	 * The header's on-disk size is the size of its serialized form, so it changes with the fields
	 * and the class description.
	 */
	int calcHeaderSize() throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(bos);
		os.writeObject(this);
		return bos.size();
	}
	
	public String toString()
	{
		return new String("Header: MaxFile: " + maxFileLen +
				 						" UserHeader: " + maxuserHeaderLen + 
				 						" First: " + firstRecOffset +
				 						" Last: " + lastRecOffset);
	}
	/**
	 * Derived from the length, not from the constructor flag. A nonzero length reports true even
	 * when hasUserHeader was passed as false.
	 */
	boolean hasUserHeader()
	{
		return maxuserHeaderLen != 0;
	}
	
}
