package com.Android.Afaria.transport;

/**
 * Control packet without a payload, typed by PacketType.getListenerType().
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
        return PacketType.getListenerType();
    }

}
