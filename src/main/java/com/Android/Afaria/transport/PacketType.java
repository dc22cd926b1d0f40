/*
 * Defines the one-byte packet type codes 5 through 12, with helpers that set, clear or test flag
 * bits on a code and a lookup from code to a three-letter display name.
 */
package com.Android.Afaria.transport;

public class PacketType
{
    private static final String[] NAMES = new String[] { "ACK", "CNT", "DSC", "DAT", "WAK", "ABT", "XPK", "NAP" };

    public static final byte ack()
    {
        return 5;
    }

    public static final byte cnt()
    {
        return 6;
    }

    public static final byte dsc()
    {
        return 7;
    }

    public static final byte dat()
    {
        return 8;
    }

    public static final byte wak()
    {
        return 9;
    }

    public static final byte abt()
    {
        return 10;
    }

    public static final byte xpk()
    {
        return 11;
    }

    public static final byte nak()
    {
        return 12;
    }

    /**
     * ORing with 0xFFFFFF80 sets bit 7, so after the cast DAT 8 becomes 0x88 (-120);
     * withoutControlBit masks with 0x7F and turns 0x88 back into 8.
     */
    static final byte withControlBit( byte type )
    {
        return (byte) ( type | 0xFFFFFF80 );
    }

    static final byte withoutControlBit( byte type )
    {
        return (byte) ( type & 0x7F );
    }

    static final byte lowNibble( byte type )
    {
        return (byte) ( type & 0xF );
    }

    public static final boolean hasOnlyLowNibble( byte type )
    {
        return (byte) ( type & 0xFFFFFFF0 ) == 0;
    }

    public static String nameOf( byte type )
    {
        try
        {
            // Indexes by offset from ACK: 5 gives index 0 and 12 gives index 7; codes below 5,
            // above 12, or with bit 7 set index out of range and fall to "???".
            return PacketType.NAMES[type - PacketType.ack()];
        }
        catch( Exception ignored )
        {
            return "???";
        }
    }
}
