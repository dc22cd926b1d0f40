/*
 * Copies client communication settings from the parsed config file's value map into the client
 * properties store, encrypting each value. Each setting is written only when its key appears in
 * the inherited valueMap, so the map must already hold the file's entries before loadConfig runs.
 * A changed server address also resets the stored platform listing revision to 0.
 */
package com.Android.Afaria;

import android.content.Context;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.ConfigFileReader;

public class ClientCommsConfig extends ConfigFileReader {
	private final Context context;

	public ClientCommsConfig(String configFileName, Context context) {
		super(configFileName);
		this.context = context;
	}

	public void loadConfig() {
		// An absent key leaves the stored value untouched, so a file that omits a setting keeps
		// what was stored earlier.
		if( this.valueMap.containsKey("ClientCommunications.Server")) {
			String server = getValue("ClientCommunications.Server");
			String oldServer = ClientProperties.getDecryptedString("serverIP", "");
			// The comparison ignores case, so "Host" against a stored "host" counts as unchanged,
			// and neither the address nor the listing revision is rewritten.
			if(!oldServer.equalsIgnoreCase(server)) {
				//if they are different, update the server ip and reset the platform listing rev
				ClientProperties.setEncryptedString("serverIP", server);
				ClientProperties.setString("platform_listing_rev", Integer.toString(0));
			}
		}
		if( this.valueMap.containsKey("ClientCommunications.RelayServerFarmID")) {
			String rsfid= getValue("ClientCommunications.RelayServerFarmID");
			ClientProperties.setEncryptedString("relayServerFarmID", rsfid);
		}
		if( this.valueMap.containsKey("ClientCommunications.RelayServerPrefix")) {
			String rsp = getValue("ClientCommunications.RelayServerPrefix");
			ClientProperties.setEncryptedString("relayServerPrefix", rsp);
		}

		if( this.valueMap.containsKey("ClientCommunications.ChannelName")) {
			String channel = getValue("ClientCommunications.ChannelName");
			ClientProperties.setEncryptedString("serverChannel", channel);
		}
		if( this.valueMap.containsKey("ClientCommunications.C2dmAccount")) {
			String channel = getValue("ClientCommunications.C2dmAccount");
			ClientProperties.setEncryptedString("c2dmAccount", channel);
		}
	}

}
