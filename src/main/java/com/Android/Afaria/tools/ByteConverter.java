/*
 * Static helpers that widen signed Java values to their unsigned value, and read an unsigned
 * little-endian number of up to eight bytes from an array.
 */
package com.Android.Afaria.tools;

/**
 * Convert byte arrays to data numbers in a uniform way.  Handles negative byte
 * values appropriately.
 */
public class ByteConverter {
    final static public long toUnsignedLong(int intData) {
        // The top bit is added back as 2^31, so -1 gives 0x80000000 + 0x7FFFFFFF = 4294967295.
        if (intData < 0)
            return 0x80000000L + (long)(intData & 0x7FFFFFFF);
        else
            return (long)intData;
    }

    final static public short toUnsignedShort(byte byteData) {
        if (byteData < 0)
            return (short)(128 + (byteData & 0x7F));
        else
            return (short)byteData;
    }
    
    public static long readUnsignedLong(byte[] ulongBytes, int startIndex) {
        if (ulongBytes == null)
            return 0;
        int byteCount = ulongBytes.length;
        long result = 0;
        if (byteCount > startIndex) {
            // Caps the read at eight bytes: a 12-byte array read from index 2 covers indices 2
            // through 9.
            byteCount = (byteCount - startIndex > 8) ? startIndex + 8 : byteCount; // read byteCount bytes
            // from startIndex
            int i = byteCount - 1;
            // Starts at the highest index and shifts left, so the byte at startIndex ends up least
            // significant.
            result = toUnsignedShort(ulongBytes[i]);
            while (--i >= startIndex) {
                result <<= 8;
                result += toUnsignedShort(ulongBytes[i]);
            }
        }
        return result;
    }
}
