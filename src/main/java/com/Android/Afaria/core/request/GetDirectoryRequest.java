/*
 * Answers a directory-listing request by reading a flag word, a record-file name and a path spec
 * from the packet. It splits the spec into a directory and a wildcard filter, then writes one
 * status record per matching entry into the record file. When the recurse bit is set, the
 * directories to scan come from the subdirectories under the parsed directory; otherwise only that
 * directory is scanned. handle opens the record file before any entry is written, and
 * sendDirectoryRecords fills and writes each entry through the one StatusRecord that handle
 * creates.
 */
package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.core.StatusRecord;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.WildcardFilter;
import com.Android.Afaria.tools.os.FileStats;
import com.Android.Afaria.tools.os.OSFile;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataInput;
import java.io.File;

import unnamed.DataIoUtils;

public class GetDirectoryRequest extends BaseRequest
{
	/**
	 * Dispatcher set through setHandler; handle reaches the session through it for error display
	 * and for the channel given to the idle timer, so it must be set before handle runs.
	 */
	private RequestDispatcher context = null;

	/**
     * Constructor.
     */
	GetDirectoryRequest() {
		super(expectsReply);
	}

    /**
     * Gets the type of request.
     * @return        Request type.
     */
    @Override
    public byte getRequestType() {
        return (byte) 0x51;
    }

	/**
	 * Writes one record per name in fileList, in list order, each looked up under directoryName
	 * but labeled with the prefix derived from inputName and directoryName. A stats failure shows
	 * an error and ends the batch with ResultCodes.error while leaving the record file open. A
	 * failed writeRecord closes the record file and returns its code at once. An empty list
	 * returns success without writing anything.
	 */
	int sendDirectoryRecords(StatusRecord statusRecord,
                             String[] fileList,
                             String directoryName,
                             String inputName)
    {
		int status = ResultCodes.success;
		FileStats fileStats = new FileStats();

		String fn, fullpath, path;

		DebugLogger.logDebug("Requests", "\t#recs ="+fileList.length);

		for(String s : fileList)
		{
			// flags only feeds the debug line; the record's own flag bits are cleared for each
			// entry so none carry over from the previous one.
			String flags = "";
			statusRecord.setFlags(0);

			fullpath = OSFile.concatPath(directoryName, s);
			int err = OSFile.getFileStats(fullpath, fileStats);
			if(err != 0)
			{
				// The message is the localized stats-failure text, then the entry name and the
				// numeric error code.
				fn = StringResolver.getString2(R.string.GETDIR_GETSTATS)+ s + " " + err;
				DebugLogger.logError("Requests", "\t"+fn);
				this.getContext().getSession().showError(fn);
				status = ResultCodes.error;
				break;
			}

			File f = new File(fullpath);
			// The label is built from the requested name's prefix, not from fullpath, so the
			// record carries the path as the requester knows it.
			String directory = OSFile.getDirectoryPrefix(inputName, directoryName);
			path = OSFile.concatPath(directory, s);

			statusRecord.setLabel(path);

			// Each attribute adds its own flag bit and letter, and several can apply to one entry:
			// D directory, H hidden, R readable but not writable, A regular file.
			if(f.isDirectory())
			{
				statusRecord.markFlag10();
				flags += "D";
			}
			// Hidden is tested on the labeled path rather than on fullpath.
			if(OSFile.isHidden(path))
			{
				statusRecord.markFlag2();
				flags += "H";
			}
			if(f.canRead() && !f.canWrite())
			{
				statusRecord.markFlag1();
				flags += "R";
			}
			if(f.isFile())
			{
				statusRecord.markFlag20();
				flags += "A";
			}

            statusRecord.setIndex(0);

			int sz;
			// Sizes above Integer.MAX_VALUE are clamped so the int field never wraps negative, so
			// a 3 GiB file is recorded as 2147483647; smaller sizes come from File.length().
			if(fileStats.getSize() > Integer.MAX_VALUE)
					sz = Integer.MAX_VALUE;
			else
					sz = (int) f.length();

			statusRecord.setSize(sz);
			statusRecord.setDate(fileStats.getTime2()); // modification time

			status = ResultCodes.success;
			status = statusRecord.writeRecord();

			DebugLogger.logDebug("Requests", "\tdrec - " + path +":"+flags+":"+statusRecord.getFlags() +":0:"+
					fileStats.getSize()+":"+fileStats.getTime2());

			if(status != ResultCodes.success)
			{
				statusRecord.closeFile();
				return status;
			}

		}

		return status;
	}

