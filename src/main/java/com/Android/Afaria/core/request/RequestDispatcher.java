/*
 * Routes incoming packets from the session channel to request handlers. The constructor builds a
 * table keyed by each handler's request type and gives every handler a back-reference, so handlers
 * can reach the session and call waitForCommand. processPacket handles control packets itself. For
 * a data packet it reads the leading type byte, runs the matching handler and turns the handler's
 * result code into the reply: a success packet, an ack, a fail packet or nothing. waitForCommand
 * lets a handler block while still dispatching every packet that arrives in between.
 */
package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.RequestProcessor;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.ByteConverter;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SessionLog;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.PacketType;
import com.Android.Afaria.transport.TransportBase;

import java.io.IOException;
import java.util.Hashtable;

import unnamed.FileTransferMessages;

public class RequestDispatcher {
    private final RequestProcessor processor;
    /**
     * Maps request type to handler. The constructor fills it once through the private
     * registerHandler, and afterwards it is only read.
     */
    private final Hashtable<Integer, BaseRequest> handlers;

    /**
     * Order matters only for duplicates: a later handler with the same type replaces the earlier
     * one in the table.
     */
    public RequestDispatcher(RequestProcessor processor) {
        this.processor = processor;
        this.handlers = new Hashtable<>();
        registerHandler(new SendFileRequest());
        registerHandler(new EOFRequest());
        registerHandler(new FileBlockRequest());
        registerHandler(new ReceiveFileRequest());
        registerHandler(new GetFileStatsRequest());
        registerHandler(new FailRequest());
        registerHandler(new SetWorkObjectRequest());
        registerHandler(new SuccessRequest());
        registerHandler(new SetProtocolRequest());
        registerHandler(new IdleMessageRequest());
        registerHandler(new CopyFileRequest());
        registerHandler(new CancelRequest());
        registerHandler(new DeleteFileRequest());
        registerHandler(new GetDirectoryRequest());
        registerHandler(new MakeDirectoryHandler());
        registerHandler(new RemoveDirectoryRequest());
        registerHandler(new LogMessageRequest());
        registerHandler(new FileFindRequest());
        registerHandler(new SetFileAttributeRequest());
        registerHandler(new VarFileGetRequest());
        registerHandler(new VarFileSetRequest());
        registerHandler(new VarFileDelRequest());
        registerHandler(new SendFileCompressRequest());
        registerHandler(new FileCompressedBlockRequest());
        registerHandler(new CheckEsdRequest());
        registerHandler(new CheckFileRequest());
        registerHandler(new RenameFileRequest());
        registerHandler(new FileAckRequest());
        registerHandler(new GetEquipStatsRequest());
        registerHandler(new ExecuteProgramRequest());
        registerHandler(new SetTimeRequest());
        registerHandler(new GetTimeRequest());
        registerHandler(new AppendFileRequest());
        registerHandler(new GetMultiFileStatsRequest());
        registerHandler(new SetRevisionRequest());
        registerHandler(new CheckVolumeRequest());
        DebugLogger.logDebug("Requests", "Appl factory m_classes has " + this.handlers.size() + " elements");
    }

    RequestProcessor getSession() {
        return this.processor;
    }

    /**
     * Keys the handler by its request type. When put returns a previous entry, the new handler
     * wins and the clash is logged. The handler is linked to this dispatcher in both cases.
     */
    private void registerHandler(BaseRequest newHandler) {
        if (this.handlers.put(new Integer(newHandler.getRequestType()), newHandler) != null) {
            String errstr = StringResolver.getString(R.string.APPLFACT_DUPLICATEID) + ((int) newHandler.getRequestType());
            SessionLog.logSuccess(errstr);
            DebugLogger.logError("Requests", errstr);
        }
        newHandler.setHandler(this);
    }

    /**
     * Looks up the handler for a raw type byte. Keys are the signed byte values, so type -114 is
     * stored and found under -114. Logs and returns null when no handler is registered.
     */
    public BaseRequest findHandler(byte req) {
        Request handler = (Request) this.handlers.get(new Integer(req));
        if (handler == null) {
            DebugLogger.logDebug("Requests", "RD:Asked for application id " + ((int) req) + " and got null");
        } else if (!(handler instanceof BaseRequest)) {
            DebugLogger.logDebug("Requests", "RD:Asked for application id " + ((int) req) + " and got wrong class");
            handler = null;
        }
        return (BaseRequest) handler;
    }

