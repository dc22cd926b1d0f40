/*
 * Packs a fixed count of boolean flags into bytes, eight per byte, rounding the byte count up; the
 * constructor fills every byte with all ones or all zeros.
 */
package com.Android.Afaria.tools;

public class BitArray {
    private int size;
    private byte[] bits;

    public BitArray(int size, boolean on) {
        this.size = size;
        bits = new byte[(this.size + 7) / 8];
        for (int i = 0; i < bits.length; i++)
            bits[i] = (byte)(on ? 0xFF : 0x00);
    }

    public void set(int index) {
        // index >> 3 picks the byte and index & 7 picks the bit, so index 10 sets bit 2 of byte 1.
        bits[index >> 3] |= 1 << (index & 7);
    }

    public byte[] getBits() {
        return bits;
    }

    public boolean get(int index) {
        return (bits[index >> 3] & 1 << (index & 7)) != 0;
    }
}
