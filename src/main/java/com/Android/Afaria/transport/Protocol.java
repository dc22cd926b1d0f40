/*
 * Runs a sliding-window packet protocol over a Transport: outgoing packets are framed with a
 * header, an optional CRC and an end marker, and data packets stay in a ring of send buffers until
 * a cumulative ack frees them. The constructor calls reset. Through reinit, reset sizes the
 * receive and send buffers and opens the output stream, so every send and read depends on it
 * having run. receivePacket drives the receive side: it reads with readSinglePacket, orders
 * packets with checkPacket and frees acknowledged buffers with ackPacket. On failed reads it
 * checks the session and retransmit timers and resends the queue through resendPackets. One
 * receive array, one command header and one data header are refilled for every packet, and CRCs
 * are computed and checked only when the transport reports isReusable false.
 */
package com.Android.Afaria.transport;

import com.Android.Afaria.R;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.HexDumper;
import com.Android.Afaria.tools.StringResolver;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import unnamed.FileTransferMessages;
import unnamed.LittleEndianInput;
import unnamed.LittleEndianOutput;

/**
 * Sliding-window packet layer over a Transport. Sent data packets sit in a ring of send buffers
 * until acknowledged, and are resent on timeout. Sequence numbers 1 to 15 travel as nibbles of the
 * xnseq byte: high for the sender's sequence, low for the ack.
 */
class Protocol extends PacketChannel {
    /**
     * Seconds left before the no-activity timeout; reinitTimers sets it to the full setting and
     * checkPacketTimers recomputes it from elapsed time.
     */
    private int sessionTimer;
    /**
     * Seconds left before a retransmit is due, kept the same way as sessionTimer.
     */
    private int retransmitTimer;
    /**
     * Window and packet size last applied by reinit, compared with the settings so unchanged sizes
     * skip the resizing; resetSendBuffer takes the queue length from windowSize.
     */
    private int windowSize;
    private int packetSize;
    /**
     * Set when reinit first allocates send buffers; the next reinit clears it, asks the listener
     * to release its send buffers and then resizes the queue buffers.
     */
    private boolean reinitPending;
    private DataOutputStream output;
    /**
     * Sequence of the last data packet framed, 0 before any; nextSeq advances it just before each
     * data packet is built.
     */
    private byte sendSeq;
    /**
     * Sequence of the last in-order packet accepted by checkPacket, 0 when none; it goes back to
     * the peer as the ack.
     */
    private byte lastRecvSeq;
    /**
     * Sequence checkPacket accepts next; it starts at 1 because nextSeq never produces 0.
     */
    private byte expectedRecvSeq;
    /**
     * Set true when a data packet goes out or a packet is accepted, and cleared when a command
     * packet is sent.
     */
    private boolean ackPending;
    /**
     * Ring of unacknowledged data packets: queueHead is the oldest, queueTail the next free slot
     * and queueCount the slots in use, with indexes wrapping at queueSize, which can be smaller
     * than the array.
     */
    private TransportSendBuffer[] sendBuffers;
    private int queueSize;
    private int queueCount;
    private int queueHead;
    private int queueTail;
    private boolean sendBuffersAllocated;
    /**
     * Single receive array that every readSinglePacket overwrites from index 0; recvStream and
     * recvReader both read over it.
     */
    private byte[] recvBytes;
    private ByteArrayInputStream recvStream;
    private LittleEndianInput recvReader;
    private boolean recvAllocated;
    /**
     * Refilled for every inbound header and for every outgoing command packet.
     */
    private final InboundHeader commandPacket = new InboundHeader();
    /**
     * Used to frame outgoing data packets and also filled with a copy of each inbound data header,
     * so both a send and a read overwrite it.
     */
    private final OutboundHeader dataPacket = new OutboundHeader();
    private final Crc16 crcCalculator = new Crc16();
    /**
     * Length of the sendBuffers array and the upper bound reinit puts on the window.
     */
    private final int maxWindow = GlobalPacketConstants.MAX_WINDOW_SIZE;
    /**
     * Holds the bytes of one command packet while it is framed; reset before each use.
     */
    private final ExposedByteArrayOutputStream outBuffer = new ExposedByteArrayOutputStream(10);
    private final LittleEndianOutput outStream = new LittleEndianOutput(this.outBuffer);
    private final boolean reliable = false;
    private final TransportConfig transportConfig;
    private final Transport transportLayer;
    private final PacketConfig settings;
    private final TransportBase listener;
    private final TranReadBuffer inputReader;
    /**
     * When true, the send and receive methods log how many milliseconds each packet took.
     */
    private boolean timingEnabled;
    private boolean timingInitialized;

    Protocol(TransportConfig connectionConfig, PacketConfig config, Transport connection, TranReadBuffer readBuffer, TransportBase packetHandler) throws TransportException {
        super(connectionConfig, connection);
        this.expectedRecvSeq = (byte) 1;
        // The config has to be stored first, because the getters below read it back into the final
        // fields.
        setPacketConfig(config);
        this.transportConfig = getTransportConfig();
        this.transportLayer = getTransport();
        this.settings = getPacketConfig();
        this.listener = packetHandler;
        this.inputReader = readBuffer;
        this.transportLayer.setReadTimeout(getTransportConfig().getReadTimeout());
        // The sizes passed are the configured ones, so the check in reset passes here; reset then
        // allocates buffers, opens output and zeroes the sequences and the queue.
        reset(this.settings.getWindowSize(), this.settings.getPacketSize());
        if (!this.timingInitialized) {
            this.timingEnabled = false;
            this.timingInitialized = true;
        }
    }

    // Packs the send sequence (high nibble) and the last received sequence (low nibble) into one byte.
    private byte combineNibbles(byte high, byte low) {
        // Example: sendSeq 3 and lastRecvSeq 2 give (3 << 4) | 2 = 0x32. low comes from
        // getHighNibble or resetSequenceNumbers, so it stays within 0..15 and cannot spill into
        // the high nibble.
        return (byte) ((high << 4) | low);
    }

