package com.Android.Afaria.security;

/**
 * Base interface for all encryption schemes.
 */
public interface Encrypt {
	/**
	 * Identifiers returned by type(). ENC_BESTAVAILABLE, value 0, asks for the best available
	 * scheme.
	 */
	int ENC_BLOWFISHONLY  = 1;
	int ENC_WINCRYPTBLOCK  = 2;
	int ENC_REALLYLAME = 3;
	/**
	 * Best available encryption scheme
	 */
	int ENC_BESTAVAILABLE = 0;

	/**
	 * @param data byte array to be encrypted. This array will be modified
	 * @param len the length of the data to be encrypted
	 * @exception Exception exceptions thrown by the Java encryption APIs
	 */
	void encrypt(byte[] data, int len) throws Exception;
	
	/**
	 * @param data byte array to be decrypted. This array will be modified
	 * @param len the length of the data to be decrypted
	 * @exception Exception exceptions thrown by the Java encryption APIs
	 */
	void decrypt(byte[] data, int len) throws Exception;
	
	/**
	 * @param key to be used in the encryption algorithm
	 */
	void setKey(SecKey key);
	
	/**
	 * Resets the security key in-memory only
	 * @param data new key to be used for the current encryption
	 */
	void reset(byte data[]);

	/**
	 * @return the type of encryption (ENC_* types)
	 */
	int type();
}
