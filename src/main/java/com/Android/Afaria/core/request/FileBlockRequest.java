package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataOutput;
import java.io.IOException;

public class FileBlockRequest extends BaseRequest {

	private RequestDispatcher session;

	FileBlockRequest() {
		super(expectsReply);
	}

	boolean compressed = false;

	@Override
	public byte getRequestType() {
		return 6;
	}

	@Override
	public void setHandler(RequestDispatcher session) {
		this.session = session;
	}

	@Override
	public int handle(Packet packet, TransportBase endPnt) {
		int responseCode = ResultCodes.done;
		ReceiveFileRequest request = null;

		DebugLogger.logDebug("Requests", "***FileBlockRequest***");
		try {
			request = (ReceiveFileRequest)getSession().findHandler((byte) 1);
			if (request != null) {
				responseCode = request.receiveBlock(packet);
			}
		}
		catch (Exception e) {
			String	msg = "FileBlockRequest" + StringResolver.getString2(R.string.GOT_EXCEPTION) + e.getLocalizedMessage();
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

	boolean encodeBlock(Packet packet, byte[] FileBuffer, int offset, int length) {
		DataOutput out = packet.getDataOutput();
		try {
			super.write2(out);
			out.write(FileBuffer, offset, length);
		}
		catch (IOException e) {
			DebugLogger.logError("Requests", "FileRequestBlock.encode " +
				StringResolver.getString2(R.string.GOT_EXCEPTION) + e);
		}
		return true;
	}

	public RequestDispatcher getSession() {
		return session;
	}
}
