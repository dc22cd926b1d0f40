package com.Android.Afaria.tools;

/**
 * Derives one check character from an 8-bit CRC of a string.
 */
public class CheckCharGenerator
{
    /**
     * 32 symbols, with 'l', 'o', '0' and '1' left out.
     */
    private static String alphabet = "abcdefghijkmnpqrstuvwxyz23456789";
    private final byte[] crcTable = new byte[256];

    public CheckCharGenerator() {
        // Builds the 256-entry CRC table, shifting the most significant bit first.
        final int crc_polynomial = 0x31;
        int crc;
        for (int i = 0; i < 256; i++) {
            crc = i;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x80) != 0) {
                    crc = ((crc << 1) ^ crc_polynomial);
                }
                else {
                    crc <<= 1;
                }
                // Only the value after the eighth shift remains, cut to one byte.
                crcTable[i] = (byte)crc;
            }
        }
    }

    // Calculate the check character for the given string. The String
    // is translated to a byte array using the platform's default character
    // encoding.
    public char computeCheckChar(String token) {
        byte[] data = token.getBytes();
        int crc = 0;
        for (int i = 0; i < data.length; i++) {
            crc = crcTable[((byte)(crc ^ data[i])) & 0xFF];
        }
        // The CRC (0 to 255) modulo 32 picks the symbol: 200 gives index 8, which is 'i'. An empty
        // token gives 'a'.
        return alphabet.charAt(((crc & 0xFF) % alphabet.length()));
    }

}
