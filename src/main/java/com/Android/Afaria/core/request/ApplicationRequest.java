package com.Android.Afaria.core.request;

import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataOutput;
import java.io.IOException;

/**
 * The form in which SuccessRequest, SetTimeRequest and SetWorkObjectRequest are written: a
 * BaseRequest whose handler is decodeAndProcess, whose command byte is id() and whose reply is
 * written by encode. Their ReturnCode values are the dispatcher's ResultCodes.
 */
public abstract class ApplicationRequest extends BaseRequest {

	protected static final boolean needAck = expectsReply;
	protected static final boolean noAck = noReplyExpected;

	/**
	 * OK answers with a success where a reply is expected, IGNORE with an ack where one is expected,
	 * ERROR with a fail.
	 */
	public static final class ReturnCode {
		public static final int OK = ResultCodes.success;
		public static final int IGNORE = ResultCodes.done;
		public static final int ERROR = ResultCodes.error;
	}

	protected ApplicationRequest(boolean ack) {
		super(ack);
	}

	public abstract int decodeAndProcess(Packet pkt, TransportBase transport);

	public abstract byte id();

	public abstract RequestDispatcher reqDispatcher();

	public abstract void setReqDispatcher(RequestDispatcher req);

	public boolean encode(DataOutput out) throws Exception {
		write2(out);
		return true;
	}

	/** The form in which RequestProcessor writes a reply. */
	public void writeTo(DataOutput out) throws IOException {
		try {
			encode(out);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public int handle(Packet pkt, TransportBase trans) {
		int sts = decodeAndProcess(pkt, trans);
		return sts == ReturnCode.OK && !isReplyExpected() ? ResultCodes.done : sts;
	}

	@Override
	public byte getRequestType() {
		return id();
	}

	@Override
	public void setHandler(RequestDispatcher handler) {
		setReqDispatcher(handler);
	}
}
