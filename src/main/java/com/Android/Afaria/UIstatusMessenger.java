package com.Android.Afaria;

import com.Android.Afaria.core.DebugListener;
import com.Android.Afaria.tools.SessionLog;
import com.Android.Afaria.tools.StringResolver;

/**
 * Hands the messages of a running session on to the session log and the status screen. A message
 * that names a string resource is shown as that string.
 */
public class UIstatusMessenger implements DebugListener
{
	@Override
	public void sendDebugMsg(String msg)
	{
		String text = StringResolver.load(msg);
		SessionLog.logError(text.length() > 0 ? text : msg);
	}
}
