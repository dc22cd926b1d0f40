package com.Android.Afaria.security;

/**
 * The built-in token key that client and server share for server tokens and masked settings;
 * derived like KPB from a fixed phrase.
 */
public class KST extends KPB
{
    private static final long serialVersionUID = 1L;

    public KST()
    {
        super("com.Android.Afaria.security.KST");
    }
}
