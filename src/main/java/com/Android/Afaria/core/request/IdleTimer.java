package com.Android.Afaria.core.request;

import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.util.Date;

/**
 * This class ensures that some traffic is sent between the client and server
 * while long operations run. The check may happen frequently, but a wait
 * acknowledge packet is only sent once the interval has elapsed.
 * 
 */
class IdleTimer {

	/** idle interval used to keep transport busy */
	private static int intervalMs = 10000;
	private final TransportBase transport;
	private Date lastSent;

	IdleTimer(TransportBase transport) {

		this.transport = transport;
		this.lastSent = new Date();
	}

	void check() {

		Date now = new Date();

		if ((now.getTime() - lastSent.getTime()) >= intervalMs) {
			lastSent = now;
			Packet p = null;
			try {
				DebugLogger.logDebug("Requests",
						"***Sending WaitAcknowledgePacket***");
				p = this.transport.getReplyPacket();
				this.transport.sendPacket(p);
			} catch (Exception e) {
				DebugLogger.logError("Requests", "IdleTime.check"
						+ e.getMessage());
				SessionController.logException(e);
			}
		}
	}
}
