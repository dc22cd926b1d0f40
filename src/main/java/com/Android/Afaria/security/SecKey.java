package com.Android.Afaria.security;

import java.security.Key;

/**
 * Base class for keys, e.g. for use with ciphers
 * 
 */
public abstract class SecKey implements Key {
	/**
	 * Serializable id.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Get the number of bytes in the encoded key.
	 * @return the length of the encoding in bytes
	 */
	public abstract int getEncodedLength();
}
