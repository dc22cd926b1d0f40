package com.Android.Afaria.transport;

/*
 * Default transport options packet.
 */
public class DefaultTransportOptions extends Packet {
    
    /*
     * Constructor for default transport options packet.
     */
    DefaultTransportOptions() {
        super();
    }

    /**
     * Control packet of the transport-options type that carries no payload.
     */
    @Override
    public boolean isControl() {
        return true;
    }

    @Override
    public byte getType() {
        return PacketType.dsc();
    }

    @Override
    public boolean hasPayload() {
        return false;
    }

}
