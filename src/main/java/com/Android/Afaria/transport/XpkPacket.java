/*
 * Packet for type code 11 (XPK) that always carries a payload and is never a control packet.
 */
package com.Android.Afaria.transport;

public class XpkPacket extends Packet
{
    XpkPacket()
    {
    }

    @Override
    public byte getType()
    {
        return PacketType.xpk();
    }

    @Override
    public boolean hasPayload()
    {
        return true;
    }

    @Override
    public boolean isControl()
    {
        return false;
    }
}