	/**
	 * Returns the first failing write code, notWritable when recursion is asked for on an invalid
	 * directory, error on any exception, and success otherwise; a stats failure inside one batch
	 * does not change the returned status.
	 */
	@Override
	public int handle(Packet packet, TransportBase transport)
	{
		int status = ResultCodes.success;
		DebugLogger.logDebug("Requests", "***" + "GetDirectoryRequest" + "***");

		StatusRecord statusRecord = new StatusRecord();

		try{

			DataInput dataInput = packet.getDataInput();
			// 0x200 asks for the listing to recurse into subdirectories
			int directoriesFlag = (dataInput.readShort() & 0x200 );
            boolean findDirectories = (directoriesFlag > 0);
			String filterStr, directoryName;

			// The first string names the record file; it is formatted here and passed through
			// derivePath2 when the file is opened.
			String inputName = DataIoUtils.readString(dataInput, -1);
            inputName = OSFile.formatPath(inputName);

			String fullSpec = DataIoUtils.readString(dataInput,  -1);

			fullSpec = RequestPaths.derivePath2(fullSpec);
			File dir = new File(fullSpec);

			// a bare directory lists all of its entries
			if(dir.isDirectory()) {
				fullSpec = OSFile.checkSep(fullSpec)+ "*.*";
			}

			int index = fullSpec.lastIndexOf(File.separatorChar);
			// With no separator, a colon at index 1 or later ends a drive-style directory, so
			// C:*.txt gives C: and *.txt; otherwise the whole spec becomes the filter, applied in
			// the working directory.
			if(index < 0) {
                int colonIdx = fullSpec.lastIndexOf(':');
                if (colonIdx < 1) {
                    directoryName = System.getProperty("user.dir");
                    filterStr = fullSpec;
                } else {
                    colonIdx++;
                    directoryName = fullSpec.substring(0, colonIdx);
                    filterStr     = fullSpec.substring(colonIdx);
                }
			}
			else {
				index++;
				directoryName = fullSpec.substring(0,index);
				filterStr     = fullSpec.substring(index);
			}

			// Only an all-matching filter, *.* or * in any case, adds the . and .. entries to each
			// directory's listing.
			boolean removeDirs = (filterStr.equalsIgnoreCase("*.*") || filterStr.equalsIgnoreCase("*"));
            String[] directories = null;

			DebugLogger.logDebug("Requests", "\trecurse = " + findDirectories + " dir= "+directoryName+" of= "+inputName);

            if (findDirectories) {
                if(OSFile.validDirectoryPath(directoryName))
                {
                    directories = OSFile.getDirsUnder(directoryName);
				}
                else
                {
                    // The request then fails with notWritable and no listing is written.
                    String errorMessage = "GetDirectoryRequest" + StringResolver.getString2(R.string.ACCESS_DENIED) + fullSpec;
                    this.getContext().getSession().showError(errorMessage);
                    DebugLogger.logError("Requests", "\t" + errorMessage);
                    status = ResultCodes.notWritable;
                }
            }
            else {
                // Without recursion the parsed directory is the only one scanned.
                directories = new String[] { new String(directoryName) };
            }
		    // The record file is opened only once the directories are resolved; if opening fails,
		    // the method returns without reaching the closeFile call at the end.
		    if (status == ResultCodes.success)
		        status = statusRecord.openFile(RequestPaths.derivePath2(inputName), false);
		
		    if(status != ResultCodes.success)
		    	return status;

            statusRecord.reset();
            IdleTimer timer = new IdleTimer(this.getContext().getSession().getChannel());

			// The dot entries are passed as names, so their stats are looked up under each scanned
			// directory like any other entry.
			String[] list = new String[]{".",".."};
			String[] files = null;
			File dl;

			for(int i=0; directories != null && i < directories.length; i++)
			{
				dl = new File(directories[i]);
				DebugLogger.logDebug("Requests", "\tGetting list under " + directories[i] + " mask "+filterStr);
				if(removeDirs)
                {
                    sendDirectoryRecords(statusRecord, list, directories[i], directoryName);
                }

                // File.list returns null when the path is not a readable directory, and that
                // directory is then skipped.
                files = dl.list(new WildcardFilter(filterStr));

				if(files != null)
				{
					// A failed write closes the record file and ends the listing; a stats failure
					// (error) ends only this batch.
					int rc = sendDirectoryRecords(statusRecord, files, directories[i], directoryName);
					if(rc != ResultCodes.success && rc != ResultCodes.error)
					{
						status = rc;
						break;
					}
				}
				
				// Checked once per scanned directory, whatever that directory's batch returned.
				timer.check();
			}
		}catch (Exception e) {
			String errorMessage = "GetDirectoryRequest" + StringResolver.getString2(R.string.GOT_EXCEPTION) + e.getLocalizedMessage();
			this.getContext().getSession().showError(errorMessage);
			DebugLogger.logError("Requests", "\t" + errorMessage);
			status = ResultCodes.error;
            SessionController.logException(e);
		}

		statusRecord.closeFile();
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
