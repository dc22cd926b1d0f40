/*
 * Holds the suffixes "_Safe", "_PRE" and "_DIFF", appends them to mode names, and tests single
 * bits of an int flag value.
 */
package com.Android.Afaria.core;

/**
 * Suffixes appended to mode names, and flag checks.
 */
public final class ModeSuffixes
{
    public static String SAFE_SUFFIX = new String( "_Safe" );
    public static String PRE_SUFFIX = new String( "_PRE" );
    public static String DIFF_SUFFIX = new String( "_DIFF" );
    
    public static String addSafeSuffix( String modeName )
    {
        return modeName + SAFE_SUFFIX;
    }
    
    /**
     * Each check tests one bit: safe 0x04, system file 0x08, diff 0x10, pre 0x40. Example: 0x14
     * makes isSafeFlag and isDiffFlag true and the other two false.
     */
    public static boolean isSafeFlag( int val )
    {
        return ( val & 0x04 ) == 0x04;
    }
    
    public static String addPreSuffix( String modeName )
    {
        return modeName + PRE_SUFFIX;
    }
    
    public static boolean isPreFlag( int val )
    {
        return ( val & 0x40 ) == 0x40;
    }
    
    public static String addDiffSuffix( String modeName )
    {
        return modeName + DIFF_SUFFIX;
    }
    
    public static boolean isDiffFlag( int val )
    {
        return ( val & 0x10 ) == 0x10;
    }
    
    public static boolean isSystemFileFlag( int val )
    {
        return ( val & 0x08 ) == 0x08;
    }
}
