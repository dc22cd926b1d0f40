package com.Android.Afaria.core.request;

import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.io.RWExportable;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataInput;
import java.io.EOFException;

/**
 * SetWorkObjectRequest - This application request is used to set the current
 * work object to the work object that is specified in the packet
 * 
 * Format of the packet: the work object name, optionally followed by a flag
 * byte whose lowest bit is cleared when a work object is requested.
 */
public class SetWorkObjectRequest extends ApplicationRequest {

	private static final String TAG = "Requests";

	SetWorkObjectRequest() {
		super(needAck);
	}

	@Override
	public int decodeAndProcess(Packet pkt, TransportBase transport) {
		// Success returns IGNORE, not OK.
		final int ok = ReturnCode.IGNORE;
		int sts = ok;

		DebugLogger.logDebug(TAG, "***SetWorkObjectRequest***");

		try {
			// Retrieve the data from the packet.
			DataInput in = pkt.getDataInput();

			// Retrieve the work object from the packet
			String s = RWExportable.importStringBytes(in, -1);
			// An optional flag byte follows; a cleared lowest bit marks a
			// request
			boolean bRequesting = false;

			// Only a missing flag byte is tolerated, and then bRequesting stays false. Any other
			// read error fails the whole request.
			try {
				// Only bit 0 counts: 0x02 means requesting, 0x01 or 0x03 does not.
				byte swoflag = in.readByte();
				if ((swoflag & 0x1) == 0)
					bRequesting = true;
				else
					bRequesting = false;
			} catch (EOFException e) {
				// eat errors here, this value is optional
			}

			DebugLogger.logDebug(TAG, "	Setting WO to: " + s);
			// Update session with new work object parameter
			reqDispatcher().getSession().showRequestingStatus(s, bRequesting);
		} catch (Exception e) {
			String emsg = "SetWorkObjectRequest " + StringResolver.load("GOT_EXCEPTION");
			reqDispatcher().getSession().showError(emsg);
			DebugLogger.logError(TAG, "\t" + emsg);
			sts = ReturnCode.ERROR;
			SessionController.logException(e);
		}
		return sts;
	}

	@Override
	public byte id() {
		return 53;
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
