/*
 * Decrypts a single RSA block with PKCS#1 v1.5 padding using the given private key, logging any
 * failure before rethrowing it to the caller.
 */
package com.Android.Afaria.security;

import com.Android.Afaria.tools.DebugLogger;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaDecryptor
{
    public static byte[] decryptWithPrivateKey(byte[] encData, RSAPrivateKey key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException 
    {
        try
        {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // doFinal handles one block, so encData can be no longer than the key's modulus in
            // bytes, for example 256 bytes for a 2048-bit key.
            return cipher.doFinal(encData);
        }
        catch(Exception e)
        {
            DebugLogger.logError("Security", "RSA.decryptWithPrivateKey(data,key):", e);
            throw e;
        }
    }
}
