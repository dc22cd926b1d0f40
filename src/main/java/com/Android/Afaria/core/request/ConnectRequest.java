package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.PacketType;
import com.Android.Afaria.transport.TransportBase;

import unnamed.SessionAcceptRecord;

/**
 * Handles the session accept packet sent after the initial connection.
 * Reads the SessionAcceptRecord and, if the session is accepted, stores
 * its values in the transport's session params.
 */
public class ConnectRequest implements PackageRequestHandler{

    private RequestDispatcher context;
	private SessionAcceptRecord record = new SessionAcceptRecord();

	public ConnectRequest(RequestDispatcher context){
		this.record = new SessionAcceptRecord();
		setHandler(context);
	}
	
	@Override//PackageRequestHandler Interface
	public byte getRequestType() {
        // The type code comes from PacketType, not a fixed byte.
        return PacketType.cnt();
	}
	
	@Override//PackageRequestHandler Interface
	public void setHandler(RequestDispatcher context) {
		this.context = context;
	}
	
	/**
	 * A decode failure returns error, a denial returns done, and success requires an accepted
	 * session whose params were stored.
	 */
	@Override//PackageRequestHandler Interface
	public int handle(Packet packet, TransportBase transport){
		
		int retCode = ResultCodes.done;
        DebugLogger.logDebug("Requests","***ConnectRequest***");
		boolean accepted;
		try{
            DebugLogger.logDebug("Requests","\tDlen: " + Integer.valueOf(packet.getDataLength() -1).toString());
			// The record is the whole payload: a CNT carries no command byte.
			record.setRemaining(packet.getDataLength());
            record.readFields(packet.getDataInput());
			accepted = record.isAccepted();
		}catch(Exception ex){
			String error = "ConnectRequest " + StringResolver.getString2(R.string.DECODE_EXCEPTION)+ ex.getLocalizedMessage();
            getContext().getSession().showWarning(error);
            DebugLogger.logError("Requests","\t" + error);
			int errorCode = ResultCodes.error;
			SessionController.logException(ex);
			return errorCode;
		}

		// If session denied, return code should be done and do nothing.
		if (!accepted) return retCode;

        // Session storage is saved only for accepted sessions, and before the transport params
        // change.
        SessionController.saveSessionStorage();

		try{
			// The short casts keep only the low 16 bits; for example, 70000 becomes 4464.
			// The record's fields hold the packet size, window size and session timeout; a
			// window of 0 would leave the protocol no send slot.
			transport.getConfig().setPacketSize((short) record.getSessionFlags());
			transport.getConfig().setWindowSize(Math.max(1, (short) record.getSessionTimeout()));
			transport.getConfig().setSessionTimeout((short) record.getPollInterval());

            // Saves the transport storage after all three params are set, so it holds the new
            // values.
            transport.flush();

            DebugLogger.logDebug("Requests","\tsaved storage file ");
            DebugLogger.logDebug("Requests","\t Setting packet params (PS, WS, ST)-" + Integer.valueOf(record.getSessionFlags()).toString() + ":" + Integer.valueOf(record.getSessionTimeout()).toString() + Integer.valueOf(record.getPollInterval()).toString());
			retCode = ResultCodes.success;

		}catch(Exception ex){
			retCode = ResultCodes.error;
			String error = "ConnectRequest" + StringResolver.getString2(R.string.GOT_EXCEPTION)+ ex.getLocalizedMessage();
            getContext().getSession().showWarning(error);
            DebugLogger.logError("Requests","\t" + error);
			SessionController.logException(ex);
		}
		return retCode;
	}

	public RequestDispatcher getContext(){
		return context;
	}
}
