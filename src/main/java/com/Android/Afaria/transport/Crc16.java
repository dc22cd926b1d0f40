package com.Android.Afaria.transport;

/**
 * class Crc16 Calculator for 16 bit CRC. <p> The divisor is the
 * CRC-CCITT polynomial X^16 + X^12 + X^5 + 1; = 0001 0000 0010 0001 ; = 0x1021
 * <p> A new CRC16 is calculated by the command crc = update(crc, data, length).
 * <p> To speed up the process, the function buildTable() computes the 256
 * possible states once; update() then processes the data byte by byte
 * through table lookups.
 */
public class Crc16
{
    /**
     * The table is static and shared by all instances, and the first constructor call builds it.
     */
    static int[] table;
    static boolean tableInitialized;

    /** Constructor builds table when needed. */
    public Crc16()
    {
        if (!tableInitialized)
        {
            buildTable();
            tableInitialized = true;
        }
    }

    /** Updates crc16 value, i.e. our calculated crc remainder, with cnt bytes from arr[].
     @param start_crc16 is the crc16 - i.e. crc remainder - that results so far.
     @param arr_from_bytes specifies where to get the data we now want to crc.
     @param len_to_cnt specifies how many bytes to crc, i.e. use the data from arr_from_bytes to update crc remainder.<br>
     @return new, possibly completed crc16 remainder of CRC-CCITT.
    */
    public int update(int start_crc16, byte[] arr_from_bytes, int len_to_cnt) {
        int i, idx;
    	int crcval;

        // Punt if we don't have a table of possible values handy.
        if (table == null)
            return (start_crc16);

        // Calculate CRC.
        crcval = start_crc16;
        i = 0;
        while (len_to_cnt-- != 0) {
           idx = (((crcval >> 8) ^ arr_from_bytes[i++]) & 0xFF);
           crcval = (table[idx] ^ (crcval << 8)) & 0xFFFF;
        }
        return (crcval);
    }

    /** Initializes table with possible values (256) for 16 bit CRC-CCITT polynomial / remainder.
     *<p> Generate a table for a byte-wise 16-bit CRC calculation on the polynomial:
     * x^16+x^12+x^5+1.
    */
    void buildTable() {
        int		i, j;
        int     work ;

        // Compute CRC for each byte.
        table = new int[256];
        for (i = 0 ; i < 256 ; i++) {
            // Bit 8 reaches bit 15 after seven shifts, and the eighth shift moves it to bit 16
            // and XORs in 0x1021; the entry is kept to 16 bits.
            work = (i << 8);

            // Compute 8 bits.
            for (j = 0; j < 8; j++) {
            	// The top bit is tested before the shift. When it is set, shifting drops x^16, and
            	// the XOR applies the rest of the polynomial.
            	if ( (0x8000 & work) > 0 ) { 
                    /* Exclusive-OR of the generator polynomial and 
                     * the accumulated CRC
                     */
            		work = ((work<<1) ^ 0x1021);
            	} else {
            		work <<= 1;
            	}
            }
            table[i] = work & 0xFFFF;
        }
    }
}
