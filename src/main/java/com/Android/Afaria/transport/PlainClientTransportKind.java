/*
 * Packet subtype fixed by three overrides: isControl false, hasPayload true, and a type byte from
 * PacketType.cnt(); only this package can construct it.
 */
package com.Android.Afaria.transport;

/**
 * Data packet with a payload, typed by PacketType.cnt().
 */
public class PlainClientTransportKind extends Packet
{
    PlainClientTransportKind()
    {
    }

    @Override
    public boolean isControl()
    {
        return false;
    }

    @Override
    public boolean hasPayload()
    {
        return true;
    }

    @Override
    public byte getType()
    {
        return PacketType.cnt();
    }

}
