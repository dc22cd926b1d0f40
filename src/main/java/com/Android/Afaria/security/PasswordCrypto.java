package com.Android.Afaria.security;

/**
 * Encryption of the authentication data sent to servers that exchanged an AES key: AES with the
 * base64 SecurityKey, as AesUtil does for the enrollment server.
 */
public class PasswordCrypto
{
    public static byte[] encryptToken(byte[] token, String base64Key)
    {
        return AesUtil.encryptWithKey(token, base64Key);
    }

    public static byte[] encryptText(String text, String base64Key)
    {
        return AesUtil.encryptText(text, base64Key);
    }
}
