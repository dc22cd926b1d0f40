package com.Android.Afaria.security;

import com.Android.Afaria.tools.DebugLogger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The session token cipher: Blowfish as a byte stream (CFB8, zero IV), so it works in place and
 * keeps the length; the token parser reads the same array after decrypt.
 */
public class TokenCipher implements CipherCallback
{
    private static final String TRANSFORMATION = "Blowfish/CFB8/NoPadding";
    private SecKey key;

    @Override
    public void setKey(SecKey key)
    {
        this.key = key;
    }

    @Override
    public void encrypt(byte[] data, int length)
    {
        run(Cipher.ENCRYPT_MODE, data, length);
    }

    @Override
    public void decrypt(byte[] data, int length)
    {
        run(Cipher.DECRYPT_MODE, data, length);
    }

    private void run(int mode, byte[] data, int length)
    {
        if (key == null || data == null)
        {
            throw new IllegalStateException("TokenCipher needs a key and data");
        }
        try
        {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key.getEncoded(), "Blowfish"), new IvParameterSpec(new byte[8]));
            byte[] out = cipher.doFinal(data, 0, Math.min(length, data.length));
            System.arraycopy(out, 0, data, 0, out.length);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Authentication", "TokenCipher: ", e);
            throw new IllegalStateException(e);
        }
    }
}
