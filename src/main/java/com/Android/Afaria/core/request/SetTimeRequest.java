package com.Android.Afaria.core.request;

import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.os.OSSystem;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataInput;
import java.util.Date;

/**
 * SetTimeRequest - Set the current time on this machine.
 * 
 * <pre>
 * Format of the packet ...
 * 
 * Offs  Size  Description
 * ---------------------------------------------------------------------------
 * 0     4     Time, measured in seconds after 1/1/1970.
 * </pre>
 */

public class SetTimeRequest extends ApplicationRequest {

	private static final String TAG = "Requests";

	SetTimeRequest() {
		super(needAck);
	}

	@Override
	public int decodeAndProcess(Packet pkt, TransportBase transport) {
		final int ignore = ReturnCode.IGNORE;
		int sts = ignore;

		DebugLogger.logDebug(TAG, "***SetTimeRequest***");

		try {
			Date time_now = new Date();
			// Retrieve the data from the packet.
			DataInput in = pkt.getDataInput();

			// Read in the current time from the packet.
			int timeint = in.readInt();
			// A negative int means the top bit was set. Masking restores the unsigned value, e.g.
			// 0x80000000 gives 2147483648 seconds instead of -2147483648.
			long timelong;
			// the value is an unsigned 32-bit number
			if (timeint < 0)
				timelong = timeint & 0xFFFFFFFFL;
			else
				timelong = timeint;

			// Note: SYSTEM uses time_t format, which is # of seconds since
			// epoc.
			// Java uses # of milliseconds instead, so we need to multiply by
			// 1000.

			time_now.setTime(timelong * 1000);

			// Try to set the time.
			sts = setTime(time_now);

			// sts starts as IGNORE but becomes OK on success, because setTime only returns OK.
			if (sts == ReturnCode.OK) {
				DebugLogger.logDebug(TAG, "	 set time to " + time_now);
			}
		} catch (Exception e) {
			String emsg = "SetTimeRequest " + StringResolver.load("GOT_EXCEPTION");
			reqDispatcher().getSession().showError(emsg);
			DebugLogger.logError(TAG, "\t" + emsg);
			sts = ReturnCode.ERROR;
			SessionController.logException(e);
		}
		return sts;
	}

	/**
	 * This always returns OK; a failure to set the clock arrives as an exception and turns into
	 * ERROR in the caller.
	 */
	private int setTime(Date t) throws Exception {
		int sts = ReturnCode.OK;

		// Sets the system clock from epoch milliseconds; no time zone offset
		// is applied here.
		OSSystem.setSystemTime(t.getTime());

		return sts;
	}

	@Override
	public byte id() {
		return 24;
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
