package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

public class FileCompressedBlockRequest extends FileBlockRequest {

	private RequestDispatcher session2;

	FileCompressedBlockRequest() {
		compressed = true;
	}

	@Override
	public byte getRequestType() {
		return 7;
	}

	@Override
	public void setHandler(RequestDispatcher session) {
		this.session2 = session;
	}

	@Override
	public int handle(Packet packet, TransportBase endPnt) {
		int responseCode = ResultCodes.done;
		ReceiveFileRequest request = null;

		DebugLogger.logDebug("Requests", "***FileCompressedBlockRequest***");

		try {
			request = (ReceiveFileRequest)getSession().findHandler((byte) 1);
			if (request != null) {
				responseCode = request.receiveData(packet, true);
			}
		}
		catch (Exception e) {
			String	msg = "FileCompressedBlockRequest" + StringResolver.getString2(R.string.GOT_EXCEPTION) + e.getLocalizedMessage();
			getSession().getSession().showError(msg);
			DebugLogger.logError("Requests", "\t" + msg);
			if (request != null) {
				request.cancel();
			}
			responseCode = ResultCodes.error;
			SessionController.logException(e);
		}
		return responseCode;
	}

	@Override
	public RequestDispatcher getSession() {
		return session2;
	}
}
