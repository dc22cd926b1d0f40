/*
 * Handles an end-of-file packet by passing it to the handler registered for request type 1, cast
 * to ReceiveFileRequest, through the dispatcher given by setHandler. It also encodes a reply that
 * carries an error code. setHandler must run before handle, because handle reaches the dispatcher
 * through getSession.
 */
package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataOutput;
import java.io.IOException;

public class EOFRequest extends BaseRequest {
	private RequestDispatcher session;

	EOFRequest() {
        super(expectsReply);
	}

	@Override
	public byte getRequestType() {
		return 10;
	}

	@Override
	public int handle(Packet packet, TransportBase transport) {
		DebugLogger.logDebug("Requests", "***EOFRequest***");
		int result = ResultCodes.done;
		try {
			ReceiveFileRequest fileRequest = (ReceiveFileRequest) 
					getSession().findHandler((byte) 1);
			
			if (fileRequest != null) {
				// When no handler is registered, the result stays ResultCodes.done.
				result = fileRequest.handleEof(packet);
			}
		} catch (Exception e) {
			String msg = "EOFRequest " + StringResolver.getString2(R.string.GOT_EXCEPTION) + e;
			// An exception from the lookup or from handleEof is shown through the session, logged,
			// and turned into ResultCodes.error.
			getSession().getSession().showError(msg);
			DebugLogger.logError("Requests", "\t" + msg);
			result = ResultCodes.error;
			SessionController.logException(e);
		}
		return result;
	}

	@Override
	public void setHandler(RequestDispatcher session) {
		this.session = session;
	}

	/**
	 * Writes the base header through write2, then the error code as a two-byte short; returns
	 * false if writing fails.
	 */
	public boolean encode(Packet packet, int errorCode) {
		boolean result = false;
		DataOutput output = packet.getDataOutput();
		try {
			super.write2(output);
			output.writeShort(errorCode);
			result = true;			
		} catch (IOException e) {
			DebugLogger.logError("Requests", "EOFRequest.encode " + StringResolver.getString2(R.string.GOT_EXCEPTION) + e);
		}

		return result;
	}

	public RequestDispatcher getSession() {
		return session;
	}
}
