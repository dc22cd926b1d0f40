package com.Android.Afaria.transport;

public abstract class TransportBase {
    /**
     * Stays null until a subclass calls setChannel(). reset() allows that, but getConfig() and
     * getChannelState() require a channel to be set first.
     */
    private PacketChannel channel = null;

    TransportBase() {
    }

    public abstract void close() throws TransportException;

    public abstract Packet controlPacket();

    public abstract Packet dataPacket();

    public abstract Packet ackPacket();

    public abstract Packet pendingPacket();

    public abstract Packet headerPacket();

    public abstract Packet bufferedPacket();

    public abstract Packet emptyPacket();

    public abstract Packet packetAt(int index);

    public abstract void send(Packet packet) throws TransportException;

    public abstract Packet receive() throws TransportException;

    /**
     * Does nothing when no channel has been set yet.
     */
    public void reset() {
        if (channel != null) {
            channel.reset();
        }
    }

    public PacketConfig getConfig() {
        return channel.getHandler();
    }

    public int getChannelState() {
        return channel.getState();
    }

    protected PacketChannel getChannel() {
        return channel;
    }

    protected void setChannel(PacketChannel channel) {
        this.channel = channel;
    }

    abstract void flush();
}
