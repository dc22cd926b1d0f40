package com.sec.enterprise.knox;

import android.os.Bundle;

/**
 * Stand-in for Samsung's EnterpriseContainerCallback (Knox container SDK, not served by any
 * registry): receives container and package events (1003 removed, 1006 package installed,
 * 1007/1009 install failed, 1008 package removed). The base keeps the last event.
 */
public abstract class EnterpriseContainerCallback
{
	private int lastStatus = -1;
	private Bundle lastData;

	public void updateStatus(int status, Bundle data)
	{
		lastStatus = status;
		lastData = data;
	}

	public int getLastStatus() { return lastStatus; }

	public Bundle getLastData() { return lastData; }
}
