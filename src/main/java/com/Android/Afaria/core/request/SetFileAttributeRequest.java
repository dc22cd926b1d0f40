/*
 * Handles request type -114. It reads a flag word and a path, collects matching files and can mark
 * them read-only. Bit 512 selects OSFile.findFilesUnder instead of findFilesInCurrentDir, and bit
 * 4096 is passed to either one as the sub argument. Bit 16 makes each found file read-only;
 * without it the files are listed but left unchanged. For flags 0x1210 all three apply.
 */
package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.os.OSFile;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataInput;

import unnamed.AbstractDataIo;

public class SetFileAttributeRequest extends BaseRequest {
    private RequestDispatcher dispatcher;

    public SetFileAttributeRequest() {
        super(expectsReply);
    }

    @Override
    public byte getRequestType() {
        return -114;
    }

    @Override
    public int handle(Packet inPacket, TransportBase ti) {
        int result = ResultCodes.success;
        DebugLogger.logDebug("Requests", "***SetFileAttributeRequest***");
        try {
            DataInput infile = inPacket.getDataInput();
            short flags = infile.readShort();
            String fullPath = RequestPaths.derivePath2(AbstractDataIo.readString(infile, -1));
            boolean sub = (flags & 4096) > 0;
            for (String curName : ((flags & 512) > 0 ? OSFile.findFilesUnder(fullPath, sub) : OSFile.findFilesInCurrentDir(fullPath, sub))) {
                if ((flags & 16) > 0) {
                    DebugLogger.logDebug("Requests", "\tSet readonly mode " + curName);
                    OSFile.setReadOnly(curName);
                }
            }
        } catch (Exception ex) {
            String errStr = "SetFileAttributeRequest " + StringResolver.getString(R.string.GOT_EXCEPTION);
            getDispatcher().getSession().showError(errStr);
            DebugLogger.logError("Requests", "\t" + errStr);
            result = ResultCodes.error;
            SessionController.logException(ex);
        }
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
