/*
 * Packet subtype fixed by three overrides: isControl true, hasPayload false, and a type byte from
 * PacketType.ack(); only this package can construct it.
 */
package com.Android.Afaria.transport;

/**
 * Control packet without a payload, typed by PacketType.ack().
 */
public class ListenerTransportKind extends Packet
{
    ListenerTransportKind()
    {
    }

    @Override
    public boolean isControl()
    {
        return true;
    }

    @Override
    public boolean hasPayload()
    {
        return false;
    }

    @Override
    public byte getType()
    {
        return PacketType.ack();
    }

}
