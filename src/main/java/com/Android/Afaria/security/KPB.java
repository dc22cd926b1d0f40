package com.Android.Afaria.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * A token key derived from a pass phrase (the transmitter's security context or the transaction
 * id): the first 16 bytes of SHA-256 over the phrase as UTF-16LE, as the token strings are stored.
 */
public class KPB extends SecKey
{
    private static final long serialVersionUID = 1L;
    private final byte[] encoded;

    public KPB(String passphrase)
    {
        this.encoded = derive(passphrase == null ? "" : passphrase);
    }

    static byte[] derive(String phrase)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(phrase.getBytes(StandardCharsets.UTF_16LE));
            return Arrays.copyOf(digest, 16);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getEncodedLength()
    {
        return encoded.length;
    }

    @Override
    public String getAlgorithm()
    {
        return "Blowfish";
    }

    @Override
    public String getFormat()
    {
        return "RAW";
    }

    @Override
    public byte[] getEncoded()
    {
        return encoded.clone();
    }
}
