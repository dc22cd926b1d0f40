package com.Android.Afaria.core.request;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataOutput;
import java.io.IOException;

/**
 * SuccessRequest - This application request is used to send a positive response
 * to the server.
 */

public class SuccessRequest extends BaseRequest {

	private static final String TAG = "Requests";

	/**
	 * Sent as a positive reply, without asking for an ack.
	 */
	SuccessRequest() {
		super(noReplyExpected);
	}

	/**
	 * Encode a SuccessRequest.
	 * 
	 * @param out
	 *            stream to encode into
	 */
	public void writeTo(DataOutput out) throws IOException {
		super.write2(out);
	}

	@Override
	public int handle(Packet pkt, TransportBase ph) {
		// Receiving one only logs it; no reply is sent.
		DebugLogger.logDebug(TAG, "***SuccessRequest***");
		return ResultCodes.done;
	}

	@Override
	public byte getRequestType() {
		return 32;
	}

	private RequestDispatcher m_reqDispatcher;

	/**
	 * @return the reqDispatcher
	 */
	public RequestDispatcher reqDispatcher() {
		return m_reqDispatcher;
	}

	/**
	 * @param req
	 *            the reqDispatcher to set
	 */
	@Override
	public void setHandler(RequestDispatcher req) {
		this.m_reqDispatcher = req;
	}

}
