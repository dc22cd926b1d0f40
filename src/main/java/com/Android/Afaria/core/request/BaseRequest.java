package com.Android.Afaria.core.request;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Base of the request handlers that the RequestDispatcher registers under their command byte.
 * A handler built with expectsReply is answered with an ACK when it returns ResultCodes.done.
 */
public abstract class BaseRequest implements Request
{
	protected static final boolean expectsReply = true;
	protected static final boolean noReplyExpected = false;
	protected static final boolean DEFAULT_OPTION = expectsReply;

	private final boolean replyExpected;

	protected BaseRequest(boolean replyExpected)
	{
		this.replyExpected = replyExpected;
	}

	public boolean isReplyExpected()
	{
		return replyExpected;
	}

	/**
	 * Writes the command byte of this request, which starts its packet's payload.
	 */
	public void write2(DataOutput out) throws IOException
	{
		out.writeByte(getRequestType());
	}
}
