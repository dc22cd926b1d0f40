/*
 * Handles request type 36 by writing this request into a fresh packet from the transport and
 * sending it. A normal run returns ResultCodes.done rather than success. Any failure is shown
 * through the session set by setHandler, logged, and returned as ResultCodes.error.
 */
package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

/**
 * Answers an idle message by writing this request to a new packet and sending
 * it.
 * 
 */
public class IdleMessageRequest extends BaseRequest {

	private RequestDispatcher session;

	public IdleMessageRequest() {
		// noReplyExpected goes to the base, yet handle still sends its own packet back.
		super(noReplyExpected);
	}

	@Override
	public byte getRequestType() {
		return 36;
	}

	@Override
	public int handle(Packet incoming, TransportBase transportImpl) {
		DebugLogger.logDebug("Requests", "***IdleMessageRequest***");
		
		int result = ResultCodes.done;
		Packet outgoing = null;
		try {
			outgoing = transportImpl.createPacket();

			super.write2(outgoing.getDataOutput());
			transportImpl.sendPacket(outgoing);
		} catch (Exception e) {
			String msg = "IdleMessageRequest"
					+ StringResolver.getString2(
							R.string.GOT_EXCEPTION)
					+ e.getLocalizedMessage();
			this.getSession().getSession().showError(msg);
			DebugLogger.logError("Requests", "\t" + msg);
			SessionController.logException(e);
			result = ResultCodes.error;
		}
		return result;
	}

	public void setHandler(RequestDispatcher session) {
		this.session = session;
	}

	public RequestDispatcher getSession() {
		return session;
	}
}