    private int addHeaderSize(int appSize) {
        // Frame length for a payload: the header and trailer sizes added to the application size;
        // used to size the receive array and the send buffers.
        return appSize + (GlobalPacketConstants.PACKET_HDRSIZE + GlobalPacketConstants.PACKET_TRLSIZE);
    }

    /**
     * Writes straight to the transport's stream rather than through output; resendPackets uses it.
     * An IOException becomes a TransportException with the same message.
     */
    private void sendBytes(byte[] b) throws TransportException {
        try {
            this.transportLayer.getOutputStream().write(b, 0, b.length);
        } catch (IOException e) {
            DebugLogger.logDebug("Transport", "Protocol.sendData exception");
            throw new TransportException(e.getMessage());
        }
    }

    /**
     * Whole seconds since start, truncated: 2999 ms gives 2, so a timeout fires only once its full
     * second has passed.
     */
    private int elapsedSeconds(long start) {
        long elapsedTime = System.currentTimeMillis();
        return Long.valueOf((elapsedTime - start) / 1000).intValue();
    }

    /**
     * Fills recvBytes from offset through inputReader; any exception the reader throws is rethrown
     * as a TransportException carrying its message.
     */
    private void readBytes(int offset, int numBytes) throws TransportException {
        try {
            this.inputReader.getBuf(this.recvBytes, offset, numBytes);
        } catch (Exception e) {
            String err = "Protocol.remoteRead:General exception while read of the packet header: " + e.getMessage();
            DebugLogger.logError("Transport", err);
            throw new TransportException(err);
        }
    }

    /**
     * A command packet is 7 bytes with no payload. Its xnseq byte carries only lastRecvSeq, so
     * the high nibble is 0. The CRC of the first 4 bytes is stored through setXnhcrc, and 4 is the
     * end marker that readSinglePacket checks.
     */
    private void sendCommandPacket(Packet pkt) throws TransportException {
        Date date;
        byte type = pkt.getType();
        if (this.timingEnabled) {
            date = new Date();
        } else {
            date = null;
        }
        DebugLogger.logDebug("Transport", "Protocol.sendCommandPacket: type = " + Integer.toHexString(type));
        InboundHeader packetHeader = this.commandPacket;
        packetHeader.setXnsoh(GlobalPacketConstants.PACKET_SOH);
        packetHeader.setXnadr(GlobalPacketConstants.PACKET_FROM_NODE);
        packetHeader.setXncmd(type);
        packetHeader.setXnseq(this.lastRecvSeq);
        // ackPending is cleared for a command, whereas sendDataPacket sets it.
        this.ackPending = false;
        try {
            // Resetting makes the leading fields start at index 0, which the CRC over the first 4
            // bytes relies on.
            this.outBuffer.reset();
            packetHeader.writeLeadingFields(this.outStream);
        } catch (IOException e) {
            String err = "Packet.sendCommandPacket:" + e.getMessage();
            DebugLogger.logError("Transport", err);
            throw new TransportException(err);
        }
        if (!this.transportLayer.isReusable()) {
            byte[] bufferedContents = this.outBuffer.getBuffer();
            // The CRC starts from 0 and covers only the leading fields just written.
            int checksum = this.crcCalculator.update(0, bufferedContents, 4);
            packetHeader.setXnhcrc(checksum);
        } else {
            DebugLogger.logDebug("Transport", "Bypassing crc check ");
        }
        packetHeader.setXnheot(GlobalPacketConstants.PACKET_EOT);
        try {
            packetHeader.writeTrailingFields(this.outStream);
            byte[] bufferedContents = this.outBuffer.getBuffer();
            dumpCommand("Protocol.sendCommandPacket:", packetHeader, bufferedContents);
            // Exactly PACKET_CMDSIZE bytes go out through output, however many bytes outBuffer
            // holds.
            this.output.write(bufferedContents, 0, GlobalPacketConstants.PACKET_CMDSIZE);
            if (this.timingEnabled) {
                long stop = new Date().getTime();
                DebugLogger.logDebug("Transport", "-+-+-+Command packet took " + (stop - date.getTime()) + " millisecs");
            }
        } catch (IOException e) {
            String err = "Packet.sendCommandPacket:" + e.getMessage();
            DebugLogger.logError("Transport", err);
            throw new TransportException(err);
        }
    }

    /**
     * Ring step: with max 4, index 3 goes to 0. max must be positive.
     */
    private int nextIndex(int i, int max) {
        return (i + 1) % max;
    }

