package com.Android.Afaria.transport;

import java.io.IOException;

/*
 * This exception is thrown when attempting to add a packet
 * to a channel (packet manager, transport).  It signals that
 * the buffer already has the maximum number of packets
 * enqueued.
 */
public class PacketBufferFullException extends IOException {
    
    /**
     * Extends IOException, not TransportException, so it is not logged on construction and
     * TransportException handlers do not catch it.
     */
    private static final long serialVersionUID = 1L;
    
    /*
     * Standard default constructor.
     */
    public PacketBufferFullException() {
        super();
    }

    /*
     * Construct using message text.
     */
    public PacketBufferFullException(String message) {
        super(message);
    }

}
