package com.Android.Afaria.security;

/**
 * Encrypts the authentication command for servers that predate the AES key exchange, in place,
 * with the token cipher.
 */
public class KeyCipher
{
    private final TokenCipher cipher = new TokenCipher();

    public void initKey(SecKey key)
    {
        cipher.setKey(key);
    }

    public void writeBytes(byte[] data, int length)
    {
        cipher.encrypt(data, length);
    }
}
