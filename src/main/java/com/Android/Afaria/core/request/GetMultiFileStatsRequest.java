/*
 * Answers a request naming several files with one 0x20 reply. For each name, in order, the reply
 * holds a four-byte result code followed by that file's stats. handle reads names until the
 * packet's data is used up, and writeFileStats looks up each file, maps the lookup code and
 * appends both to the shared reply stream. The reply is sent only once, after the last name.
 */
package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.os.FileStats;
import com.Android.Afaria.tools.os.OSFile;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import unnamed.DataIoUtils;

public class GetMultiFileStatsRequest extends BaseRequest
{
	private RequestDispatcher context = null;

	/**
     * Constructor.
     */
	GetMultiFileStatsRequest() {  super(expectsReply); }
	
	/**
	 * Writes success, notReadable for FILE_NOT_FOUND, notWritable for ACCESS_DENIED, or the raw
	 * code otherwise; the stats follow in every case, so each entry has the same layout. It always
	 * returns done.
	 */
	private int writeFileStats(DataOutput dataOutput, String fn) throws IOException
	{
		int status;
		FileStats fileStats;

		fileStats = new FileStats();
		String ffn = OSFile.formatPath(fn);

		status = OSFile.getFileStats(ffn, fileStats);

		DebugLogger.logDebug("Requests", "\t status= " + (status==0?"success":"not found") +
										   " fn= " + fn+
										   " size= " + fileStats.getSize()+
										   " mtime= "+ fileStats.getTime2());
		if (status == OSFile.FILE_NOT_FOUND) {
			dataOutput.writeInt(ResultCodes.notReadable);
		}
		else if (status == OSFile.ACCESS_DENIED) {
            dataOutput.writeInt(ResultCodes.notWritable);
		}
		else if (status != 0)
        {
            dataOutput.writeInt(status);
		}
		else {
			dataOutput.writeInt(ResultCodes.success);
        }
		fileStats.writeTo(dataOutput);

		return ResultCodes.done;
	}

    /**
     * Gets the type of request.
     * @return        Request type.
     */
    @Override
    public byte getRequestType() {
        return (byte) 0x8f;
    }
    
	@Override
	public int handle(Packet packet, TransportBase transport)
	{

		SessionController.ensureIdentityCertificate();

		// count is the data length less one, and the loop stops two bytes short of it: with 30
		// bytes of data, count is 29 and names are read while the consumed total is under 27.
		int count = packet.getDataLength() - 1;
		int status = ResultCodes.done;
		DebugLogger.logDebug("Requests", "***GetMultiFileStatsRequest***");
		Packet pktOut;
		DataOutput dataOutput;

		String fn;

		try
		{
			DataInput dataInput = packet.getDataInput();

			pktOut = this.getContext().getSession().getChannel().createPacket();
			dataOutput = pktOut.getDataOutput();
			dataOutput.writeByte((byte) 0x20);

			int i = 0;
			while(i < (count - 2))
			{
				String name = DataIoUtils.readString(dataInput, -1);
				fn = RequestPaths.derivePath2(name);
				// status keeps only the last call's value, which is always done.
				status = writeFileStats(dataOutput,fn);

				// the bytes read: the name as sent and its terminator
				i += name.length() + 1;
			}

			// Nothing is sent if any name fails to read or any write throws; the exception path
			// returns error instead.
			this.getContext().getSession().getChannel().sendPacket(pktOut);
		}
		catch (Exception e)
		{
			String errorMessage = "GetMultiFileStatsRequest" + StringResolver.getString2(R.string.GOT_EXCEPTION) + e;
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
