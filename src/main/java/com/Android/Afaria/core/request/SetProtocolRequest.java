/*
 * Handles request type 47. It reconfigures the transport's packet settings from four unsigned
 * 16-bit values, each from 0 to 65535, and keeps the last values read in fields.
 */
package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.transport.PacketConfig;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataInput;

public class SetProtocolRequest extends BaseRequest {
    private RequestDispatcher dispatcher;
    private int packetSize;
    private int windowSize;
    private int ackWindow;
    private int timeout;

    public SetProtocolRequest() {
        super(expectsReply);
    }

    @Override
    public byte getRequestType() {
        return 47;
    }

    @Override
    public int handle(Packet inPacket, TransportBase ti) {
        int result = ResultCodes.success;
        DebugLogger.logDebug("Requests", "***SetProtocolRequest***");
        try {
            DataInput infile = inPacket.getDataInput();
            this.packetSize = infile.readUnsignedShort();
            this.windowSize = infile.readUnsignedShort();
            this.ackWindow = infile.readUnsignedShort();
            this.timeout = infile.readUnsignedShort();
            DebugLogger.logDebug("Requests", "\tps= " + this.packetSize + " ws= " + this.windowSize + " stmo= " + this.timeout);
            PacketConfig config = ti.getConfig();
            config.setSessionTimeout(this.timeout);
            config.setRetransmitTimeout(this.ackWindow);
            config.setPacketSize(this.packetSize);
            config.setWindowSize(this.windowSize);
            ti.flush();
        } catch (Exception ex) {
            String errStr = "SetProtocolRequest " + StringResolver.getString(R.string.GOT_EXCEPTION);
            getDispatcher().getSession().showError(errStr);
            DebugLogger.logError("Requests", "\t" + errStr);
            result = ResultCodes.error;
            SessionController.logException(ex);
        }
        // A success result makes the dispatcher send a success packet after the new settings are
        // already in place.
        return result;
    }

    @Override
    public void setHandler(RequestDispatcher disp) {
        this.dispatcher = disp;
    }

    public RequestDispatcher getDispatcher() {
        return this.dispatcher;
    }
}
