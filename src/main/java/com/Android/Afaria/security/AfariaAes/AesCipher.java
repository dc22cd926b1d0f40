/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, and makes the random
 * bytes and IVs the cipher needs. The constructor runs PRNGFixes.apply before any SecureRandom in
 * this class is used. In a round trip the caller generates an IV, encrypts with a key and that IV,
 * and must pass the same key and IV to decrypt. Both cipher methods catch their checked crypto
 * exceptions, log them and return null, so callers have to test the result for null.
 */
package com.Android.Afaria.security.AfariaAes;

import android.annotation.SuppressLint;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

@SuppressLint("TrulyRandom")
public class AesCipher {
	public AesCipher(){
		try {
			// A SecurityException from the fix is only logged at info level, and the instance is
			// still built.
			com.Android.Afaria.security.AfariaAes.PRNGFixes.apply();
		} catch (SecurityException e) {
			com.Android.Afaria.tools.DebugLogger.logInfo("Security", "Failure to apply the PRNG fix.");
		}
	}
	
	public byte[] randomBytes(int size) {
		byte[] 		output = new byte[size];
		// A new SecureRandom is made on each call. A size of 0 gives an empty array, and a
		// negative size makes the allocation above throw NegativeArraySizeException.
		SecureRandom random = new SecureRandom();
		
		random.nextBytes(output);
		return(output);
	}
	
	public byte[] encrypt(SecretKey skey, IvParameterSpec iv, byte[] dataToEncrypt) {
		try {
			// Each call gets its own Cipher, so no cipher state is shared between calls. CBC needs
			// an IV of one AES block, 16 bytes. Any other length makes init throw
			// InvalidAlgorithmParameterException, which ends in a null return.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skey, iv);
			// PKCS5 always adds padding, so 20 input bytes become 32 and exactly 16 input bytes
			// also become 32.
			return(cipher.doFinal(dataToEncrypt));
		} catch (NoSuchAlgorithmException e) {
			com.Android.Afaria.tools.DebugLogger.logError("Security", "Aes.encrypt: NoSuchAlgoithmException", e);
		} catch (NoSuchPaddingException e) {
			com.Android.Afaria.tools.DebugLogger.logError("Security", "Aes.encrypt: NoSuchPaddingException", e);
		} catch (InvalidKeyException e) {
			com.Android.Afaria.tools.DebugLogger.logError("Security", "Aes.encrypt: InvalidKeyException", e);
		} catch (InvalidAlgorithmParameterException e) {
			com.Android.Afaria.tools.DebugLogger.logError("Security", "Aes.encrypt: InvalidAlgorithmParameterException", e);
		} catch (IllegalBlockSizeException e) {
			com.Android.Afaria.tools.DebugLogger.logError("Security", "Aes.encrypt: IllegalBlockSizeException", e);
		} catch (BadPaddingException e) {
			com.Android.Afaria.tools.DebugLogger.logError("Security", "Aes.encrypt: BadPaddingException", e);
		}
		return(null);
	}
	public IvParameterSpec generateIv(int size) {
		// The size is not checked here, so a wrong length only fails later inside encrypt or
		// decrypt.
		byte[] ivBytes = randomBytes(size);
		return new IvParameterSpec(ivBytes);
	}
	public byte[] decrypt(SecretKey skey, IvParameterSpec iv, byte[] dataToDecrypt) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skey, iv);
			// doFinal removes the padding. A wrong key or IV, or changed data, usually surfaces as
			// BadPaddingException. Input whose length is not a multiple of 16 gives
			// IllegalBlockSizeException. Both lead to null.
			return(cipher.doFinal(dataToDecrypt));
		} catch (NoSuchAlgorithmException e) {
			com.Android.Afaria.tools.DebugLogger.logError("Security", "Aes.encrypt: NoSuchAlgorithmException", e);
		} catch (NoSuchPaddingException e) {
			com.Android.Afaria.tools.DebugLogger.logError("Security", "Aes.encrypt: NoSuchPaddingException", e);
		} catch (InvalidKeyException e) {
			com.Android.Afaria.tools.DebugLogger.logError("Security", "Aes.encrypt: InvalidKeyException", e);
		} catch (InvalidAlgorithmParameterException e) {
			com.Android.Afaria.tools.DebugLogger.logError("Security", "Aes.encrypt: InvalidAlgorithmParameterException", e);
		} catch (IllegalBlockSizeException e) {
			com.Android.Afaria.tools.DebugLogger.logError("Security", "Aes.encrypt: IllegalBlockSizeException", e);
		} catch (BadPaddingException e) {
			com.Android.Afaria.tools.DebugLogger.logError("Security", "Aes.encrypt: BadPaddingException", e);
		}
		return(null);
	}
}
