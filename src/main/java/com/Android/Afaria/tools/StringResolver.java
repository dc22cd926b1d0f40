/*
 * Resolves string resources through AfariaMain's application context, by numeric id or by resource
 * name. A failed lookup is logged and returns an empty string instead of throwing.
 */
package com.Android.Afaria.tools;

import android.content.Context;
import android.content.res.Resources;

import com.Android.Afaria.AfariaMain;

public class StringResolver {
	public static String getString(int id) {
		String buff = "";
		try {
			buff = AfariaMain.getAppContext().getResources().getString(id);
		} catch (Resources.NotFoundException e) {
			DebugLogger.logError("MobSec", "StringRes.load("+String.valueOf(id)+"):", e);
		}
		return buff;
	}

	public static String getString2(int id) {
		return getString(id);
	}

	/**
	 * Looks a string resource up by its name; returns "" and logs when there is none.
	 */
	public static String load(String name) {
		Context context = AfariaMain.getAppContext();
		// getIdentifier returns 0 when this package has no string with that name, so 0 is the
		// not-found case.
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		if (id == 0) {
			DebugLogger.logError("MobSec", "StringRes.load("+name+"): not found");
			return "";
		}
		return getString(id);
	}
}
