/*
 * Packet subtype fixed by three overrides: isControl false, hasPayload true, and a type byte from
 * PacketType.dat(); only this package can construct it.
 */
package com.Android.Afaria.transport;

/**
 * Data packet with a payload, typed by PacketType.dat().
 */
public class TlsClientTransportKind extends Packet
{
    TlsClientTransportKind()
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
        return PacketType.dat();
    }

}