    private void sendDataPacket(Packet pkt) throws PacketBufferFullException, TransportException {
        Date date;
        if (this.timingEnabled) {
            date = new Date();
        } else {
            date = null;
        }
        ExposedByteArrayOutputStream payloadBuf = (ExposedByteArrayOutputStream) pkt.getOutputBuffer();
        byte[] payload = payloadBuf.getBuffer();
        int payloadSize = payloadBuf.size();
        // The slot is claimed before the sequence advances, so a full queue throws
        // PacketBufferFullException without using up a sequence number.
        TransportSendBuffer sbuf = getSendBuffer();
        LittleEndianOutput out = sbuf.getOutput();
        OutboundHeader packetHeader = this.dataPacket;
        PacketHeader bodyHeader = pkt.getTrailer();
        this.sendSeq = nextSeq(this.sendSeq);
        DebugLogger.logDebug("Transport", "sendDataPacket: sseq = " + ((int) this.sendSeq) + "lrseq = " + ((int) this.lastRecvSeq));
        // The sequence stored in the buffer is what ackPacket and resendPackets later match
        // against.
        sbuf.setSequence(this.sendSeq);
        // The CRC covers the 6-byte header plus payload; the trailer adds 3 more bytes.
        int crcLength = payloadSize + GlobalPacketConstants.PACKET_HDRSIZE;
        int packetLength = crcLength + GlobalPacketConstants.PACKET_TRLSIZE;
        // The buffer records the payload size, not the frame length.
        sbuf.setLength(payloadSize);
        packetHeader.setXnsoh(GlobalPacketConstants.PACKET_SOH);
        packetHeader.setXnadr(GlobalPacketConstants.PACKET_FROM_NODE);
        // The first payload byte is copied into the header, where dumpData reads it as the
        // application command. sendPacket rejects empty payloads, so payload[0] exists.
        packetHeader.setXndata(payload[0]);
        // The control bit added here is what readSinglePacket strips with withoutControlBit on the
        // other side.
        packetHeader.setXncmd(PacketType.withControlBit(pkt.getType()));
        // Example: sendSeq 4 and lastRecvSeq 3 give 0x43, so each data packet also carries the ack
        // for the last packet received.
        packetHeader.setXnseq(combineNibbles(this.sendSeq, this.lastRecvSeq));
        this.ackPending = true;
        packetHeader.setXnsize(payloadSize);
        try {
            // Header and payload are written into the send buffer's own storage, which is later
            // sent and kept for resends.
            packetHeader.writeHeader(out);
            out.write(payload, 0, payloadSize);
            if (!this.transportLayer.isReusable()) {
                byte[] packetBytes = sbuf.getBytes();
                // The CRC reads header and payload back from the buffer, so it has to come after
                // both writes.
                int bodyCRC = this.crcCalculator.update(0, packetBytes, crcLength);
                bodyHeader.setXntcrc(bodyCRC);
            } else {
                bodyHeader.setXntcrc(0);
            }
            bodyHeader.setXnteot(GlobalPacketConstants.PACKET_EOT);
            bodyHeader.writeTo(out);
            byte[] packetBytes = sbuf.getBytes();
            dumpData("Protocol.sendDataPacket:", packetHeader, packetBytes);
            // The full packet stays in its send buffer so resendPackets can resend it until
            // ackPacket frees it.
            this.output.write(packetBytes, 0, packetLength);
            if (this.timingEnabled) {
                long stop = new Date().getTime();
                DebugLogger.logDebug("Transport", "-+-+-+Data Packet took " + (stop - date.getTime()) + " millisecs");
            }
        } catch (Exception e) {
            String err = "Packet.sendDataPacket:" + e.getMessage();
            DebugLogger.logError("Transport", err);
            throw new TransportException(err);
        }
    }

    // Sequence numbers run from 1 to 15 and wrap back to 1.
    private byte nextSeq(byte seq) {
        // Never yields 0, so 0 stays free to mean "no sequence" in checkPacket and ackPacket.
        return seq == 15 ? (byte) 1 : (byte) (seq + 1);
    }

    /**
     * Shifting a negative byte keeps its sign bits, so the mask is needed: 0xF2 shifts to 0xFF and
     * masks to 15.
     */
    private byte getHighNibble(byte options) {
        byte options2 = (byte) (options >> 4);
        return (byte) (options2 & 15);
    }

    /**
     * Example: 0x43 gives 3, the ack sequence the packet carries.
     */
    private byte getLowNibble(byte options) {
        return (byte) (options & 15);
    }

    /**
     * Restarts both countdowns at their full configured seconds; receivePacket calls it after
     * every well-formed packet, and reset calls it as well.
     */
    private void reinitTimers() {
        this.sessionTimer = this.settings.getSessionTimeout();
        this.retransmitTimer = this.settings.getRetransmitTimeout();
        DebugLogger.logDebug("Transport", "Protocol.reinitTimers: " + this.sessionTimer + ":" + this.retransmitTimer);
    }

    /**
     * Claims the slot at queueTail; queueCount reaching queueSize means the window is full.
     */
    private TransportSendBuffer getSendBuffer() throws PacketBufferFullException {
        if (this.queueCount >= this.queueSize) {
            String err = StringResolver.getString2(R.string.PACKET_EXCEPTION_BUFFERFULL);
            DebugLogger.logError("Transport", err);
            throw new PacketBufferFullException(err);
        }
        // Example: with queueSize 4 and tail 3, slot 3 is returned and tail wraps to 0.
        TransportSendBuffer queueSendBuf = this.sendBuffers[this.queueTail];
        this.queueCount++;
        this.queueTail = nextIndex(this.queueTail, this.queueSize);
        DebugLogger.logDebug("Transport", "Protocol:getQueBuf: After tail,que inc- (head:tail:quecnt) = " + this.queueHead + this.queueTail + this.queueCount);
        return queueSendBuf;
    }

    /**
     * Releases the oldest slot by moving queueHead and leaves the buffer contents untouched;
     * returns false when nothing is queued.
     */
    private boolean freeSendBuffer() {
        if (this.queueCount <= 0) {
            return false;
        }
        this.queueHead = nextIndex(this.queueHead, this.queueSize);
        this.queueCount--;
        DebugLogger.logDebug("Transport", "Protocol.freeSendQueBuf: after head inc,que dec (head:tail:quecnt) = " + this.queueHead + this.queueTail + this.queueCount);
        return true;
    }