    /**
     * Reads and dispatches packets until a control packet of the given type has been processed
     * without a stop result, then returns that packet's result (success for an ack). Returns stop
     * as soon as any processed packet yields stop. Returns the current result when receivePacket
     * gives null. Any exception becomes stop. Data packets that arrive while waiting are fully
     * handled, replies included.
     */
    int waitForCommand(byte packetType) {
        DebugLogger.logDebug("Requests", "RD.waitForCmdPacket");
        int result = ResultCodes.success;
        try {
            Packet inPacket;
            // Keep processing packets until a control packet of the requested type arrives
            do {
                // A stop from the previous packet ends the wait here, because the loop condition
                // keeps looping on stop.
                if (result == ResultCodes.stop) {
                    return result;
                }
                inPacket = getSession().getChannel().receivePacket();
                if (inPacket == null) {
                    return result;
                }
                result = processPacket(inPacket, getSession().getChannel());
            } while (result == ResultCodes.stop || !inPacket.isControl() || inPacket.getType() != packetType);
        } catch (Exception e) {
            String errstr = "RequestDispatcher.waitForCmdPacket " + StringResolver.getString(R.string.GOT_EXCEPTION) + e;
            DebugLogger.logError("Requests", errstr);
            SessionLog.logError(errstr);
            result = ResultCodes.stop;
        }
        return result;
    }

    /**
     * Control packets never get a reply. An ack gives success, disconnect and abort record session
     * state and give stop, and other control types give success. For data packets the handler's
     * code picks the reply: success sends a success packet, and done sends an ack only when the
     * handler expects a reply. Stop sends nothing. Any other code, error or a positive one, goes
     * back in a fail packet.
     */
    public int processPacket(Packet inPacket, TransportBase ti) throws IOException {
        int result = ResultCodes.success;
        if (this.handlers == null) {
            throw new IllegalArgumentException("Hash table must be initialized first");
        } else if (inPacket.isControl()) {
            DebugLogger.logDebug("Requests", "RD: Cmd Pkt");
            if (inPacket.getType() == PacketType.ack()) {
                DebugLogger.logDebug("Requests", "RD: Ack Pkt");
                result = ResultCodes.success;
            } else if (inPacket.getType() == PacketType.dsc()) {
                DebugLogger.logDebug("Requests", "RD: Disconnect Pkt");
                this.processor.showMessage(String.format(StringResolver.getString(R.string.IDS_COMM_DISCONNECTING),
                        SessionController.getXecData().getSrvrIPAddr()));
                SessionController.setSessionFlags(64);
                SessionController.setStatusCode(1);
                SessionController.removeSessionObject(SessionController.getXecData().getCprsName(), 1);
                result = ResultCodes.stop;
            } else if (inPacket.getType() == PacketType.abt()) {
                DebugLogger.logDebug("Requests", "RD: Abort Pkt");
                this.processor.setDisplayFlag(256);
                this.processor.setErrorCode(2);
                this.processor.showMessage(String.format(StringResolver.getString(R.string.IDS_SESS_ABORTED)));
                result = ResultCodes.stop;
            } else {
                result = ResultCodes.success;
            }
        } else {
            DebugLogger.logDebug("Requests", "RD: Data Pkt");
            // The type byte is read here, before any field the handler reads.
            byte type = inPacket.getDataInput().readByte();
            short packetType = ByteConverter.toUnsignedShort(type);
            DebugLogger.logDebug("Requests", "RD: application message (" + ((int) packetType) + ") " + FileTransferMessages.getCommandName(type));
            BaseRequest appHandler = findHandler(type);
            if (appHandler != null) {
                try {
                    // Any exception from a handler counts as stop, so no reply is sent for it.
                    result = appHandler.handle(inPacket, ti);
                } catch (Exception e) {
                    result = ResultCodes.stop;
                }
                if (result == ResultCodes.stop) {
                    DebugLogger.logDebug("Requests", "RD: stop processing");
                } else if (result == ResultCodes.success) {
                    getSession().sendSuccess(true);
                } else if (result == ResultCodes.done) {
                    if (appHandler.isReplyExpected()) {
                        getSession().sendAck();
                    }
                } else {
                    getSession().sendFailPacket(result, true);
                }
            } else {
                // An unregistered type is answered with a fail packet carrying error.
                SessionLog.logSuccess(StringResolver.getString(R.string.APPLFACT_READBADTYPE) + Integer.toHexString(packetType));
                result = ResultCodes.error;
                getSession().sendFailPacket(result, true);
            }
        }
        return result;
    }
}
