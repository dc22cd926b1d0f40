/*
 * Loads host, port and the secure flag from SessionController's XEC data on top of the shared
 * defaults, once per instance; TcpTransport reads isSecure to choose a TLS or plain socket.
 */
package com.Android.Afaria.transport;

import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;

import java.io.IOException;

public class TcpTransportConfig extends TransportConfig
{
	protected boolean secure;
	
    public TcpTransportConfig() throws IOException 
    {
    	secure = false;
		loadConfig();
    }
    
    public void loadConfig() throws IOException 
    {
		// The loaded flag makes repeat calls do nothing, so values are read only at first load.
		if (!loaded)
		{
			loadDefaults();

			// Server address, port and security flag come from the XEC data
			this.setHost(SessionController.getXecData().getSrvrIPAddr());
			this.setPort(SessionController.getXecData().getSrvrPort());
			this.secure = SessionController.getXecData().getSecure(); 

			loaded = true;

			DebugLogger.logDebug(
					"Transport",
					"Loaded TcpTransportConfig: host=" + this.getHost()
							+ ",sendport=" + this.getPort() + ",readTimeout="
							+ this.getReadTimeout());
		}
    }
    
    public final boolean isSecure()
    {
    	return this.secure;
    }
    
}
