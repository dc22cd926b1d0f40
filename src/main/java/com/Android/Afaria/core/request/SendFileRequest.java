/*
 * Sends a local file to the peer in answer to a send-file request. handle decodes the file entry,
 * maps and checks its path, and opens the file through TransferState. sendBlocks then streams
 * blocks, waits for an ack whenever the channel reports no free send slot, and ends with an EOF
 * packet that carries the checksum. The transfer's active flag is the abort signal. abort,
 * sendAbortResponse and the error paths set it, and the block loop tests it before each block and
 * after each wait.
 */
package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.ModeSuffixes;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SessionLog;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.PacketType;
import com.Android.Afaria.transport.TransportBase;

import java.util.Date;

import unnamed.FileEntryRecord;

public class SendFileRequest extends BaseRequest {
    /**
     * Per-transfer state. It is reset at the start of each handle call and shared with the abort
     * methods.
     */
    private final TransferState transfer = new TransferState();
    private RequestDispatcher dispatcher;
    protected String filePath = null;
    /**
     * Only the compressed subclass sets it. It picks the block encoder and is copied into the
     * transfer.
     */
    protected boolean compressed = false;

    SendFileRequest() {
        // No reply is expected, so the dispatcher sends no ack when handle returns done.
        super(noReplyExpected);
    }

    @Override
    public byte getRequestType() {
        return 2;
    }

    @Override
    public int handle(Packet inPacket, TransportBase ti) {
        int status = ResultCodes.success;
        try {
            DebugLogger.logDebug("Requests", this.compressed ? "***SendFileCompressRequest***" : "***SendFileRequest***");
            this.transfer.reset();
            FileEntryRecord fileEntry = new FileEntryRecord();
            fileEntry.readFields(inPacket.getDataInput());
            boolean isSysFile = ModeSuffixes.isSystemFileFlag(fileEntry.getStatus());
            String derivedPath = RequestPaths.derivePath2(fileEntry.getPath());
            fileEntry.setPath(derivedPath);
            int result2 = RequestPaths.checkReadable(derivedPath);
            if (result2 != ResultCodes.success) {
                sendAbortResponse();
                // The cancel exchange goes first, and the dispatcher then sends this code in a
                // fail packet.
                return result2;
            }
            this.filePath = fileEntry.getPath();
            this.transfer.setRealName(fileEntry.getPath());
            this.transfer.setName(fileEntry.getPath());
            if (isSysFile) {
                this.transfer.setName(StringResolver.getString(R.string.IDS_SYSTEM_FILE));
            }
            try {
                this.transfer.openFile(true);
            } catch (Exception e) {
                this.transfer.setActive(true);
                return ResultCodes.notWritable;
            }
            // Takes the entry's handle value as the total size and its timestamp value as the
            // starting file position.
            this.transfer.setTotalSize((long) fileEntry.getHandle());
            this.transfer.setFilePosition((long) fileEntry.getTimestamp());
            this.transfer.setCompressed(this.compressed);
            DebugLogger.logDebug("Requests", "\t cn= " + this.transfer.getName() + " rn= " + this.transfer.getRealName() + "' " + fileEntry.getHandle() + " bytes @ " + fileEntry.getTimestamp() + " O=" + Integer.toHexString(fileEntry.getStatus()));
            DebugLogger.logDebug("Requests", "\t el= " + fileEntry.getHandle() + " off= " + fileEntry.getTimestamp());
            status = sendBlocks();
            DebugLogger.logDebug("Requests", "-+-+-+File send of " + this.transfer.getName() + " took " + (new Date().getTime() - this.transfer.getStartDate().getTime()) + " milliseconds");
        } catch (Exception ex) {
            status = ResultCodes.error;
            String errStr = "SendFileRequest " + StringResolver.getString(R.string.GOT_EXCEPTION) + ex;
            DebugLogger.logError("Requests", "\t" + errStr);
            getDispatcher().getSession().showError(errStr);
            this.transfer.setActive(true);
            SessionController.logException(ex);
        }
        this.transfer.logState();
        return status;
    }

    @Override
    public void setHandler(RequestDispatcher disp) {
        this.dispatcher = disp;
    }

    public RequestDispatcher getDispatcher() {
        return this.dispatcher;
    }

    int clearPath() {
        this.filePath = null;
        return ResultCodes.done;
    }

    public void abort() {
        this.transfer.setActive(true);
    }

    boolean isAborted() {
        return this.transfer.isOpen();
    }

    /**
     * Marks the transfer aborted and waits for any outstanding ack. It then sends a cancel
     * acknowledgement and waits for one more ack, whose result is not checked. Returns done on
     * that path, stop when the first wait fails and error on an exception.
     */
    int sendAbortResponse() {
        int ret = ResultCodes.done;
        TransportBase connObj = getDispatcher().getSession().getChannel();
        this.transfer.setActive(true);
        Packet outPacket = connObj.createPacket();
        try {
            // The send queue has one slot: a block still unacknowledged must be acknowledged
            // before the cancel goes out, and the cancel before the reply that may follow it.
            if (connObj.getChannelState() < 1 && getDispatcher().waitForCommand(PacketType.ack()) != ResultCodes.success) {
                return ResultCodes.stop;
            }
            CancelRequest.sendCancelAck(outPacket, connObj);
            getDispatcher().waitForCommand(PacketType.ack());
            return ret;
        } catch (Exception e) {
            return ResultCodes.error;
        }
    }

