package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringHolder;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.os.OSFile;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataInput;
import java.io.IOException;

import unnamed.DataIoUtils;

/**
 * 
 * This class is responsible for finding a file on the system.
 *
 */
public class FileFindRequest extends BaseRequest {
	private RequestDispatcher session;

	// Parameters
	protected String path = null;
	protected String foundFileName = null;
	protected short flags = 0;
	protected boolean includeHidden = true;
	protected boolean recursive = true;

	protected String directory = null;
	protected String fileMask = null;

	FileFindRequest() {
		super(expectsReply);
	}

	@Override
	public byte getRequestType() {
		return -127;
	}

	@Override
	public void setHandler(RequestDispatcher session) {
		this.session = session;
	}

	@Override
	public int handle(Packet packet, TransportBase endPnt) {
		int responseCode;

		try {
			DebugLogger.logDebug("Requests", "***FileFindRequest***");

			readRequest(packet);
			responseCode = findFiles();

			if (responseCode == ResultCodes.success) {
				if (getSession().getSession().sendSuccessWithText(true, foundFileName)) {
					responseCode = ResultCodes.done;
				} else {
					responseCode = ResultCodes.error;
				}
			}
		}
		catch (Exception e) {
			String	msg = "FileFindRequest" + StringResolver.getString2(R.string.GOT_EXCEPTION) + e;
			getSession().getSession().showError(msg);
			DebugLogger.logError("Requests", "\t" + msg);
			responseCode = ResultCodes.error;
			SessionController.logException(e);
		}

		return responseCode;
	}

	protected final void readRequest(Packet packet) throws IOException {
		DataInput in = packet.getDataInput();

		flags = in.readShort();
		path = DataIoUtils.readString(in, -1);

		path = RequestPaths.derivePath2(path);

		StringHolder	sdir = new StringHolder();
		StringHolder	smask = new StringHolder();
		RequestPaths.splitPath(path, sdir, smask);
		directory = sdir.getValue();
		fileMask = smask.getValue();

		includeHidden = true;
		if ((flags & 0x1000) > 0) {
			includeHidden = false;
		}
		recursive = (flags & 0x200) > 0;
		DebugLogger.logDebug("Requests", "\tflag= " + flags + " hidden = " + includeHidden + " subdir= " + recursive);
		DebugLogger.logDebug("Requests", "\tsdir =" + directory + " fmask= " + fileMask);
	}

	public RequestDispatcher getSession() {
		return session;
	}

	protected final int findFiles() {
		// So that we do not time out, let the session know that we are busy
		IdleTimer idle = new IdleTimer(getSession().getSession().getChannel());
		
		int responseCode = ResultCodes.success;
		String[] fileNames = null;
		
		if (recursive) {
			fileNames = OSFile.findFilesUnder(directory, fileMask, !includeHidden);
		} else {
			fileNames = OSFile.findFilesInCurrentDir(directory, fileMask, !includeHidden);
		}

		idle.check();

		if (fileNames.length > 0) {
			foundFileName = fileNames[0];  // Get the first match
			DebugLogger.logDebug("Requests", "\tnf = " + fileNames.length + " fn= " + foundFileName);
		}
		else {
			DebugLogger.logDebug("Requests", "\tno file found");
			responseCode = ResultCodes.notReadable;
		}
		return responseCode;
	}

}
