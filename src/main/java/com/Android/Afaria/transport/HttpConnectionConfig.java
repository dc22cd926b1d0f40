/*
 * TCP transport config that also carries the relay farm id and base path, which HttpTranReader
 * copies into HttpRelaySession. loadConfig defers to the TCP loader only while the inherited
 * loaded flag is false.
 */
package com.Android.Afaria.transport;

import java.io.IOException;

public class HttpConnectionConfig extends TcpTransportConfig
{
	private String farmId="";
	private String basePath="";
	
	
	public HttpConnectionConfig(String farm, String path) throws IOException
	{
		super();
		this.farmId = farm;
		this.basePath = path;
	}
	
	public String getFarmId()
	{
		return this.farmId;
	}
	
	public String getBasePath()
	{
		return this.basePath;
	}
	
	@Override
	public void loadConfig() throws IOException 
	{		
		if(loaded == false)
		{
			super.loadConfig();
		}
	}
}