    /**
     * Reads the fixed 7-byte header first. xnsoh must be 1 and xnadr 2; outgoing packets use xnadr
     * 0. Command packets end there and are checked for the end marker 4 and for the CRC
     * of their first 4 bytes. Data packets are bounded by the packet-size buffer, read on, and their
     * trailer is checked the same way, its CRC over the header and payload.
     */
    private Packet readSinglePacket() throws IOException {
        int msgLength;
        byte msgType;
        DebugLogger.logDebug("Transport", "Protocol.getPacket:");
        // Rewinds the stream to the start of recvBytes so the header parser reads the bytes
        // readBytes is about to place at index 0.
        this.recvStream.reset();
        this.commandPacket.reset();
        // Every packet starts with one command-sized read; a data packet reads the rest only after
        // its type is known.
        readBytes(0, GlobalPacketConstants.PACKET_CMDSIZE);
        this.commandPacket.readHeader(this.recvReader);
        byte protocol = this.commandPacket.getXnsoh();
        if (protocol != GlobalPacketConstants.PACKET_SOH) {
            String err = String.format("Protocol.getpacket(1): %x  %s", Byte.valueOf(protocol), StringResolver.getString2(R.string.PACKET_EXCEPTION_BADPACKET));
            DebugLogger.logError("Transport", err);
            throw new PacketBadException(err);
        }
        byte cat = this.commandPacket.getXnadr();
        if (cat != GlobalPacketConstants.PACKET_FROM_HOST) {
            String err = String.format("Protocol.getpacket(2): %x  %s", Byte.valueOf(cat), StringResolver.getString2(R.string.PACKET_EXCEPTION_NOTFROMHOST));
            DebugLogger.logError("Transport", err);
            throw new PacketBadException(err);
        }
        byte storedPriority = this.commandPacket.getXncmd();
        // A type that fits in the low nibble marks a command packet with no payload; otherwise the
        // control bit is stripped and msgLength 1 flags a data packet.
        if (PacketType.hasOnlyLowNibble(storedPriority)) {
            msgType = PacketType.lowNibble(storedPriority);
            msgLength = 0;
        } else {
            msgType = PacketType.withoutControlBit(storedPriority);
            msgLength = 1;
        }
        // The stored xncmd is replaced by the mapped type, so receivePacket compares cmdType
        // against plain types.
        this.commandPacket.setXncmd(msgType);
        // The listener supplies the Packet object for the type. An unknown type is a bad packet,
        // which receivePacket retries, while a type mismatch throws a TransportException, which
        // ends receivePacket with an exception.
        Packet retPacket = this.listener.getPacketById(msgType);
        if (retPacket == null) {
            String err = "Protocol.getpacket(3): " + StringResolver.getString2(R.string.PACKET_EXCEPTION_BADCMDTYPE) + ((int) msgType);
            DebugLogger.logError("Transport", err);
            throw new PacketBadException(err);
        }
        if (retPacket.getType() != msgType) {
            String err = "Protocol.getpacket(4): " + StringResolver.getString2(R.string.PACKET_EXCEPTION_MISMATCH) + ((int) retPacket.getType()) + ":" + ((int) msgType);
            DebugLogger.logError("Transport", err);
            throw new TransportException(err);
        }
        if (msgLength == 0) {
            // A command packet has to end with the EOT marker in its header before its CRC is even
            // considered.
            byte endPortion = this.commandPacket.getXnheot();
            if (endPortion != GlobalPacketConstants.PACKET_EOT) {
                String err = "Protocol.getpacket(5): " + StringResolver.getString2(R.string.PACKET_EXCEPTION_NOEOT);
                DebugLogger.logError("Transport", err);
                throw new PacketBadException(err);
            }
            if (!this.transportLayer.isReusable()) {
                int checksum = this.crcCalculator.update(0, this.recvBytes, 4);
                int length = this.commandPacket.getXnhcrc();
                if (length != checksum) {
                    String err = "Protocol.getpacket(6): " + StringResolver.getString2(R.string.PACKET_EXCEPTION_BADCRC);
                    DebugLogger.logError("Transport", err);
                    throw new PacketBadException(err);
                }
            }
            dumpCommand("Protocol.getPacket (Command):", this.commandPacket, this.recvBytes);
        }
        retPacket.setInHeader(this.commandPacket);
        if (msgLength == 0) {
            return retPacket;
        }
        // For a data packet the value held in the xnhcrc field is the payload size, and it must
        // not exceed the buffer size derived from the configured packet size.
        int msgSize = this.commandPacket.getXnhcrc();
        int maxBufSize = FileTransferMessages.getBufferSize(this.settings.getPacketSize());
        if (msgSize > maxBufSize) {
            DebugLogger.logDebug("Transport", "Protocol.getPacketHeader:xnsize > XA_MAKEPKTSIZE (xnsize:psize:maxsize)" + msgSize + this.settings.getPacketSize() + maxBufSize);
            String err = StringResolver.getString2(R.string.PACKET_EXCEPTION_LARGEDATASIZE);
            throw new PacketBadException("Protocol.getpacket(7): " + err);
        }
        // The header is copied into the shared dataPacket, which the returned packet and dumpData
        // use.
        this.dataPacket.copyFrom(this.commandPacket);
        retPacket.setOutHeader(this.dataPacket);
        int sizeWithTrailer = msgSize + 1 + 1 + 1;
        // Example: msgSize 100 gives 103, so 102 more bytes are read after the first
        // PACKET_CMDSIZE bytes, and the EOT is then sought at PACKET_HDRSIZE + 102.
        readBytes(GlobalPacketConstants.PACKET_CMDSIZE, sizeWithTrailer - 1);
        // As for commands, the CRC (little-endian, as sent) is checked only off a reliable transport.
        int trailer = GlobalPacketConstants.PACKET_HDRSIZE + msgSize;
        if (this.recvBytes[trailer + 2] != GlobalPacketConstants.PACKET_EOT) {
            String err = "Protocol.getpacket(8): " + StringResolver.getString2(R.string.PACKET_EXCEPTION_NOEOT);
            DebugLogger.logError("Transport", err);
            throw new PacketBadException(err);
        }
        if (!this.transportLayer.isReusable()) {
            int checksum = this.crcCalculator.update(0, this.recvBytes, trailer);
            // The stored CRC is low byte first: 0x34 followed by 0x12 reads as 0x1234.
            if (((this.recvBytes[trailer] & 0xFF) | (this.recvBytes[trailer + 1] & 0xFF) << 8) != checksum) {
                String err = "Protocol.getpacket(9): " + StringResolver.getString2(R.string.PACKET_EXCEPTION_BADCRC);
                DebugLogger.logError("Transport", err);
                throw new PacketBadException(err);
            }
        }
        // Rewound and skipped past the header so the packet's input starts at its first payload
        // byte; the stream reads recvBytes, so that data lasts only until the next read.
        this.recvStream.reset();
        this.recvStream.skip(GlobalPacketConstants.PACKET_HDRSIZE);
        retPacket.setInputBuffer(this.recvStream);
        dumpData("Protocol.getPacket (Data):", this.dataPacket, this.recvBytes);
        return retPacket;
    }

