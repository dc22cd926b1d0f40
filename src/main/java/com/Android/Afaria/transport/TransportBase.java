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

    /** Releases the reader of the connection once the session is over. */
    public abstract void release();

    /** A fresh NAK packet, for a thread other than the session's. */
    public abstract Packet createControlPacket();

    /** A new outgoing application (DAT) packet. */
    public abstract Packet createPacket();

    /** The send packets registered for CNT, DAT, ACK, WAK and NAK. */
    public abstract Packet getRequestPacket();

    public abstract Packet getDataPacket();

    public abstract Packet getAckPacket();

    public abstract Packet getReplyPacket();

    public abstract Packet getFinalPacket();

    /** The receive packet registered for a packet type, or null. */
    public abstract Packet getPacketById(int packetId);

    public abstract void sendPacket(Packet packet) throws TransportException;

    public abstract Packet receivePacket() throws TransportException;

    /**
     * Does nothing when no channel has been set yet.
     */
    public void reset() {
        if (channel != null) {
            channel.reset();
        }
    }

    public PacketConfig getConfig() {
        return channel.getPacketConfig();
    }

    public int getChannelState() {
        return channel.sendWindowLeft();
    }

    protected PacketChannel getChannel() {
        return channel;
    }

    protected void setChannel(PacketChannel channel) {
        this.channel = channel;
    }

    /** Applies the packet configuration (sizes, window) to the protocol. */
    public abstract void flush() throws TransportException;

    abstract void releaseSendBuffers();
}
