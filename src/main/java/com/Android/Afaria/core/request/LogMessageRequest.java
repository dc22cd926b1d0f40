/*
 * Handles request type 55 by reading one string from the packet and showing it through the session
 * set by setHandler.
 */
package com.Android.Afaria.core.request;

import java.io.DataInput;

import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import unnamed.DataIoUtils;

/**
 * Logs a message received from the server.
 * 
 */
public class LogMessageRequest extends BaseRequest {

	private RequestDispatcher session;

	LogMessageRequest() {
		super(expectsReply);
	}

	@Override
	public byte getRequestType() {
		return 55;
	}

	@Override
	public int handle(Packet incoming, TransportBase transportImpl) {
		// Any failure, a missing handler included, is logged and reported as ResultCodes.error,
		// and no packet is sent back.
		int result = ResultCodes.success;
		try {
			DataInput in = incoming.getDataInput();

			DebugLogger.logDebug("Requests", "***LogMessageRequest***");
			String msg = DataIoUtils
					.readString(in, -1);
			this.getSession().getSession().showMessage(msg);
		} catch (Exception e) {
			result = ResultCodes.error;
			SessionController.logException(e);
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