    /**
     * The arguments must equal the configured sizes, or IllegalArgumentException is thrown. The
     * order matters: reinit sizes things and allocates recvStream and output. Then resetSendBuffer
     * copies windowSize into queueSize, and resetRecvBuffer rewinds the stream that reinit created.
     */
    void reset(int windows, int pktSize) throws TransportException {
        DebugLogger.logDebug("Transport", "Protocol.reset:  window = " + windows + " psize = " + pktSize);
        if (windows != this.settings.getWindowSize() || pktSize != this.settings.getPacketSize()) {
            String err = StringResolver.getString2(R.string.SLIDPROT_ILLEGAL_RESET) + "[ " + this.settings.getWindowSize() + ":" + this.settings.getPacketSize() + " " + windows + ":" + pktSize + " ] ";
            DebugLogger.logError("Transport", err);
            // The mismatch is thrown as IllegalArgumentException rather than TransportException,
            // so handlers of transport errors alone do not catch it.
            throw new IllegalArgumentException(err);
        }
        reinit();
        reinitTimers();
        resetSequenceNumbers();
        resetSendBuffer();
        resetRecvBuffer();
    }

    @Override // com.Android.Afaria.transport.PacketChannel
    void checkPacketTimers(long ms) throws PacketRetransmissionTimeoutException, PacketSessionTimeoutException {
        // ms is a start time in milliseconds, not a duration.
        int seconds = elapsedSeconds(ms);
        DebugLogger.logDebug("Transport", "Protocol.checkPacketTimers: " + seconds + " )");
        // Example: session timeout 60 and 45 seconds elapsed leave 15; with a retransmit timeout
        // of 10 the second check gives -35 and throws. The session check comes first, so when both
        // have run out the session timeout is the one reported.
        this.sessionTimer = this.settings.getSessionTimeout() - seconds;
        if (this.sessionTimer <= 0) {
            DebugLogger.logError("Transport", "checkPacketTimers: No Activity timeout");
            throw new PacketSessionTimeoutException("checkPacketTimers: No Activity timeout");
        }
        this.retransmitTimer = this.settings.getRetransmitTimeout() - seconds;
        if (this.retransmitTimer <= 0) {
            DebugLogger.logError("Transport", "checkPacketTimers:ReTransmit timer expired");
            throw new PacketRetransmissionTimeoutException("checkPacketTimers:ReTransmit timer expired");
        }
    }

    @Override // com.Android.Afaria.transport.PacketChannel
    void sendPacket(Packet packet) throws PacketBufferFullException, TransportException {
        ExposedByteArrayOutputStream payload = (ExposedByteArrayOutputStream) packet.getOutputBuffer();
        DebugLogger.logDebug("Transport", "Protocol.sendPacket:len ( " + payload.size() + " )");
        // Packets with a payload go out as data packets, which take a send slot and a sequence,
        // and an empty payload is refused before a slot is claimed; every other packet has to be a
        // control type and goes out as a command.
        if (packet.hasPayload()) {
            if (payload.size() == 0) {
                String err = StringResolver.getString2(R.string.PACKET_EXCEPTION_NOOUTDATA);
                DebugLogger.logDebug("Transport", "Protocol.sendPacket: " + err);
                throw new TransportException(err);
            }
            sendDataPacket(packet);
            return;
        }
        if (packet.isControl()) {
            sendCommandPacket(packet);
        } else {
            throw new TransportException(StringResolver.getString2(R.string.PACKET_OBJECT_BADTYPE));
        }
    }

    /**
     * Logs the header bytes, then bufSize bytes starting at headerSize when there is a payload.
     */
    void dumpBytes(String procName, byte headerSize, int bufSize, byte[] buf) {
        HexDumper dump = new HexDumper(20, true, false);
        dump.dump("Transport", buf, 0, headerSize, procName + "Header Dump[" + bufSize + "]");
        if (bufSize != 0) {
            dump.dump("Transport", buf, headerSize, bufSize, procName + "CommandDump:");
        }
    }

    void dumpCommand(String procName, InboundHeader header, byte[] recvBuf) {
        String out = procName + " cmd = " + PacketType.nameOf(PacketType.lowNibble(header.getXncmd())) + ", ";
        String out2 = out + "seq = [" + ((int) getHighNibble(header.getXnseq())) + ":" + ((int) getLowNibble(header.getXnseq())) + "], ";
        int crcLen = header.getXnhcrc();
        String out3 = out2 + "crc =" + Integer.toString(crcLen);
        DebugLogger.logDebug("Transport", out3);
        dumpBytes(procName, GlobalPacketConstants.PACKET_CMDSIZE, 0, recvBuf);
    }

    void dumpData(String procName, OutboundHeader header, byte[] recvBuf) {
        header.getXncmd();
        byte mapped = PacketType.lowNibble(header.getXncmd());
        String out = procName + " cmd = " + PacketType.nameOf(mapped) + ", ";
        String out2 = out + "seq = [" + ((int) getHighNibble(header.getXnseq())) + ":" + ((int) getLowNibble(header.getXnseq())) + "], ";
        String out3 = out2 + "len =" + Integer.toString(header.getXnsize());
        // Only DAT packets get the application command from xndata named in the log.
        if (mapped == PacketType.dat()) {
            out3 = out3 + ", appl =" + FileTransferMessages.getCommandName(header.getXndata()) + " ";
        }
        DebugLogger.logDebug("Transport", out3);
        dumpBytes(procName, GlobalPacketConstants.PACKET_HDRSIZE, header.getXnsize(), recvBuf);
    }

