/*
 * Ring buffer shared between a reader thread, which reads straight into the array at getTail() and
 * commits with putBuf, and a consumer that removes bytes with getBuf. head is the next byte to
 * consume, tail the next to fill and size the count held; all three wrap at capacity. Both sides
 * block with wait/notifyAll on this object, and terminate wakes them so that putBuf returns 0 and
 * getBuf throws.
 */
package com.Android.Afaria.transport;

import com.Android.Afaria.R;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;

class TranReadBuffer
{
	private final byte buffer[];

	private final int capacity;

	private int head;

	private int size;

	private int tail;

	/**
	 * Free space required, beyond plen, before putBuf commits; taken from the
	 * transport_read_emptybufsize property, with 0 meaning the default.
	 */
	private int minFreeSpace;

	private boolean terminated = false;

	private boolean initialized = false;

	TranReadBuffer(int capacity)
	{
		this.capacity = capacity;
		buffer = new byte[this.capacity];
		reset();
		if (!initialized)
		{
			minFreeSpace = 0;
			// Grab the desired minimum free buffer space prior
			// to accepting the next read socket read.
			minFreeSpace = ClientProperties.getInt("transport_read_emptybufsize",
					GlobalTransportConstants.DEFAULT_TRANREAD_EMPTYBUFSIZE);
			if (minFreeSpace == 0)
				minFreeSpace = GlobalTransportConstants.DEFAULT_TRANREAD_EMPTYBUFSIZE;
			initialized = true;
		}
	}

	final int getCapacity()
	{
		return capacity;
	}

	/**
	 * Commits plen bytes the producer already wrote at tail, then returns the contiguous space now
	 * writable at tail, blocking while there is none; 0 means terminated.
	 */
	final synchronized int putBuf(int plen)
	{
		while (true)
		{

			int leftspace = getFreeSpace();
			if (terminated || (plen <= leftspace && leftspace >= minFreeSpace))
				break;
			DebugLogger.logDebug("Transport", "TranReadBuffer.putBuf:waiting for empty space "
					+ plen + "bytes");
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				DebugLogger.logError("Transport", "TranReadBuffer.putBuf: we have been woken up. Checking empty space");
			}
		}
		if (terminated)
			return 0;
		DebugLogger
				.logDebug("Transport",
						"[Pre]TranReadBuffer.putBuf: plen = " + plen + " head = "
								+ head + "size = " + size + "tail =" + tail);
		size += plen;
		tail += plen;
		// Writes never cross the array end, so tail reaches at most capacity and wraps to 0.
		if (tail >= capacity)
			tail -= capacity;
		DebugLogger
				.logDebug("Transport",
						"[Post]TranReadBuffer.putBuf: head(" + head + ")   size(" + size + ")    tail("
								+ tail + ")");
		notifyAll();
		// A full ring has no writable space until the consumer drains it, so 0 means terminated.
		while (!terminated && getWritableSpace() == 0)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
			}
		}
		return terminated ? 0 : getWritableSpace();
	}

	/**
	 * Blocks until rlen bytes are held; waits run in 20-second slices, and once two minutes pass
	 * without size growing since the last check the buffer is terminated and a TransportException
	 * follows.
	 */
	final synchronized void getBuf(byte arr[], int offset, int rlen)
			throws TransportException
	{
		DebugLogger
				.logDebug("Transport",
						"[Pre]TranReadBuffer.getBuf: rlen = " + rlen + " head = "
								+ head + "size = " + size + "tail =" + tail);

		int len;

		long startTime, elapsedTime, maxWaitTime, previousLen;

		elapsedTime = 0;
		startTime = 0;
		maxWaitTime = 2 * 60 * 1000;
		previousLen = size;

		while (!terminated && rlen > size)
		{
			DebugLogger.logDebug("Transport", "TranReadBuffer.getBuf:waiting for space "
					+ rlen + "bytes");
			try
			{
				startTime = System.currentTimeMillis();
				wait(20 * 1000);
				elapsedTime += (System.currentTimeMillis() - startTime);
				if (elapsedTime >= maxWaitTime)
				{
					// Growth in the window restarts it: e.g. size 100 at start and 300 after two
					// minutes sets previousLen to 300 and waits again.
					if (size <= previousLen)
					{
						throw (new Exception(
								"Timeout waiting for idle object"));
					}
					DebugLogger.logDebug("Transport",
							"TranReadBuffer.getBuf: waiting for space and we need more time. previousLen="
									+ previousLen + " rlen=" + rlen);
					previousLen = size;
					elapsedTime = 0;
				}
			}
			catch (InterruptedException e)
			{
				DebugLogger.logError("Transport",
						"TranReadBuffer.getBuf: we have been woken up");
			}
			catch (Exception e)
			{
				DebugLogger.logDebug(
						"Transport",
						"TranReadBuffer: previouslen(" + previousLen + ")  rlen("
								+ rlen + ")  startTime(" + startTime
								+ ")  elapsedTime(" + elapsedTime
								+ ")  maxWaitTime(" + maxWaitTime + ")");
				DebugLogger.logError("Transport", e.getMessage());
				terminate();
			}
		}

		if (terminated)
		{
			String errorMsg = "TranReadBuffer.getBuf: " 
					+ StringResolver.getString2(R.string.TRANREADER_TERMINATE);
			DebugLogger.logError("Transport", errorMsg);
			throw new TransportException(errorMsg,
					false);
		}

		// Copies up to the array end, then the rest from index 0; e.g. capacity 10, head 8, rlen 5
		// copies 2 bytes from 8..9 and 3 from 0..2, leaving head 3.
		len = Math.min(rlen, capacity - head);
		System.arraycopy(buffer, head, arr, offset, len);
		DebugLogger.logDebug("Transport", "Copying linear portion " + len
				+ " bytes");

		if (rlen > len)
		{
			System.arraycopy(buffer, 0, arr, offset + len, rlen - len);
			DebugLogger.logDebug("Transport", "Copying wrapped portion "
					+ (rlen - len) + " bytes");
		}

		size -= rlen;
		head += rlen;
		if (head >= capacity)
			head -= capacity;

		DebugLogger
				.logDebug("Transport",
						"[Post]TranReadBuffer.putBuf: head(" + head + ")   size(" + size + ")    tail("
								+ tail + ")");
		notifyAll();
	}

	final int getFreeSpace()
	{
		return capacity - size;
	}

	/**
	 * Contiguous free run starting at tail: to the array end when tail >= head, otherwise up to
	 * one before head; e.g. capacity 10, head 3, tail 7 gives 3.
	 */
	final int getWritableSpace()
	{
		if (size == capacity)
			return 0;
		return ((tail >= head) ? (capacity - tail) : (head - tail - 1));
	}

	final byte[] getBuffer()
	{
		return buffer;
	}

	final int getTail()
	{
		return tail;
	}

	final synchronized void terminate()
	{
		terminated = true;
		notifyAll();
	}

	/**
	 * Empties the ring without clearing the array or the terminated flag.
	 */
	void reset()
	{
		head = tail = size = 0;
	}
}
