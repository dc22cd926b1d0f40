/*
 * Answers an equipment-statistics request with a single reply packet carrying a level record that
 * describes the platform. handle reads a four-byte time value and passes it to sendEquipStats. On
 * a Unix system, sendEquipStats fills the record from the platform flag and the OS version and
 * sends it after the tag byte 0x1b. On any other system it sends nothing and returns error.
 */
package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.StringTokenizer;

import unnamed.LevelRecord;

public class GetEquipStatsRequest extends BaseRequest
{
	private RequestDispatcher context = null;

	/**
     * Constructor.
     */
	GetEquipStatsRequest() {
		super(expectsReply);
	}

    /**
     * Gets the type of request.
     * @return        Request type.
     */
    @Override
    public byte getRequestType() {
        return (byte) 0x1A;
    }

	/**
	 * Returns done after the reply is sent, or error without sending on a non-Unix system; write
	 * or send failures propagate as IOException.
	 */
	int sendEquipStats(int time, TransportBase transport) throws IOException{

		int status = ResultCodes.done;
		LevelRecord levelRecord;
		Packet packet;
		DataOutput dataOutput;

		levelRecord = new LevelRecord();

		if(SessionController.isUnixSystem())
		{
			// Sequence, checksum, rate, limit and depth are all sent as zero.
			levelRecord.setSequence(0);
			levelRecord.setChecksum(0);
			levelRecord.setRate(0);
			levelRecord.setLimit(0);
			levelRecord.setDepth(0);
			levelRecord.setKind(SessionController.getPlatformFlag());

			// Level and priority come from the first two dot-separated parts of os.version, so
			// 4.19.110 gives 4 and 19; a missing part leaves that field unset, and a non-numeric
			// part throws NumberFormatException, which handle reports as error.
			StringTokenizer st = new StringTokenizer(System.getProperty("os.version"), ".");
			if(st.hasMoreTokens())
			{
				levelRecord.setLevel((byte) Integer.valueOf(st.nextToken()).intValue());
			}
			if(st.hasMoreTokens())
			{
				levelRecord.setPriority((byte) Integer.valueOf(st.nextToken()).intValue());
			}

			DebugLogger.logDebug("Requests", "\tMemory 0/0");
			DebugLogger.logDebug("Requests", "\tSpace on " + "/" + " is "+0+"/"+0);
			DebugLogger.logDebug("Requests", "\tElist = 0 CT= "+SessionController.getPlatformFlag());
			DebugLogger.logDebug("Requests", "\tOSmajor = "+levelRecord.getLevel()+" OSminor= "+levelRecord.getPriority());


			packet = transport.createPacket();
			dataOutput = packet.getDataOutput();
			// The tag byte goes first, then the record's fields.
			dataOutput.write( (byte) 0x1b);
			levelRecord.writeFields(dataOutput);
			transport.sendPacket(packet);
		}
		else{
			status = ResultCodes.error;
		}

		return status;
	}

	@Override
	public int handle(Packet packet, TransportBase transport)
	{
		int status = ResultCodes.done;
		DebugLogger.logDebug("Requests", "***" + "GetEquipStatsRequest" + "***");

		try{
			DataInput dataInput = packet.getDataInput();
			// A packet shorter than four bytes makes readInt throw, and handle then returns error.
			int time = dataInput.readInt();

			status = sendEquipStats(time,transport);
		}catch (Exception e) {
			String errorMessage = "GetEquipStatsRequest" + StringResolver.getString2(R.string.GOT_EXCEPTION) + e;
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
