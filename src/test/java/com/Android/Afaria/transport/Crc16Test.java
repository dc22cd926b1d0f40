package com.Android.Afaria.transport;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Crc16Test {
    @Test
    public void givesTheCcittCheckValueAndStaysWithinSixteenBitsForHighBytes() {
        Crc16 crc = new Crc16();
        assertEquals(0x31C3, crc.update(0, "123456789".getBytes(), 9));
        assertEquals(0x2A94, crc.update(0, new byte[] {(byte) 0x80, (byte) 0xFF, 0x10}, 3));
        // fed in two parts, the same as in one
        assertEquals(0x31C3, crc.update(crc.update(0, "1234".getBytes(), 4), "56789".getBytes(), 5));
    }
}