    @Override // com.Android.Afaria.transport.PacketChannel
    boolean reinit() throws TransportException {
        // This branch runs on the call after the first allocation, handing the listener's send
        // buffers back before any resizing.
        if (this.reinitPending) {
            this.reinitPending = false;
            this.listener.releaseSendBuffers();
        }
        DebugLogger.logDebug("Transport", "Protocol.reinit:");
        // Matching sizes skip all resizing; the first-allocation step below sets packetSize 0 and
        // windowSize 1, so the next call normally goes on past this check.
        if (this.windowSize == this.settings.getWindowSize() && this.packetSize == this.settings.getPacketSize()) {
            DebugLogger.logDebug("Transport", "Protocol.reinit: No change in either wsize or psize parameter. Returning ");
            return true;
        }
        this.windowSize = this.settings.getWindowSize();
        this.packetSize = this.settings.getPacketSize();
        DebugLogger.logDebug("Transport", "Protocol.reinit: win=" + this.settings.getWindowSize() + " pktsize=" + this.settings.getPacketSize() + " sbq=" + this.queueCount);
        int windowSize = this.settings.getWindowSize();
        // A window above the array length is cut to maxWindow, and the settings are updated to
        // match.
        if (windowSize > maxWindow) {
            DebugLogger.logDebug("Transport", StringResolver.getString2(R.string.SLIDPROT_DENY_WINDOWSIZE) + windowSize);
            windowSize = maxWindow;
            this.windowSize = maxWindow;
            this.settings.setWindowSize(maxWindow);
        }
        int pktSize = this.settings.getPacketSize();
        // A packet size above 65536 forces the settings to a window of 1 and a packet size of
        // 65536.
        if (pktSize > 65536) {
            DebugLogger.logDebug("Transport", StringResolver.getString2(R.string.SLIDPROT_DENY_PACKETSIZE) + windowSize);
            windowSize = 1;
            pktSize = 65536;
            this.settings.setWindowSize(1);
            this.settings.setPacketSize(65536);
        }
        // Halve the window until the whole window fits in 64K of buffering.
        int suggestedSize = windowSize;
        // Example: window 8 and packet size 16384 against a limit of 65536 give 131072, too large;
        // halving to 4 gives 65536, which fits, and 4 is written back to the settings.
        while (suggestedSize * pktSize > GlobalPacketConstants.MAX_BUFFER_SIZE) {
            suggestedSize /= 2;
        }
        int totalSize = suggestedSize * pktSize;
        if (suggestedSize != windowSize) {
            DebugLogger.logDebug("Transport", "Protocol.reinit: window size changed from " + windowSize + " to " + suggestedSize + " due to buffering constraints");
            this.settings.setWindowSize(suggestedSize);
        }
        // Receive storage is allocated once, sized for the whole window plus one frame's header
        // and trailer, and is not grown on later calls.
        if (!this.recvAllocated) {
            int recvSize = addHeaderSize(FileTransferMessages.getBufferSize(totalSize));
            DebugLogger.logDebug("Transport", "Protocol.reinit: Alloced receive stream of " + recvSize + "bytes");
            this.recvBytes = new byte[recvSize];
            this.recvStream = new ByteArrayInputStream(this.recvBytes);
            try {
                this.recvReader = new LittleEndianInput(this.recvStream);
                this.recvAllocated = true;
            } catch (Exception e) {
                String err = "Protocol.reinit:" + e.getMessage();
                DebugLogger.logError("Transport", err);
                throw new TransportException(err);
            }
        }
        if (!this.sendBuffersAllocated) {
            // All maxWindow buffer objects are created, but only the first gets storage here,
            // sized as a minimum frame plus the larger of the window total and one maximum frame.
            this.sendBuffers = new TransportSendBuffer[maxWindow];
            for (int ii = 0; ii < maxWindow; ii++) {
                this.sendBuffers[ii] = new TransportSendBuffer();
            }
            DebugLogger.logDebug("Transport", "Protocol.reinit: alloced 8 send buffer array");
            int minSize = FileTransferMessages.getBufferSize(0);
            int minBufferLength = addHeaderSize(minSize);
            int maxSize = addHeaderSize(FileTransferMessages.getBufferSize(16384));
            int size = Math.max(totalSize, maxSize);
            this.sendBuffers[0].allocate(minBufferLength + size);
            this.sendBuffersAllocated = true;
            // These values make the next reinit release the listener's buffers and run the sizing
            // again.
            this.reinitPending = true;
            this.packetSize = 0;
            this.windowSize = 1;
        }
        // Resizing while packets are still unacknowledged is refused, so the queue must be empty
        // or reset first.
        if (this.queueCount != 0) {
            String err = StringResolver.getString2(R.string.SLIDPROT_ILLEGAL_RESET) + Integer.toString(this.queueCount);
            DebugLogger.logError("Transport", err);
            throw new TransportException(err);
        }
        // On calls after the first allocation, the packet size setting is forced to 16384 and the
        // queue shrinks to one slot.
        if (!this.reinitPending) {
            this.settings.setPacketSize(16384);
            int recvSize = FileTransferMessages.getBufferSize(16384);
            int sendSize = addHeaderSize(recvSize);
            DebugLogger.logDebug("Transport", "Protocol.reinit: New Send Pkt sizes and queues1x" + sendSize + "=" + sendSize);
            if (this.sendBuffersAllocated) {
                this.queueSize = 1;
                // every buffer, so a later CNT that widens the queue to the window finds storage
                for (int ii2 = 0; ii2 < this.sendBuffers.length; ii2++) {
                    this.sendBuffers[ii2].allocate(sendSize);
                }
                DebugLogger.logDebug("Transport", "Protocol.Reinit: Alloc/Change send buffer queue sizes 1x" + sendSize);
            }
        }
        // Created once. Both send paths write through it, so reinit must run before any
        // packet is sent; the constructor ensures this through reset.
        if (this.output == null) {
            this.output = new DataOutputStream(this.transportLayer.getOutputStream());
        }
        return true;
    }

