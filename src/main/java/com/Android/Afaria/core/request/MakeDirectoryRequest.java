/*
 * Handles a request packet that creates a directory: it reads a flags word and a path, maps the
 * path through RequestPathHelper, creates the directory and returns a ReturnCode. Failures are
 * also sent through the dispatcher's owner, so setReqDispatcher must be called before
 * decodeAndProcess.
 */
package com.Android.Afaria.core.request;

import com.Android.Afaria.core.Core;
import com.Android.Afaria.tools.ALog;
import com.Android.Afaria.tools.StringRes;
import com.Android.Afaria.tools.io.RWExportable;
import com.Android.Afaria.tools.os.OSFile;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.PacketHandler;

import java.io.DataInput;
import java.io.File;

public class MakeDirectoryRequest extends ApplicationRequest {
	
	private final static String TAG = "Requests";
	
	private RequestDispatcher m_reqDispatcher;

	MakeDirectoryRequest() {
		super(needAck);
	}	

	public int decodeAndProcess(Packet pkt, PacketHandler ph) {
		int ok = ReturnCode.OK;
		
		ALog.d(TAG, "***MakeDirectoryRequest***");
		try {
			DataInput di = pkt.getInputStream();
			
			short dflags = di.readShort();
			boolean makepath = false;
			// Bit 0x0100 selects mkdirs, which also creates missing parent directories; for
			// example, flags 0x0101 gives makepath true.
			if ((dflags & 0x0100) > 0) {
				makepath = true;
			}
			
			String dirName = OSFile.formatPath(RWExportable
					.importStringBytes(di, -1));

			String dirName1 = RequestPathHelper.derivePath(dirName);
			ALog.d(TAG, "\tMD " + dirName1);
			File dir = new File(dirName1);
			// An existing directory yields ERROR_ALREADY_EXISTS without creating anything; an
			// existing plain file falls through to mkdir or mkdirs, which return false, giving
			// ERROR_ACCESS_DENIED.
			if (dir.exists() && dir.isDirectory()) {
				ALog.d(TAG, "\tDir exists");
				ok = ReturnCode.ERROR_ALREADY_EXISTS;
			} else if (makepath ? !dir.mkdirs() : !dir.mkdir()) {
				String emsg = StringRes.load("ERR_MKDIRS");
				reqDispatcher().owner().SendErrorMsg(emsg);
				ALog.e(TAG, "\t" + emsg);
				ok = ReturnCode.ERROR_ACCESS_DENIED;
			}
		} catch (Exception e) {
			String emsg = "MakeDirectoryRequest" + StringRes.load("GOT_EXCEPTION") + e;
			reqDispatcher().owner().SendErrorMsg(emsg);
			ALog.e(TAG, "\t" + emsg);
			ok = ReturnCode.ERROR;
			Core.printStackTrace(e);
		}
		return ok;
	}

	public byte id() {
		return 85;
	}

	public RequestDispatcher reqDispatcher() {
		return m_reqDispatcher;
	}

	public void setReqDispatcher(RequestDispatcher req) {
		m_reqDispatcher = req;
	}
}
