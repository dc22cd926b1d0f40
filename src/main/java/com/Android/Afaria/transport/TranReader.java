package com.Android.Afaria.transport;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.HexDumper;

/**
 * Reads transport data on its own thread into a shared TranReadBuffer,
 * using putBuf to hand over each chunk and to learn how much space is left.
 */
public abstract class TranReader extends Thread {
	private final TranReadBuffer readBuffer;

	protected TranReader(TranReadBuffer readBuffer) {
		this.readBuffer = readBuffer;
	}

	/**
	 * Assumes that the buffer is not terminated.
	 * 
	 * @param buf
	 *            where the data is to be placed.
	 * @param offset
	 *            position in buf to start read into.
	 * @param len
	 *            the number of bytes to attempt to read.
	 * @return the number of bytes actually read.
	 * @throws TransportException if the read fails
	 */
	abstract int readBuffer(byte[] buf, int offset, int len) throws TransportException;

	public abstract void shutdown();

	abstract void initialize();

	abstract void deinitialize();

	@Override
	final public void run() {
		byte arr[] = readBuffer.getBuffer();
		// The buffer starts empty, so the first read may fill the whole capacity. After that,
		// putBuf supplies the contiguous space that is left.
		int offset = readBuffer.getCapacity();

		new HexDumper(20, true, false);

		try {
			initialize();

			DebugLogger.logDebug("Transport",
					"Transport Reader Completed initialization ");

			while (true) {

				// Data is read straight into the shared array at tail and then committed with
				// putBuf, so nothing is copied in between.
				int rlen = readBuffer(arr, readBuffer.getTail(), offset);
				offset = readBuffer.putBuf(rlen);
				if (offset == 0)
					throw new IllegalStateException("read buffer terminated");
			}
		} catch (Exception e) {
			// Any failure terminates the buffer, so a consumer blocked in getBuf throws instead of
			// waiting.
			readBuffer.terminate();
			DebugLogger.logError("Transport", "TranReader Exception" + e.getMessage());
			deinitialize();
			DebugLogger.logError("Transport", "TranReader deinitialized");
		}
	}
}