    @Override // com.Android.Afaria.transport.PacketChannel
    boolean checkPacket(byte statusByte) throws TransportException {
        // A high nibble of 0 means the packet carries no sequence, as command packets do, so it is
        // accepted without changing state.
        byte state = getHighNibble(statusByte);
        if (state == 0) {
            DebugLogger.logDebug("Transport", "checkPacket: Noop since send seq = 0");
            return true;
        }
        DebugLogger.logDebug("Transport", "checkPacket(BU) (seq = " + ((int) state) + " ) " + ((int) this.sendSeq) + ":" + ((int) this.expectedRecvSeq) + ":" + ((int) this.lastRecvSeq));
        // Example: with expectedRecvSeq 5 and lastRecvSeq 4, a packet with sequence 4 repeats the
        // last accepted one, so the ack is sent again and the packet dropped; sequence 7 is
        // dropped silently.
        if (this.expectedRecvSeq != state) {
            DebugLogger.logDebug("Transport", "Got Unexpected packet sequence");
            if (state == this.lastRecvSeq) {
                DebugLogger.logDebug("Transport", "checkPacket:Got last packet. Resending Ack");
                try {
                    sendPacket(this.listener.getAckPacket());
                    return false;
                } catch (TransportException te) {
                    String err = StringResolver.getString2(R.string.PACKET_EXCEPTION_ERROR) + te.getMessage();
                    DebugLogger.logError("Transport", err);
                    throw new TransportException(err);
                } catch (PacketBufferFullException e) {
                    String err = StringResolver.getString2(R.string.PACKET_EXCEPTION_ERROR) + e.getMessage();
                    DebugLogger.logError("Transport", err);
                    throw new TransportException(err);
                }
            }
            return false;
        }
        // Only an in-order packet advances the receive state. lastRecvSeq then travels in the low
        // nibble of outgoing data packets, and alone in the xnseq byte of command packets, as
        // the ack.
        this.lastRecvSeq = state;
        this.expectedRecvSeq = nextSeq(this.expectedRecvSeq);
        this.ackPending = true;
        DebugLogger.logDebug("Transport", "checkPacket(AU): " + ((int) this.sendSeq) + ":" + ((int) this.expectedRecvSeq) + ":" + ((int) this.lastRecvSeq));
        return true;
    }

    @Override // com.Android.Afaria.transport.PacketChannel
    Packet receivePacket() throws TransportException {
        Date date;
        Packet newPkt = null;
        // start times the session and retransmit countdowns and resendStart the last resend; both
        // restart on every well-formed packet.
        long start = System.currentTimeMillis();
        long resendStart = start;
        if (this.timingEnabled) {
            date = new Date();
        } else {
            date = null;
        }
        boolean isTimerExpired = false;
        String message = "Protocol.receivePacket:";
        // The outer loop only logs message; each break from the inner loop goes back to reading.
        while (true) {
            DebugLogger.logDebug("Transport", message);
            while (true) {
                boolean success = false;
                try {
                    Packet pkt = readSinglePacket();
                    success = true;
                    newPkt = pkt;
                } catch (TransportEOFException eofException) {
                    String err = "Protocol.receivePacket: " + StringResolver.getString2(R.string.TRANSPORT_DISCONNECTED_ERROR) + eofException.getMessage();
                    DebugLogger.logError("Transport", err);
                    throw new TransportEOFException(err);
                } catch (PacketIncompleteException incompleteEx) {
                    isTimerExpired = true;
                } catch (PacketBadException badEx) {
                    isTimerExpired = true;
                } catch (TransportReadTimeoutException timeoutEx) {
                    isTimerExpired = true;
                } catch (Exception e) {
                    String err = "Protocol.receivePacket: " + e.getMessage();
                    DebugLogger.logError("Transport", err);
                    throw new TransportException(err);
                }
                if (success) {
                    InboundHeader header = newPkt.getInHeader();
                    byte cmdType = header.getXncmd();
                    byte statusByte = header.getXnseq();
                    // Any well-formed packet counts as activity and restarts the timers, even one
                    // that checkPacket later rejects.
                    reinitTimers();
                    start = System.currentTimeMillis();
                    resendStart = start;
                    // WAK only restarts the timers: there is no sequence check and no ack
                    // processing.
                    if (cmdType == PacketType.wak()) {
                        message = "receivePacket: cmd = WACK ";
                        break;
                    }
                    // DSC closes the transport before any sequence check and is returned as the
                    // result.
                    if (cmdType == PacketType.dsc()) {
                        DebugLogger.logDebug("Transport", "receivePacket: cmd = DSC ");
                        this.transportLayer.close();
                        return this.listener.getPacketById(PacketType.dsc());
                    }
                    // A connect resets the sequences and the send queue before checkPacket, so its
                    // sequence is checked against a fresh expected value of 1.
                    if (cmdType == PacketType.cnt()) {
                        DebugLogger.logDebug("Transport", "receivePacket: cmd= XN_CNT");
                        resetSequenceNumbers();
                        resetSendBuffer();
                    }
                    if (!checkPacket(statusByte)) {
                        message = "receivePacket: Got bad or invalid packet sequence. Continuing";
                        break;
                    }
                    // ABT is acted on only once its sequence has been accepted.
                    if (cmdType == PacketType.abt()) {
                        DebugLogger.logDebug("Transport", "receivePacket:cmd= XN_ABORT");
                        this.transportLayer.close();
                        return this.listener.getPacketById(PacketType.abt());
                    }
                    // The low nibble is the peer's ack of our data packets; the result of
                    // ackPacket is not checked.
                    ackPacket(getLowNibble(statusByte));
                    if (this.timingEnabled) {
                        long stop = new Date().getTime();
                        DebugLogger.logDebug("Transport", "-+-+-+Recv packet took " + (stop - date.getTime()) + " millisecs");
                    }
                    return newPkt;
                }
                if (isTimerExpired) {
                    try {
                        // The countdown runs from start, the last well-formed packet, so the
                        // session timeout measures inactivity.
                        checkPacketTimers(start);
                        isTimerExpired = false;
                    } catch (PacketSessionTimeoutException expt) {
                        DebugLogger.logDebug("Transport", "receivePacket: got session timeout exception. Closing connection");
                        reinitTimers();
                        try {
                            this.transportLayer.close();
                        } catch (Exception e) {
                        }
                        // A session timeout closes the transport, ignoring any failure to close,
                        // and is reported as a DSC packet.
                        return this.listener.getPacketById(PacketType.dsc());
                    } catch (PacketRetransmissionTimeoutException e) {
                        // Resends happen at most once per retransmit period, only when a full
                        // period has passed since resendStart, and filter 0 resends every queued
                        // packet.
                        if (elapsedSeconds(resendStart) >= this.settings.getRetransmitTimeout()) {
                            DebugLogger.logError("Transport", "receivePacket: got retransmission timeout exception. Resending all packets");
                            this.retransmitTimer = this.settings.getRetransmitTimeout();
                            resendPackets((byte) 0);
                            resendStart = System.currentTimeMillis();
                        }
                        isTimerExpired = false;
                    }
                }
            }
        }
    }

