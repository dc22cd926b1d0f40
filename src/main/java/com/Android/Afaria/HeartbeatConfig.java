/*
 * Reads heartbeat settings from the config file's value map into client properties and asks the
 * cron service to start the heartbeat when an hour is given. A 12-hour clock string is turned into
 * an hour of day. A retry count is stored as both the total and the remaining count. A retry
 * interval in minutes is stored in milliseconds, and only when it differs from the stored one.
 * Each key is handled on its own, and ClientProperties.init(context) runs before each group of
 * writes.
 */
package com.Android.Afaria;

import android.content.Context;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.ConfigFileReader;
import com.Android.Afaria.tools.DebugLogger;

public class HeartbeatConfig extends ConfigFileReader {
	private final Context context;

	public HeartbeatConfig(String configFileName, Context context) {
		super(configFileName);
		this.context = context;
	}

	public void loadConfig() {
		if (this.valueMap.containsKey("Heartbeat.HeartbeatHour")) {

			String heartbeatTime = getValue("Heartbeat.HeartbeatHour");
			// Hour 2 is kept when the value has no colon or its hour part is not a number; a value
			// with no colon also skips the am/pm step.
			int HH = 2;
			int index = heartbeatTime.indexOf(':');


			if (-1 != index) {
				String HHstring = heartbeatTime.substring(0, index);		
				try {
					HH = Integer.parseInt(HHstring);
				} catch (NumberFormatException e) {
					DebugLogger.logError("Heartbeat", "NumberFormatException: " + e.getMessage());
				}
				// 12 o'clock becomes hour 0
				if( HH == 12 ) {
					HH = 0;
				}

				// adjust time for pm
				int am = heartbeatTime.indexOf('m');
				// Only the first lowercase 'm' is checked. "3:30 pm" gives 3, with 'm' at index 6
				// after 'p', so 15; "12:15 pm" gives 0 + 12 = 12; a failed parse keeps 2, which a
				// pm suffix moves to 14.
				if( am > 0 && 'p' == heartbeatTime.charAt(am - 1) ) {
					HH += 12;
				}
			}

			ClientProperties.init(context);

			// The hour is stored as a decimal string, e.g. "15", while the retry values below are
			// stored as ints.
			ClientProperties.setString("cronHeartbeatHour", Integer.valueOf(HH).toString());
			ClientProperties.setBoolean("cronEnabled", true);
			AfariaCronService.startHeartbeatIfNeeded(context);
		}

		if (this.valueMap.containsKey("Heartbeat.HeartbeatRetry")) {
			String heartbeatRetry = getValue("Heartbeat.HeartbeatRetry");
			// A non-numeric value is logged, the stored retry count is left as it is, and the
			// interval key is still read.
			try {
				int retries = Integer.parseInt(heartbeatRetry);
				ClientProperties.init(context);
				ClientProperties.setInt("cronRetries", retries);
				// The total and the remaining count get the same value, so a new setting also
				// restarts the remaining count: "3" stores 3 and 3.
				ClientProperties.setInt("cronRetriesLeft", retries);
			} catch (NumberFormatException e) {
				DebugLogger.logError("Heartbeat", "NumberFormatException: " + e.getMessage());
			}
		}

		if (this.valueMap.containsKey("Heartbeat.HeartbeatRetryInterval")) {
			String heartbeatRetryInterval = getValue("Heartbeat.HeartbeatRetryInterval");
			ClientProperties.init(context);
			// When nothing is stored, the default is 30 minutes in milliseconds, 1,800,000.
			int current = ClientProperties.getInt("cronRetriesInterval", 30 * 60 * 1000);
			try {
				int interval = Integer.parseInt(heartbeatRetryInterval);
				// Minutes become milliseconds in int arithmetic: "15" gives 900,000, and values
				// above 35,791 minutes wrap past the int range.
				interval *= (60 * 1000);
				if(current != interval) {
					// Only update the value if the tool puts a different value in
					ClientProperties.setInt("cronRetriesInterval", interval);
				}
			} catch (NumberFormatException e) {
				DebugLogger.logError("Heartbeat", "NumberFormatException: " + e.getMessage());
			}
		}
	}

}