    /**
     * Returns done after the EOF packet. When waiting for an ack fails it returns that wait's
     * result, after an abort the abort response's code, and on an exception error. A failure while
     * closing the file turns any result other than stop into error. Progress is reported as stage
     * 2 at the start, 3 before each block and 1 or 0 at the end.
     */
    private int sendBlocks() {
        int ret = ResultCodes.success;
        long fullStartPos = this.transfer.getFilePosition();
        long fileLen = this.transfer.getFileLength();
        FileBlockRequest fileBlockRequest = !this.compressed ? new FileBlockRequest() : new FileCompressedBlockRequest();
        TransportBase connObj = getDispatcher().getSession().getChannel();
        int packetSize = getDispatcher().getSession().getTransport().getPacketSize();
        DebugLogger.logDebug("Requests", "\tps = " + packetSize + " ws = " + 1);
        DebugLogger.logDebug("Requests", "\tBEGIN - bt= " + this.transfer.getBytesProcessed() + " dl= " + this.transfer.getBufferLength() + " cs= " + this.transfer.getChecksum());
        getDispatcher().getSession().reportProgress(this.transfer, true, 2);
        int packetsRecv = 0;
        int packetsSent = 0;
        try {
            while (true) {
                if (this.transfer.isActive()) {
                    ret = sendAbortResponse();
                    break;
                }
                DebugLogger.logDebug("Requests", "\tUPDATE - bt= " + this.transfer.getBytesProcessed() + " dl= " + this.transfer.getBufferLength() + " cs= " + this.transfer.getChecksum());
                getDispatcher().getSession().reportProgress(this.transfer, true, 3);
                int sendBeforeAck = connObj.getChannelState();
                DebugLogger.logDebug("Requests", "\tsendBeforeAck = " + sendBeforeAck);
                if (sendBeforeAck < 1) {
                    // The send window is full: wait for the peer to acknowledge
                    ret = getDispatcher().waitForCommand(PacketType.ack());
                    if (ret != ResultCodes.success) {
                        break;
                    }
                    // Checked again because other handlers may run on packets dispatched during
                    // the wait.
                    if (this.transfer.isActive()) {
                        ret = sendAbortResponse();
                        break;
                    }
                    packetsRecv++;
                    connObj.getChannelState();
                }
                FileBlock fileBlock = this.transfer.nextBlock(packetSize);
                // nextBlock signals the end of the file through the block index. The EOF packet
                // then carries the transfer's running checksum.
                if (fileBlock.index == ResultCodes.eof) {
                    Packet eofPacket = connObj.createPacket();
                    new EOFRequest().encode(eofPacket, this.transfer.getChecksum());
                    packetsSent++;
                    DebugLogger.logDebug("Requests", "\tPackets sent " + packetsSent);
                    connObj.sendPacket(eofPacket);
                    DebugLogger.logDebug("Requests", "\tSending EOF packet");
                    DebugLogger.logDebug("Requests", "\tPackets sent = " + (packetsSent + 1) + ", Packets Recv = " + packetsRecv);
                    ret = ResultCodes.done;
                    break;
                }
                // pos is used only for the log; each block's offset is added onto the running
                // start position.
                long pos = fullStartPos + ((long) fileBlock.offset);
                DebugLogger.logDebug("Requests", "\tSending " + fileBlock.offset + " bytes of (" + pos + "/" + fileLen + ")");
                Packet outPacket = connObj.createPacket();
                fileBlockRequest.encodeBlock(outPacket, fileBlock.data, fileBlock.length, fileBlock.offset);
                connObj.sendPacket(outPacket);
                packetsSent++;
                fullStartPos = pos;
            }
        } catch (Exception ex) {
            SessionLog.logError("SendFileRequest.sendBlocks " + StringResolver.getString(R.string.GOT_EXCEPTION) + ex);
            this.transfer.setActive(true);
            ret = ResultCodes.error;
        }
        try {
            this.transfer.closeFile();
        } catch (Exception ex2) {
            if (ret != ResultCodes.stop) {
                ret = ResultCodes.error;
            }
        }
        if (ret == ResultCodes.success) {
            ret = ResultCodes.done;
        }
        // An aborted transfer reports final stage 0 even when ret is done, as happens after
        // sendAbortResponse.
        if (ret != ResultCodes.done || this.transfer.isActive()) {
            getDispatcher().getSession().reportProgress(this.transfer, true, 0);
        } else {
            getDispatcher().getSession().reportProgress(this.transfer, true, 1);
        }
        DebugLogger.logDebug("Requests", new StringBuilder("\t").append(this.transfer.isActive() ? "ABORT" : "END").append("- bt= ").append(this.transfer.getBytesProcessed()).append(" dl= ").append(this.transfer.getBufferLength()).append(" cs= ").append(this.transfer.getChecksum()).toString());
        return ret;
    }
}
