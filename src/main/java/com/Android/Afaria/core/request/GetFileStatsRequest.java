/*
 * Answers a file-statistics request for one path with a single 0x10 reply holding the file's
 * stats. handle resolves the requested name and calls sendFileStats, which takes directory stats
 * for a wildcard path and plain file stats otherwise. When a plain lookup fails and
 * FileCheckHelper finds a restart file, that file is sent in chunks first. The reply then also
 * carries the chunk count and byte total in its checksum fields. A failure with no restart file is
 * mapped to a result code, and no reply is sent.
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
import java.io.File;
import java.io.IOException;

import unnamed.CountedRecord;
import unnamed.DataIoUtils;

public class GetFileStatsRequest extends BaseRequest
{
	private RequestDispatcher context = null;

	/**
     * Constructor.
     */
	GetFileStatsRequest() {
		super(expectsReply);
	}

    /**
     * Gets the type of request.
     * @return        Request type.
     */
    @Override
    public byte getRequestType() {
        return (byte) 0xF;
    }

	/**
	 * Returns done after a reply is sent; otherwise FILE_NOT_FOUND becomes notReadable,
	 * ACCESS_DENIED becomes notWritable, and any other nonzero code is returned as it is.
	 */
	private int sendFileStats(String fn, Packet packet, TransportBase transport) throws IOException
	{
		int status;
		FileStats fileStats;
		Packet pktOut;
		DataOutput dataOutput;

		fileStats = new FileStats();
		String ffn = OSFile.formatPath(fn);

		if(OSFile.isWild(ffn)) {

			// This status only feeds the debug line below; the wildcard reply is sent whatever it
			// is.
			status = OSFile.getFileStatsForDir(ffn, fileStats);
		}
		else {
			status = OSFile.getFileStats(ffn, fileStats);

			if(status !=0) {
				FileCheckHelper fileCheck = new FileCheckHelper();
				String fn2 = fileCheck.findRestartFile(ffn, fileStats);
				// An empty name means no restart file was found.
				if(fn2.length()>0)
				{
					CountedRecord countedRecord = new CountedRecord();
					status = fileCheck.sendFileChunks(fn2, (new File(fn2)).length(), countedRecord, transport);
					// The reply reuses the fileStats passed to findRestartFile, with the checksum
					// set to the chunk count cast to short and the checksum size set to the byte
					// total.
					if(status == 0)
					{
						pktOut = this.getContext().getSession().getChannel().createPacket();
						dataOutput = pktOut.getDataOutput();
						dataOutput.writeByte((byte) 0x10);
						fileStats.setChecksum((short) countedRecord.getCount());
						fileStats.setChecksumSize(countedRecord.getTotal());
						fileStats.writeTo(dataOutput);

						this.getContext().getSession().getChannel().sendPacket(pktOut);
						DebugLogger.logDebug("Requests", "\tSending restart info for "+fn2+" "+countedRecord.getCount()+" "+countedRecord.getTotal());
						return ResultCodes.done;
					}
				}
				// Reached when no restart file exists or sending its chunks failed, in which case
				// the chunk status is mapped the same way.
				if( status == OSFile.FILE_NOT_FOUND ) return ResultCodes.notReadable;
				if( status == OSFile.ACCESS_DENIED ) return ResultCodes.notWritable;
				if(status != 0) return status;
			}
		}

		DebugLogger.logDebug("Requests", "\t status= " + (status==0?"success":"not found") +
										   " fn= " + fn+
										   " size= " + fileStats.getSize()+
										   " mtime= "+ fileStats.getTime2());

		pktOut = this.getContext().getSession().getChannel().createPacket();
		dataOutput = pktOut.getDataOutput();
		dataOutput.writeByte((byte) 0x10);
		fileStats.writeTo(dataOutput);


		this.getContext().getSession().getChannel().sendPacket(pktOut);

		return ResultCodes.done;
	}

	@Override
	public int handle(Packet packet, TransportBase transport)
	{

		SessionController.ensureIdentityCertificate();

		int status = ResultCodes.done;
		DebugLogger.logDebug("Requests", "***GetFileStatsRequest***");

		String fn;

		try
		{
			DataInput dataInput = packet.getDataInput();

			fn = DataIoUtils.readString(dataInput, -1);
			fn = RequestPaths.derivePath2(fn);
			status = sendFileStats(fn, packet,transport);
		}
		catch (Exception e)
		{
			// Exceptions, including write or send failures in the reply, are shown and logged and
			// turn into error.
			String errorMessage = "GetFileStatsRequest" + StringResolver.getString2(R.string.GOT_EXCEPTION) + e;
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
