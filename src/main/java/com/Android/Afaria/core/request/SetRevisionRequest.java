/*
 * Handles request type -121, which stores a 16-bit revision number from the peer. The first byte
 * picks the target, the second is skipped and a signed short follows. Type 1 stores the revision
 * as decimal text under channel_listing_rev, so 0xFFFF is stored as -1. Type 0 sets it as the
 * platform revision on a token session object and adds that object back. Any other type is read,
 * ignored and still answered with success.
 */
package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.core.storage.AuthTokenST;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataInput;

public class SetRevisionRequest extends BaseRequest {
    private RequestDispatcher dispatcher;
    /**
     * Type codes compared against the first byte; the constructor fixes them at 0 and 1.
     */
    byte platformType;
    byte channelListingType;

    SetRevisionRequest() {
        super(expectsReply);
        this.platformType = 0;
        this.channelListingType = 1;
    }

    @Override
    public byte getRequestType() {
        return -121;
    }

    @Override
    public int handle(Packet inPacket, TransportBase ti) {
        int result = ResultCodes.success;
        DebugLogger.logDebug("Requests", "***SetRevisionRequest***");
        try {
            DataInput infile = inPacket.getDataInput();
            byte type = infile.readByte();
            infile.readByte();
            short applicationRev = infile.readShort();
            if (type == this.channelListingType) {
                ClientProperties.setString("channel_listing_rev", Short.toString(applicationRev));
            } else if (type == this.platformType) {
                String key = SessionController.getXecData().getAuthName();
                DebugLogger.logDebug("Requests", "\tRevision = " + applicationRev);
                // The token is looked up under the session's auth name when authentication was
                // requested, otherwise under ALLTRANS:DEFAULT. Any exception here, including from
                // the cast, gives error and a fail packet.
                AuthTokenST st = SessionController.getXecData().isAuthenticationRequested() ? (AuthTokenST) SessionController.getSessionObject(key, 2) : (AuthTokenST) SessionController.getSessionObject("ALLTRANS:DEFAULT", 2);
                st.setPlatformRevision(applicationRev);
                SessionController.addSessionObject(st);
            }
        } catch (Exception ex) {
            String errStr = "SetRevisionRequest " + StringResolver.getString(R.string.GOT_EXCEPTION);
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