    @Override // com.Android.Afaria.transport.PacketChannel
    boolean ackPacket(byte pktSeqMatch) {
        // A sequence of 0 in the low nibble carries no ack, and an empty queue has nothing to
        // free; both count as success.
        if (pktSeqMatch == 0 || this.queueCount == 0) {
            DebugLogger.logDebug("Transport", "ackPacket: Noop, since ack seq = 0 or since quecnt = 0 ( quecnt = " + this.queueCount + " )");
            return true;
        }
        boolean foundIt = false;
        // Example: with sequences 3, 4 and 5 queued from the head, an ack for 4 is found at the
        // second slot; an ack for 9 is not found, and nothing is freed.
        int tailIndex = this.queueHead;
        int ix = 0;
        while (true) {
            if (ix >= this.queueCount) {
                break;
            } else if (this.sendBuffers[tailIndex].getSequence() != pktSeqMatch) {
                tailIndex = nextIndex(tailIndex, this.queueSize);
                ix++;
            } else {
                foundIt = true;
                break;
            }
        }
        if (!foundIt) {
            DebugLogger.logDebug("Transport", "ackPacket:Unable to find Packet with sequence " + ((int) pktSeqMatch) + " to ack. Returning");
            return false;
        }
        // Free every queued buffer up to and including the acknowledged one.
        int i = this.queueHead;
        // Continuing the example, 3 and 4 are freed and 5 stays queued as the new head.
        while (this.queueCount > 0) {
            freeSendBuffer();
            DebugLogger.logDebug("Transport", "ackPacket: Ack pkts by freeing send buffer (seq = " + ((int) this.sendBuffers[i].getSequence()) + ")");
            if (this.sendBuffers[i].getSequence() == pktSeqMatch) {
                break;
            }
            i = nextIndex(i, this.queueSize);
        }
        return true;
    }

    @Override // com.Android.Afaria.transport.PacketChannel
    void reset() {
        // Closes the transport only; sequences, queue and buffers are left as they are.
        this.transportLayer.close();
    }

    @Override // com.Android.Afaria.transport.PacketChannel
    boolean resendPackets(byte pktSeqFilter) throws TransportException {
        DebugLogger.logDebug("Transport", "Protocol.resendPackets: (seq = %d) " + ((int) pktSeqFilter));
        // An empty queue or a reusable transport means nothing is resent, and true is returned.
        if (this.queueCount == 0 || this.transportLayer.isReusable()) {
            DebugLogger.logDebug("Transport", " Skipping resending because either send queue is empty or connection is reliable");
            return true;
        }
        boolean matched = false;
        if (pktSeqFilter == 0) {
            matched = true;
            DebugLogger.logDebug("Transport", "Protocol.resendingPackets:  resending all packets");
        }
        // Example: with 3, 4 and 5 queued and filter 4, packets 4 and 5 are resent in order;
        // filter 9 resends nothing and returns false.
        int head = this.queueHead;
        for (int ii = 0; ii < this.queueCount; ii++) {
            if (this.sendBuffers[head].getSequence() == pktSeqFilter) {
                matched = true;
            }
            if (matched) {
                DebugLogger.logDebug("Transport", "ReSndPkt:Found seq to send at index %d in send bufque " + head);
                try {
                    sendBytes(this.sendBuffers[head].getBytes());
                } catch (TransportException e) {
                    DebugLogger.logError("Transport", "Protocol.sendData Exception");
                    throw new TransportException(e.getMessage());
                }
            }
            head = nextIndex(head, this.queueSize);
        }
        return matched;
    }

    @Override // com.Android.Afaria.transport.PacketChannel
    void resetRecvBuffer() {
        DebugLogger.logDebug("Transport", "Protocol.resetRecvBuffer");
        // recvStream exists only after reinit has allocated it.
        this.recvStream.reset();
    }

    @Override // com.Android.Afaria.transport.PacketChannel
    void resetSendBuffer() {
        DebugLogger.logDebug("Transport", "Protocol.resetSendBuffer");
        // Every queued packet is dropped without being sent; resetSequenceNumbers resets the
        // sequences separately.
        this.queueHead = 0;
        this.queueTail = 0;
        this.queueCount = 0;
        // The queue length follows the windowSize field, not the settings. After the first
        // allocation in reinit that field is 1.
        this.queueSize = this.windowSize;
        this.outBuffer.reset();
    }

    @Override // com.Android.Afaria.transport.PacketChannel
    int sendWindowLeft() {
        // Free slots in the window; with queueSize 1 this is 0 or 1.
        int availableSize = this.queueSize - this.queueCount;
        return availableSize;
    }

    void resetSequenceNumbers() {
        DebugLogger.logDebug("Transport", "Protocol.resetSequenceNumbers");
        // With sendSeq 0 the first data packet carries 1, which matches a peer that expects 1;
        // lastRecvSeq 0 makes commands carry xnseq 0 until a packet is accepted.
        this.sendSeq = (byte) 0;
        this.expectedRecvSeq = (byte) 1;
        this.lastRecvSeq = (byte) 0;
    }
}
