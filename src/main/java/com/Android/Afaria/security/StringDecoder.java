/*
 * decode turns Base64 text back into a string by XOR-ing each byte with a keystream from LcgRandom
 * seeded by the byte count, and it returns null on any failure such as invalid Base64. Since XOR
 * is its own inverse, running the same keystream over the plain bytes produces the encoded form.
 */
package com.Android.Afaria.security;

import android.util.Base64;

/**
 * Decodes Base64 text whose bytes were XOR-ed with a keystream seeded by
 * the data length.
 */
public class StringDecoder {
    public static String decode(String source) {
        try {
            byte[] data = Base64.decode(source, Base64.NO_WRAP);
            byte[] result = xorWithKeystream(data);
            // Builds the string with the platform default charset.
            return new String(result);
        } catch (Exception e) {
        }
        return null;
    }

    private static byte[] keystream(int length) {
        byte[] result = new byte[length];
        // Seeding with the length means every input of the same length gets the same keystream.
        LcgRandom rand = new LcgRandom(length);
        rand.fillBytes(result);
        return result;
    }

    private static byte[] xorWithKeystream(byte[] data) {
        byte[] ks = keystream(data.length);
        byte[] result = new byte[data.length];
        for (int j = 0; j < data.length; j++) {
            result[j] = (byte) (data[j] ^ ks[j]);
        }
        return result;
    }

    /**
     * Linear congruential generator using the same constants as
     * java.util.Random.
     */
    static private class LcgRandom {
        final static private long MULTIPLIER = 0x5DEECE66DL;
        final static private long ADDEND = 0xBL;
        final static private long MASK = (1L << 48) - 1;

        private long seed;

        public LcgRandom(long seed) {
            // Scrambles the seed the same way java.util.Random's constructor does, keeping the low
            // 48 bits.
            this.seed = (seed ^ MULTIPLIER) & MASK;
        }

        private int nextInt() {
            return next(32);
        }

        private int next(int bits) {
            seed = (seed * MULTIPLIER + ADDEND) & MASK;
            // Returns the top bits of the 48-bit state; for 32 bits that is bits 16 to 47.
            return (int) (seed >> (48 - bits));
        }

        public void fillBytes(byte[] bytes) {
            for (int i = 0; i < bytes.length;) {
                // Each nextInt supplies up to four bytes, low byte first: 5 bytes use two calls,
                // taking all four bytes of the first and one of the second.
                for (int rnd = nextInt(), n = Math.min(bytes.length - i, 4); n-- > 0; rnd >>= 8) {
                    bytes[i++] = (byte) rnd;
                }
            }
        }
    }
}
