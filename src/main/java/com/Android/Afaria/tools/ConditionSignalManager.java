/*
 * Coordinates threads through named signals kept in one process-wide list. A name is registered,
 * one thread waits on it with a timeout, and another sets a response code and optional message
 * that wakes it. Lookups match names without regard to case, and each signal object is also the
 * monitor guarding its own code and message. A wait that ends while the code is still NO_RESPONSE
 * records TIMEOUT.
 */
package com.Android.Afaria.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public class ConditionSignalManager
{
	public enum ResponseCode
	{
		LOCKED,
		UNLOCKED,
		NO_RESPONSE,
		SUCCESSFUL,
		FAILED,
		TIMEOUT
	}

	private class Signal
	{
		public String name;
		public ResponseCode code;
		public String message;

		public Signal(String name)
		{
			this(name, ResponseCode.NO_RESPONSE);
		}

		public Signal(String name, ResponseCode code)
		{
			this.name = name;
			this.code = code;
		}

		@Override
		public boolean equals(Object o)
		{
			// Only the name is compared, ignoring case, so "Sync" and "sync" are the same signal.
			Signal signal = (Signal)o;
			return this.name.equalsIgnoreCase(signal.name);
		}

		@Override
		public int hashCode()
		{
			int hash = 0;
			hash += (name != null ? name.hashCode() : 0);
			hash += (code != null ? code.hashCode() : 0);
			hash += (message != null ? message.hashCode() : 0);
			return hash;
		}
	}

	private final String logTag = "Session";

	private final List<Signal> signals;

	private static ConditionSignalManager instance;

	private ConditionSignalManager()
	{
		// Each single list call is atomic; a compound step such as check-then-add locks the list
		// itself.
		signals = Collections.synchronizedList(new ArrayList<Signal>());
	}

	public static synchronized ConditionSignalManager getInstance()
	{
		if (instance == null)
		{
			instance = new ConditionSignalManager();
		}
		return instance;
	}

	public static void reset()
	{
		instance = null;
	}

	private Signal findSignal(String name)
	{
		try
		{
			Signal needle = new Signal(name);
			// indexOf gives -1 for an unknown name, so get throws IndexOutOfBoundsException, which
			// becomes the NoSuchElementException below.
			Signal signal = signals.get(signals.indexOf(needle));

			if (signal != null)
			{
				return signal;
			}
			else
			{
				throw new NoSuchElementException("Signal is not found.");
			}
		}
		catch (IndexOutOfBoundsException ex)
		{
			throw new NoSuchElementException("Signal is not found.");
		}
	}

	public void register(String name)
	{
		Signal needle = new Signal(name);
		synchronized (signals)
		{
			// Registering an existing name adds nothing and leaves its current code and message
			// untouched.
			if (!signals.contains(needle))
			{
				signals.add(needle);
			}
		}
	}

	public void waitForSignal(String name, long timeOut) throws InterruptedException
	{
		Signal signal = findSignal(name);
		synchronized (signal)
		{
			// A timeOut of 0 waits until notified with no limit; an unregistered name throws
			// before any waiting.
			signal.wait(timeOut);

			if (signal.code == ResponseCode.NO_RESPONSE)
			{
				DebugLogger.logInfo(logTag, "Releasing lock to this signal due to timeout occur: " + name);
				signal.code = ResponseCode.TIMEOUT;
				signal.message = "";
			}
		}
	}

	public void notifySignal(String name, ResponseCode code)
	{
		notifySignalWithMessage(name, code, "");
	}

	public void notifySignalWithMessage(String name, ResponseCode code, String message)
	{
		if (code == ResponseCode.LOCKED)
		{
			// LOCKED can only be set through lock, which wakes no waiters.
			throw new IllegalArgumentException("Cannot lock notified signal.");
		}
		Signal signal = findSignal(name);
		synchronized (signal)
		{
			signal.code = code;
			signal.message = message;
			// Wakes every thread waiting on this signal; they then see the new code, so none of
			// them is marked TIMEOUT.
			signal.notifyAll();
		}
	}

	public boolean hasSignal(String name)
	{
		Signal needle = new Signal(name);
		return signals.contains(needle);
	}

	public boolean isLocked(String name)
	{
		Signal signal = findSignal(name);
		synchronized (signal)
		{
			if (signal.code == ResponseCode.LOCKED)
			{
				return true;
			}
		}
		return false;
	}

	public void lock(String name)
	{
		Signal signal = findSignal(name);
		synchronized (signal)
		{
			signal.code = ResponseCode.LOCKED;
			signal.message = "";
		}
	}

	public void unlock(String name)
	{
		notifySignalWithMessage(name, ResponseCode.UNLOCKED, "");
	}

	public ResponseCode getResponseCode(String name)
	{
		Signal signal = findSignal(name);
		synchronized (signal)
		{
			return signal.code;
		}
	}

	public String getMessage(String name)
	{
		Signal signal = findSignal(name);
		synchronized (signal)
		{
			return signal.message;
		}
	}
}
