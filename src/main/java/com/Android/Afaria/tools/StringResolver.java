package com.Android.Afaria.tools;

import android.content.res.Resources;

import com.Android.Afaria.AfariaMain;

public class StringResolver {
	/**
	 * Returns "" and logs when the ID is not found. The app context must already exist.
	 */
	public static String getString(int id) {
		String buff = "";
		try {
			buff = AfariaMain.getAppContext().getResources().getString(id);
		} catch (Resources.NotFoundException e) {
			DebugLogger.logError("MobSec", "StringRes.load("+String.valueOf(id)+"):", e);
		}
		return buff;
	}
}
