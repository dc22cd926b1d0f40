/*
 * Windowing, size and timeout settings for the packet layer, read once from ClientProperties under
 * the pconfig_param_* keys with GlobalPacketConstants defaults. Construction fails with an
 * IOException when ClientProperties is not yet initialized. Setters override values afterwards,
 * and because loaded stays true, a later loadConfig keeps those overrides.
 */
package com.Android.Afaria.transport;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.tools.DebugLogger;

import java.io.IOException;

public class PacketConfig
{	
	private int windowSize;
	private int sessionTimeout;
	private int retransmitTimeout;
	private int packetSize;
	private boolean dirty;
	/**
	 * Read under its own key and, unlike the other settings, has no setter here.
	 */
	private int minPacketSize;
	private boolean loaded = false;
	
	public PacketConfig() throws IOException
	{
		loadConfig();
	}

	public void loadConfig() throws IOException
	{
		if(loaded == false)
		{
			if(ClientProperties.isInitialized() == true)
			{
				this.windowSize = ClientProperties.getIntMin("pconfig_param_windowsize", GlobalPacketConstants.DEFAULT_WINDOW_SIZE, true);
				this.packetSize = ClientProperties.getIntMin("pconfig_param_packetsize", GlobalPacketConstants.DEFAULT_PACKET_SIZE, true);
				this.minPacketSize = ClientProperties.getIntMin("pconfig_param_minpacketsize", GlobalPacketConstants.MIN_PACKET_SIZE, true);
				this.sessionTimeout = ClientProperties.getIntMin("pconfig_param_sessiontimeout", GlobalPacketConstants.DEFAULT_SESS_TIMEOUT, true);
				this.retransmitTimeout = ClientProperties.getIntMin("pconfig_param_retransmisssiontimeout", GlobalPacketConstants.DEFAULT_REXMT_TIMEOUT, true);
				this.dirty = false;
				loaded = true;
				DebugLogger.logDebug("Transport", "Loaded PacketConfig: wsize="+windowSize+",psize="+packetSize+",stimeout="+sessionTimeout+",rtimeout ="+retransmitTimeout);
			}
			else
			{
				// Leaves loaded false, so a later loadConfig call tries again.
				throw new IOException("Client Properties are not initialized");			
			}
		}		
	}
	
	public final void setWindowSize(int windowSize)
	{
		this.windowSize = windowSize;
	}

	public final int getWindowSize()
	{
		return windowSize;
	}

	public final void setPacketSize(int packetSize)
	{
		this.packetSize = packetSize;
	}

	public final int getPacketSize()
	{
		return packetSize;
	}


	public final void setRetransmitTimeout(int time)
	{
		retransmitTimeout = time;
	}

	public final int getMinPacketSize()
	{
		return minPacketSize;
	}

	public final void setSessionTimeout(int timeout)
	{
		sessionTimeout = timeout;
	}

	public final int getRetransmitTimeout()
	{
		return retransmitTimeout;
	}

	public final int getSessionTimeout()
	{
		return sessionTimeout;
	}
}
