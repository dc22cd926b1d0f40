package com.Android.Afaria.core.request;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataOutput;

/**
 * SuccessRequest - This application request is used to send a positive response
 * to the server.
 */

public class SuccessRequest extends ApplicationRequest {

	private static final String TAG = "Requests";

	/**
	 * Sent as a positive reply, without asking for an ack.
	 */
	SuccessRequest() {
		super(noAck);
	}

	/**
	 * Encode a SuccessRequest.
	 * 
	 * @param out
	 *            stream to encode into
	 * @return true if successful
	 */
	@Override
	public boolean encode(DataOutput out) throws Exception {
		super.encode(out);
		return true;
	}

	@Override
	public int decodeAndProcess(Packet pkt, TransportBase transport) {
		// Receiving one only logs it and returns OK.
		DebugLogger.logDebug(TAG, "***SuccessRequest***");
		return ReturnCode.OK;
	}

	@Override
	public byte id() {
		return 32;
	}

	private RequestDispatcher m_reqDispatcher;

	/**
	 * @return the reqDispatcher
	 */
	@Override
	public RequestDispatcher reqDispatcher() {
		return m_reqDispatcher;
	}

	/**
	 * @param req
	 *            the reqDispatcher to set
	 */
	@Override
	public void setReqDispatcher(RequestDispatcher req) {
		this.m_reqDispatcher = req;
	}

}
