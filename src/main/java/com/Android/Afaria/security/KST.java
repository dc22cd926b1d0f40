package com.Android.Afaria.security;

/**
 * The built-in token key that client and server share for server tokens and masked settings;
 * derived like KPB from a fixed phrase.
 */
public class KST extends SecKey
{
    private static final long serialVersionUID = 1L;
    private static final String PHRASE = "com.Android.Afaria.security.KST";
    private final byte[] encoded = KPB.derive(PHRASE);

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
