/*
 * Handles request type 78. It reads attribute flags plus a source path and a target path from the
 * packet, then copies the source file's bytes onto the end of the target. handle resets both flags
 * before readHeader sets them, so flag values never carry over between packets. appendFile checks
 * that the source is readable and the target writable, creating the target if the flag asks for
 * it. prepareFile positions the output, and IdleTimer checks during the copy keep the transport
 * active. Any exception is shown and logged, and handle returns ResultCodes.error.
 */
package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.os.OSFile;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataInput;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import unnamed.DataIoUtils;

/**
 * Appends the contents of the source file into the destination file.
 * 
 */
public class AppendFileRequest extends BaseRequest {

	protected short attributes = 0;
	protected boolean createParent = false;
	protected boolean skipHidden = false;

	protected String sourcePath;
	protected String targetPath;

	private RequestDispatcher session;

	AppendFileRequest() {
		super(expectsReply);
	}

	@Override
	public byte getRequestType() {
		return 78;
	}

	@Override
	public int handle(Packet incoming, TransportBase transportImpl) {
		int result = ResultCodes.success;
		createParent = false;
		skipHidden = false;

		// setHandler must run before handle, because both the timer and the error path go through
		// getSession.
		IdleTimer timer = new IdleTimer(this.getSession().getSession().getChannel());

		DebugLogger.logDebug("Requests", "***AppendFileRequest***");
		try {
			readHeader(incoming);
			result = appendFile(sourcePath);
			timer.check();
		} catch (Exception e) {
			String msg = "AppendFileRequest "
					+ StringResolver
							.getString2(R.string.GOT_EXCEPTION)
					+ e.getLocalizedMessage();
			this.getSession().getSession().showError(msg);
			DebugLogger.logError("Requests", "\t" + msg);
			result = ResultCodes.error;
			SessionController.logException(e);
		}

		return result;
	}

	protected int prepareFile(RandomAccessFile rf) throws IOException {
		// Seeking to the current length makes the writes append; a subclass may reposition the
		// file instead, and a non-success result skips the copy.
		rf.seek(rf.length());
		return ResultCodes.success;
	}

	protected final int appendFile(String filePath) throws IOException {
		IdleTimer timer = new IdleTimer(this.getSession().getSession().getChannel());
		int result = ResultCodes.success;

		// A hidden source with the skip flag set counts as success, with nothing written.
		if (skipHidden && OSFile.isHidden(filePath)) {
			DebugLogger.logDebug("Requests",
					"\tIgnoring append of file since hidden");
			return result;
		}

		result = RequestPaths.checkReadable(filePath);
		if (result != ResultCodes.success) {
			return result;
		}

		result = RequestPaths.checkWritable(targetPath);
		if (result != ResultCodes.success) {
			// With the create flag set, creating the target directory is tried before the
			// create-capable writability check runs.
			if (createParent) {
				OSFile.createDirectory(targetPath);
			}
			result = RequestPaths
					.checkWritableOrCreate(targetPath, createParent);
		}
		if (result != ResultCodes.success) {
			return result;
		}

		FileInputStream input = new FileInputStream(filePath);
		RandomAccessFile output = null;
		try {
			output = new RandomAccessFile(targetPath, "rw");
			result = prepareFile(output);

			if (result == ResultCodes.success) {
				byte[] buffer = new byte[16384];
				int bytesRead = 0;

				// Chunk size comes from available() and is capped at 16384 bytes; for example,
				// 40000 available bytes go out as 16384, 16384 and then 7232.
				while ((bytesRead = input.available()) > 0) {
					int bufferUsed = Math.min(buffer.length, bytesRead);
					input.read(buffer, 0, bufferUsed);
					output.write(buffer, 0, bufferUsed);
					timer.check();
				}
			}
		} finally {
			input.close();
			if (output != null) {
				output.close();
			}
		}

		return result;
	}

	public void setHandler(RequestDispatcher session) {
		this.session = session;
	}

	protected final void readHeader(Packet incoming) throws IOException {

		DataInput in = incoming.getDataInput();

		String attrstr = "";
		attributes = in.readShort();
		sourcePath = RequestPaths
				.derivePath2(DataIoUtils.readString(in, -1));

		targetPath = RequestPaths
				.derivePath2(DataIoUtils.readString(in, -1));
		// 0x100: create the target path, 0x1000: skip hidden source files
		if ((attributes & 0x100) > 0) {
			createParent = true;
			attrstr += "P";
		}
		if ((attributes & 0x1000) > 0) {
			skipHidden = true;
			attrstr += "H";
		}

		DebugLogger.logDebug("Requests", "\t attrstr = " + attrstr + " flag = "
				+ Integer.toHexString(attributes));
		DebugLogger.logDebug("Requests", "\t ofile = " + sourcePath);
		DebugLogger.logDebug("Requests", "\t nfile = " + targetPath);
	}

	public RequestDispatcher getSession() {
		return session;
	}
}
