/*
 * Answers a time request with one 0x19 reply that carries the device clock as whole seconds since
 * the Unix epoch, written as a four-byte int. Any failure while building or sending the reply is
 * shown and logged, and the method then returns error instead of done.
 */
package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataOutput;
import java.util.Date;

public class GetTimeRequest extends BaseRequest
{
	private RequestDispatcher context = null;

	/**
     * Constructor.
     */
	GetTimeRequest() {
		super(expectsReply);
	}

    /**
     * Gets the type of request.
     * @return        Request type.
     */
    @Override
    public byte getRequestType() {
        return (byte) 0x17;
    }

	@Override
	public int handle(Packet packet, TransportBase transport)
	{
		int status = ResultCodes.done;

		try{
			DebugLogger.logDebug("Requests", "***" + "GetTimeRequest" + "***");
			Packet pktOut = transport.createPacket();
			DataOutput dataOutput = pktOut.getDataOutput();
			dataOutput.write( (byte) 0x19);
			// Milliseconds are divided by 1000 and the fraction dropped, so 1234567890123 ms is
			// sent as 1234567890; the int cast keeps only the low 32 bits of the quotient.
			Date date = new Date();
			DebugLogger.logDebug("Requests", "\t time= "+(int) (date.getTime()/1000));
			dataOutput.writeInt( (int) (date.getTime()/1000));
			transport.sendPacket(pktOut);

		}catch (Exception e) {
			// The session used for the error display comes from the dispatcher set through
			// setHandler.
			String errorMessage = "GetTimeRequest" + StringResolver.getString2(R.string.GOT_EXCEPTION) + e.getLocalizedMessage();
			this.getContext().getSession().showError(errorMessage);
			DebugLogger.logError("Requests", "\t" + errorMessage);
			status = ResultCodes.error;

            SessionController.logException(e);
		}
		return status;
	}

    /**
     * Sets the request handler.
     * @param handler        Request handler
     */
	@Override
	public void setHandler(RequestDispatcher handler) {
		this.context = handler;
	}

    /**
     * Gets the request handler.
     * @return        Request handler
     */
	public RequestDispatcher getContext() {
		return context;
	}
}
