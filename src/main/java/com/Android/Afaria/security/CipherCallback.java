package com.Android.Afaria.security;

/*used for encrypting/decrypting data*/
public interface CipherCallback {
	/**
	 * Set the key before calling encrypt or decrypt.
	 */
	void setKey(SecKey key);
	void encrypt(byte[] data, int operation_code);
	void decrypt(byte[] data, int operation_code);
} //EOIF CipherCallback
